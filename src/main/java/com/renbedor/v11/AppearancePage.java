package com.renbedor.v11;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carup.car.R;
import com.evvelin.xcertplay.DiPlayActivity;

import java.util.ArrayList;

/**
 * Shows the appearance choice of the appearance & language card as three buttons (automatic,
 * light, dark) in place of its value row; the choice is the {@code diplay} preference
 * {@code appearance} that {@link UiAppearance} reads.
 */
public final class AppearancePage {
    static final String TAG = "carup-appearance-choice";
    static final String[] KEYS = {"auto", "light", "dark"};

    private AppearancePage() {}

    public static void apply(final DiPlayActivity activity, View root) {
        LinearLayout card = Home.sectionCardView(root,
                activity.getString(R.string.settings_appearance_language));
        // The tag keeps a second call from adding another row of buttons.
        if (card == null || Home.findTag(card, TAG) != null) return;
        String title = activity.getString(R.string.appearance);
        View original = Home.musicBufferRow(card, title);
        String current = activity.getSharedPreferences("diplay", Context.MODE_PRIVATE)
                .getString("appearance", "auto");
        int[] labels = {R.string.appearance_auto, R.string.appearance_light, R.string.appearance_dark};

        LinearLayout block = Home.col(activity);
        block.setTag(TAG);
        block.addView(Home.text(activity, title, 17, UiAppearance.color(activity, 0xff63666c), false));
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            boolean chosen = key.equals(current);
            TextView button = Home.text(activity, activity.getString(labels[i]), 15,
                    chosen ? 0xffffffff : Home.BLUE, chosen);
            button.setGravity(Gravity.CENTER);
            button.setBackgroundDrawable(Home.bg(activity, chosen ? Home.BLUE : Home.BORDER, 18));
            button.setContentDescription(activity.getString(labels[i]));
            button.setClickable(true);
            button.setOnClickListener(view -> {
                activity.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit()
                        .putString("appearance", key).apply();
                activity.render();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Home.d(activity, 48), 1f);
            if (i > 0) params.leftMargin = Home.d(activity, 8);
            buttons.addView(button, params);
        }
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-1, -2);
        row.topMargin = Home.d(activity, 8);
        block.addView(buttons, row);
        block.setPadding(0, Home.d(activity, 8), 0, Home.d(activity, 12));

        // The buttons take the value row's place; without one they go right under the header.
        int index = 1;
        if (original != null) {
            index = card.indexOfChild(original);
            original.setVisibility(View.GONE);
        }
        card.addView(block, Math.max(1, index), new LinearLayout.LayoutParams(-1, -2));
    }
}
