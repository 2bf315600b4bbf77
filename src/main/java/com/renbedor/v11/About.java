/*
 * Builds the about page entirely in code as a view tree. A fixed title sits above a scroll view
 * that holds an identity card, a details card beside two QR image cards, and a legal card. Small
 * helpers layer text, card and margin styling on top of Home's builders, and all vertical spacing
 * goes through line. Columns chooses at measure time whether the details card and the QR row sit
 * side by side or stacked. showIconLicense separately reads two text assets and shows them joined
 * in a scrollable dialog.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvelin.xcertplay.DiPlayActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class About {
    static final String VERSION = "4.0";

    /**
     * Adds 3 Home.d units of extra line spacing on top of Home.text. The multiplier of 1 keeps the
     * normal line height.
     */
    static TextView label(Activity activity, String text, int sizeSp, int color, boolean bold) {
        TextView value = Home.text(activity, text, sizeSp, color, bold);
        value.setLineSpacing(Home.d(activity, 3), 1F);
        return value;
    }

    /**
     * A card is a Home.col column with equal padding of 18 Home.d units on every side and a
     * Home.bg background.
     */
    static LinearLayout card(Activity activity) {
        LinearLayout value = Home.col(activity);
        int padding = Home.d(activity, 18);
        value.setPadding(padding, padding, padding, padding);
        value.setBackgroundDrawable(Home.bg(activity, -1, 17));
        return value;
    }

    /**
     * Adds the child at full width (-1) and wrap-content height (-2), with the given top margin
     * passed through Home.d.
     */
    static void line(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Home.d(parent.getContext(), topDp);
        parent.addView(child, p);
    }

    /**
     * Heading is bold at 17sp, body is muted at 14sp. The margins are 14 above the heading and 7
     * between heading and body.
     */
    static void section(Activity activity, LinearLayout parent, String title, String body) {
        line(parent, label(activity, title, 17, Home.TEXT, true), 14);
        line(parent, label(activity, body, 14, Home.MUTED, false), 7);
    }

    /**
     * The root uses Home.contentTopInset as its top padding, and the title row has a fixed height
     * of 52 Home.d units.
     */
    public static View create(DiPlayActivity activity) {
        LinearLayout root = Home.col(activity);
        int inset = Home.d(activity, 20);
        root.setPadding(inset, Home.contentTopInset(activity), inset, Home.d(activity, 12));

        TextView title = label(activity, "\u5173\u4e8e", 22, Home.TEXT, true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(title, new LinearLayout.LayoutParams(-1, Home.d(activity, 52)));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Height 0 with weight 1 makes the scroll view take whatever height remains below the
        // title.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1F));

        LinearLayout content = Home.col(activity);
        content.setPadding(0, Home.d(activity, 12), 0, Home.d(activity, 20));
        // A ScrollView is a FrameLayout, so its child needs FrameLayout params. Wrap-content
        // height lets the content grow past the viewport.
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout identity = card(activity);
        LinearLayout identityRow = new LinearLayout(activity);
        identityRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(activity);
        // The icon comes from the installed application's info, so it always matches the running
        // package.
        icon.setImageDrawable(activity.getApplicationInfo().loadIcon(activity.getPackageManager()));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        identityRow.addView(icon, new LinearLayout.LayoutParams(Home.d(activity, 48), Home.d(activity, 48)));
        LinearLayout identityText = Home.col(activity);
        // Width 0 with weight 1 gives the text column the rest of the row after the 48-unit icon
        // and its 14-unit gap.
        LinearLayout.LayoutParams iap = new LinearLayout.LayoutParams(0, -2, 1F);
        iap.leftMargin = Home.d(activity, 14);
        identityRow.addView(identityText, iap);
        identityText.addView(label(activity, "CarUp", 24, Home.TEXT, true));
        line(identityText, label(activity, "\u7248\u672c " + VERSION, 13, Home.BLUE, false), 3);
        identity.addView(identityRow);
        line(identity, label(activity, "\u8ba9\u5b89\u5353\u8f66\u673a\u8f7b\u677e\u8fde\u63a5 iPhone\uff0c\u5728\u8f66\u673a\u5c4f\u5e55\u4e0a\u4f7f\u7528 CarPlay \u5bfc\u822a\u3001\u97f3\u4e50\u3001\u7535\u8bdd\u548c Siri\u3002", 15, Home.MUTED, false), 12);
        line(content, identity, 0);

        LinearLayout details = card(activity);
        section(activity, details, "\u7cfb\u7edf\u4e0e\u8fde\u63a5",
                "\u9002\u7528\u7cfb\u7edf\uff1aAndroid 4.0 \u53ca\u4ee5\u4e0a\u7684\u5b89\u5353\u8f66\u673a\u3002\n\u6709\u7ebf\u8fde\u63a5\uff1a\u901a\u8fc7 USB \u6570\u636e\u7ebf\u8fde\u63a5 iPhone\u3002\n\u65e0\u7ebf\u8fde\u63a5\uff1a\u652f\u6301 Wi-Fi Direct\u3001\u7cfb\u7edf\u70ed\u70b9\u548c\u5916\u90e8 Wi-Fi\uff0c\u5177\u4f53\u53ef\u7528\u65b9\u5f0f\u53d6\u51b3\u4e8e\u8f66\u673a\u786c\u4ef6\u53ca\u7cfb\u7edf\u80fd\u529b\u3002");
        section(activity, details, "\u4ea7\u54c1\u4eae\u70b9",
                "\u2022 \u6709\u7ebf\u3001\u65e0\u7ebf\u4e24\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u6309\u9700\u9009\u62e9\u3002\n\u2022 \u652f\u6301\u81ea\u52a8\u8fde\u63a5\uff0c\u51cf\u5c11\u4e0a\u8f66\u540e\u7684\u64cd\u4f5c\u3002\n\u2022 \u652f\u6301\u65b9\u5411\u76d8\u6309\u952e\u5b66\u4e60\uff0c\u64cd\u4f5c\u66f4\u65b9\u4fbf\u3002\n\u2022 \u5185\u7f6e\u8f66\u673a\u80fd\u529b\u68c0\u6d4b\uff0c\u5e2e\u52a9\u4e86\u89e3\u8bbe\u5907\u652f\u6301\u60c5\u51b5\u3002\n\u2022 \u652f\u6301\u6d45\u8272\u3001\u6df1\u8272\u53ca\u968f\u8f66\u673a\u7cfb\u7edf\u5207\u6362\uff0c\u9002\u914d\u591a\u79cd\u6a2a\u5c4f\u5c3a\u5bf8\u3002");
        // Both QR cards get equal weight, so they split the row width evenly. Only the second one
        // has a 12-unit left margin.
        LinearLayout qrRow = new LinearLayout(activity);
        qrRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout publicAccount = qrCard(activity, "\u83b7\u53d6\u66f4\u65b0", "\u5173\u6ce8\u516c\u4f17\u53f7\uff0c\u514d\u8d39\u83b7\u53d6\u6700\u65b0\u7248\u672c\u3002", "v11/about/public-account.jpg", "\u5fae\u4fe1\u516c\u4f17\u53f7\u4e8c\u7ef4\u7801");
        LinearLayout service = qrCard(activity, "\u4f7f\u7528\u5e2e\u52a9", "\u8fde\u63a5\u548c\u4f7f\u7528\u95ee\u9898\uff0c\u8bf7\u6dfb\u52a0\u5ba2\u670d\u3002", "v11/about/customer-service.png", "\u4f01\u4e1a\u5fae\u4fe1\u5ba2\u670d\u4e8c\u7ef4\u7801");
        qrRow.addView(publicAccount, new LinearLayout.LayoutParams(0, -2, 1F));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -2, 1F);
        rp.leftMargin = Home.d(activity, 12);
        qrRow.addView(service, rp);
        // Passing the details card and QR row to Columns lets their arrangement follow the
        // available width instead of staying fixed.
        line(content, new Columns(activity, details, qrRow), 16);

        LinearLayout legal = card(activity);
        legal.addView(label(activity, "\u5f00\u6e90\u7248\u6743\u4e0e\u8bb8\u53ef\u58f0\u660e", 17, Home.TEXT, true));
        line(legal, label(activity, "CarUp \u57fa\u4e8e\u5f00\u6e90\u9879\u76ee DiPlay \u3001 xcertplay\u548cFree Auto\u8fdb\u884c\u4e8c\u6b21\u5f00\u53d1\u7684\u975e\u5b98\u65b9\u4fee\u6539\u7248\u672c\uff0c\u5bf9\u539f\u6709\u7528\u6237\u754c\u9762\u53ca\u4ea4\u4e92\u8fdb\u884c\u4e86\u91cd\u65b0\u8bbe\u8ba1\u3002\n\n\u5e94\u7528\u4f7f\u7528\u7684\u7b2c\u4e09\u65b9\u5f00\u6e90\u7ec4\u4ef6\uff0c\u7ee7\u7eed\u9075\u5faa\u5404\u81ea\u7684\u8bb8\u53ef\u8bc1\uff0c\u7248\u6743\u5f52\u539f\u4f5c\u8005\u53ca\u76f8\u5173\u6743\u5229\u4eba\u6240\u6709\u3002\n\nCarPlay \u540d\u79f0\u53ca\u56fe\u6807\u5f52 Apple Inc. \u6240\u6709\u3002CarUp \u662f\u72ec\u7acb\u9879\u76ee\uff0c\u4e0e Apple Inc. \u65e0\u96b6\u5c5e\u5173\u7cfb\u3002", 13, Home.MUTED, false), 10);
        line(content, legal, 16);

        return root;
    }

    /**
     * Builds a card with a title, an intro and a 170-unit-high image decoded from an asset. If the
     * asset can't be opened, the error is logged and the white image box is still added, so the
     * card keeps its size.
     */
    static LinearLayout qrCard(Activity activity, String title, String intro, String asset, String contentDescription) {
        LinearLayout value = card(activity);
        value.addView(label(activity, title, 17, Home.TEXT, true));
        line(value, label(activity, intro, 13, Home.MUTED, false), 8);
        ImageView qr = new ImageView(activity);
        qr.setContentDescription(contentDescription);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setBackgroundColor(Color.WHITE);
        try {
            InputStream input = activity.getAssets().open(asset);
            try {
                BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeStream(input));
                // Turning off bitmap filtering keeps pixel edges sharp when the image is scaled to
                // fit.
                drawable.setFilterBitmap(false);
                qr.setImageDrawable(drawable);
            } finally {
                // Closing in finally releases the asset stream even if decoding throws.
                input.close();
            }
        } catch (IOException e) {
            Log.e("V11About", "QR asset unavailable", e);
        }
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Home.d(activity, 170));
        p.topMargin = Home.d(activity, 14);
        value.addView(qr, p);
        return value;
    }

    /**
     * Reads the whole asset into memory in 4096-byte reads and decodes it as UTF-8. Any
     * IOException goes to the caller.
     */
    static String assetText(Activity activity, String name) throws IOException {
        InputStream input = activity.getAssets().open(name);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toString("UTF-8");
        } finally {
            input.close();
        }
    }

    /**
     * Both assets are read before any view is built, so a failure on either one shows a short
     * toast and no dialog, never partial text.
     */
    static void showIconLicense(Activity activity) {
        try {
            // The notice text and the license text are joined with one blank line between them.
            TextView license = label(activity, assetText(activity, "byd-hud-icons/NOTICE.txt") + "\n\n" + assetText(activity, "byd-hud-icons/LICENSE-BYDMate.txt"), 14, Home.TEXT, false);
            int inset = Home.d(activity, 20);
            license.setPadding(inset, inset, inset, inset);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(license);
            // A null listener on the positive button means pressing it only dismisses the dialog.
            new AlertDialog.Builder(activity).setTitle("\u6bd4\u4e9a\u8fea\u56fe\u6807\u7248\u6743\u4e0e\u8bb8\u53ef").setView(scroll).setPositiveButton("\u5173\u95ed", null).show();
        } catch (IOException e) {
            Toast.makeText(activity, "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u8bb8\u53ef\u6587\u4ef6", Toast.LENGTH_SHORT).show();
        }
    }

    /** Two views side by side, stacked vertically when the width is narrow. */
    static final class Columns extends LinearLayout {
        /**
         * The activity is kept so Home.d can be computed on each measure pass.
         */
        final Activity activity;
        final View left;
        final View right;
        /**
         * initialized forces the first measure to set orientation and params. stacked remembers
         * the last choice, so params are rebuilt only when it flips.
         */
        boolean initialized;
        boolean stacked;

        Columns(Activity activity, View left, View right) {
            super(activity);
            this.activity = activity;
            this.left = left;
            this.right = right;
            addView(left);
            addView(right);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // A width spec whose size is smaller than Home.d(activity, 700) stacks the two views.
            // An unspecified width of size 0 therefore always stacks.
            boolean shouldStack = View.MeasureSpec.getSize(widthSpec) < Home.d(activity, 700);
            if (!initialized || shouldStack != stacked) {
                initialized = true;
                stacked = shouldStack;
                setOrientation(shouldStack ? VERTICAL : HORIZONTAL);
                // Stacked children fill the width. Side by side, each child gets width 0 and
                // weight 1, so the two share the width equally.
                left.setLayoutParams(shouldStack
                        ? new LayoutParams(-1, -2)
                        : new LayoutParams(0, -2, 1F));
                LayoutParams params = shouldStack
                        ? new LayoutParams(-1, -2)
                        : new LayoutParams(0, -2, 1F);
                // The 16-unit gap moves from the top of the right view when stacked to its left
                // side when in a row.
                if (shouldStack) params.topMargin = Home.d(activity, 16);
                else params.leftMargin = Home.d(activity, 16);
                right.setLayoutParams(params);
            }
            // The params are replaced before super.onMeasure, so this same pass already measures
            // with the new orientation.
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
