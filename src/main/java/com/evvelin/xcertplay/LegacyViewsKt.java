package com.evvelin.xcertplay;

import java.util.Objects;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat$Api21Impl;
import androidx.core.graphics.drawable.TintAwareDrawable;
import androidx.core.graphics.drawable.WrappedDrawableApi14;
import androidx.core.graphics.drawable.WrappedDrawableApi21;
import androidx.core.view.MarginLayoutParamsCompat$Api17Impl;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewCompat$Api17Impl;
import androidx.core.widget.ImageViewCompat$Api21Impl;

import com.evvelin.xcertplay.compat.RealApi;

import java.util.concurrent.atomic.AtomicInteger;


/**
 * Compatibility helpers that call a platform API where the running SDK has it and fall back to an
 * older one or do nothing below that level.
 */
public abstract class LegacyViewsKt {
    /**
     * Removes the press/elevation animator on API 21 and up; older levels have no state list
     * animator, so nothing is done.
     */
    public static final void clearStateListAnimatorCompat(TextView view) {
        if (RealApi.SDK_INT >= 21) {
            view.setStateListAnimator(null);
        }
    }

    /**
     * Returns an ID that is not already handed out through ViewCompat's shared counter. IDs stay
     * in 1..0xFFFFFF because higher values can clash with aapt-generated resource IDs.
     */
    public static final int generateViewIdCompat() {
        int next;
        int current;
        // Below API 17 the same AtomicInteger is shared with ViewCompat, so both paths hand out
        // IDs from one sequence.
        if (Build.VERSION.SDK_INT < 17) {
            AtomicInteger sNextGeneratedId = ViewCompat.sNextGeneratedId;
            do {
                current = sNextGeneratedId.get();
                next = current + 1;
                // Wraps to 1 rather than 0, because 0 is not a valid view ID. Example: at 16777215
                // the next caller gets 16777215 and the counter restarts at 1.
                if (next > 16777215) next = 1;
            } while (!sNextGeneratedId.compareAndSet(current, next));
            return current;
        }
        AtomicInteger sNextGeneratedId2 = ViewCompat.sNextGeneratedId;
        return ViewCompat$Api17Impl.generateViewId();
    }

    /**
     * Below API 21 the ripple is replaced by a StateListDrawable: a tinted copy of the content
     * while pressed, and the original content otherwise. The mask may be null.
     */
    public static final Drawable rippleCompat(ColorStateList colorStateList, Drawable drawable, Drawable drawable2) {
        Drawable drawable3;
        if (RealApi.SDK_INT >= 21) {
            return (Drawable) new RippleDrawable(colorStateList, drawable, drawable2);
        }
        StateListDrawable stateListDrawable = new StateListDrawable();
        int[] iArr = {android.R.attr.state_pressed};
        // Uses the pressed-and-enabled color, falling back to the list's default color.
        int colorForState = colorStateList.getColorForState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, colorStateList.getDefaultColor());
        Drawable.ConstantState constantState = drawable.getConstantState();
        if (constantState != null) {
            // Tints a fresh mutated copy so the filter does not reach other drawables that share
            // the same constant state. If no copy can be made, the pressed state shows the
            // untinted content.
            Drawable newDrawable = constantState.newDrawable();
            if (newDrawable != null) {
                Drawable mutate = newDrawable.mutate();
                if (mutate != null) {
                    if (drawable2 == null) {
                        // With no mask, the whole content is washed with the pressed color
                        // (SRC_ATOP keeps the content's alpha).
                        drawable3 = new PressedWash(mutate, null, new PorterDuffColorFilter(colorForState, PorterDuff.Mode.SRC_ATOP));
                    } else {
                        if (drawable2 instanceof ColorDrawable) {
                            // A ColorDrawable mask is replaced by a solid layer in the pressed
                            // color.
                            drawable2 = new ColorDrawable(colorForState);
                        } else {
                            Drawable.ConstantState constantState2 = drawable2.getConstantState();
                            if (constantState2 != null) {
                                Drawable newDrawable2 = constantState2.newDrawable();
                                if (newDrawable2 != null) {
                                    Drawable mutate2 = newDrawable2.mutate();
                                    if (mutate2 != null) {
                                        drawable2 = mutate2;
                                    }
                                }
                            }
                            // If the mask could not be copied, the filter is set on the mask that
                            // was passed in.
                            drawable2.setColorFilter(new PorterDuffColorFilter(colorForState, PorterDuff.Mode.SRC_IN));
                        }
                        drawable3 = new PressedWash(mutate, drawable2, null);
                    }
                } else {
                    drawable3 = drawable;
                }
            } else {
                drawable3 = drawable;
            }
        } else {
            drawable3 = drawable;
        }
        // The pressed entry must be added before the empty state set. StateListDrawable picks the
        // first match, and an empty set matches every state.
        stateListDrawable.addState(iArr, drawable3);
        stateListDrawable.addState(new int[0], drawable);
        return (Drawable) stateListDrawable;
    }

    public static final void setBackgroundCompat(View view, Drawable drawable) {
        // The view must be non-null; the drawable may be null to clear the background.
        Objects.requireNonNull(view, "<this>");
        int sdk_int = RealApi.SDK_INT;
        if (sdk_int >= 16) {
            view.setBackground(drawable);
            return;
        }
        view.setBackgroundDrawable(drawable);
    }

    public static final void setImageTintCompat(ImageView imageView, ColorStateList colorStateList) {
        if (RealApi.SDK_INT >= 21) {
            int i = Build.VERSION.SDK_INT;
            if (i >= 21) {
                ImageViewCompat$Api21Impl.setImageTintList(imageView, colorStateList);
                // On API 21 itself the new tint is not drawn until the drawable is refreshed, so
                // its state is reapplied and it is set again.
                if (i == 21) {
                    Drawable drawable = imageView.getDrawable();
                    if (drawable == null || ImageViewCompat$Api21Impl.getImageTintList(imageView) == null) {
                        return;
                    }
                    if (drawable.isStateful()) {
                        drawable.setState(imageView.getDrawableState());
                    }
                    imageView.setImageDrawable(drawable);
                    return;
                }
                return;
            }
            return;
        }
        // Below API 21 a single color filter is taken from the current drawable state. It does not
        // follow later state changes; a null list clears it.
        if (colorStateList == null) {
            imageView.clearColorFilter();
        } else {
            imageView.setColorFilter(colorStateList.getColorForState(imageView.getDrawableState(), colorStateList.getDefaultColor()), PorterDuff.Mode.SRC_IN);
        }
    }

    public static final void setMarginEndCompat(LinearLayout.LayoutParams layoutParams, int i) {
        if (Build.VERSION.SDK_INT >= 17) {
            MarginLayoutParamsCompat$Api17Impl.setMarginEnd(layoutParams, i);
        } else {
            // Below API 17 there is no RTL layout, so end maps to the right margin.
            layoutParams.rightMargin = i;
        }
    }

    public static final void setMarginStartCompat(LinearLayout.LayoutParams layoutParams, int i) {
        if (Build.VERSION.SDK_INT >= 17) {
            MarginLayoutParamsCompat$Api17Impl.setMarginStart(layoutParams, i);
        } else {
            // Below API 17, start maps to the left margin.
            layoutParams.leftMargin = i;
        }
    }

    public static final void setNavigationBarColorCompat(Window window, int i) {
        if (RealApi.SDK_INT >= 21) {
            window.setNavigationBarColor(i);
        }
    }

    public static final void setProgressTintCompat(SeekBar seekBar, ColorStateList colorStateList) {
        if (RealApi.SDK_INT >= 21) {
            seekBar.setProgressTintList(colorStateList);
            return;
        }
        // Below API 21 the progress drawable is replaced with a tinted wrapper; nothing happens if
        // there is no drawable.
        Drawable progressDrawable = seekBar.getProgressDrawable();
        if (progressDrawable != null) {
            seekBar.setProgressDrawable(tintedCompat(progressDrawable, colorStateList));
        }
    }

    public static final void setSplitTrackCompat(SeekBar seekBar) {
        if (RealApi.SDK_INT >= 21) {
            // On API 21 and up, stops the track from being cut out around the thumb.
            seekBar.setSplitTrack(false);
        }
    }

    public static final void setStatusBarColorCompat(Window window, int i) {
        if (RealApi.SDK_INT >= 21) {
            window.setStatusBarColor(i);
        }
    }

    public static final void setThumbTintCompat(SeekBar seekBar, ColorStateList colorStateList) {
        int sdkInt = RealApi.SDK_INT;
        if (sdkInt >= 21) {
            seekBar.setThumbTintList(colorStateList);
            return;
        }
        // SeekBar.getThumb exists only from API 16, so below that the thumb stays untinted.
        if (sdkInt >= 16) {
            Drawable thumb = seekBar.getThumb();
            if (thumb != null) {
                seekBar.setThumb(tintedCompat(thumb, colorStateList));
            }
        }
    }

    /**
     * Mutates the drawable that is passed in. Below API 23 the result may be a wrapper, so callers
     * must use the returned drawable. A null list clears the tint.
     */
    public static final Drawable tintedCompat(Drawable drawable, ColorStateList colorStateList) {
        Drawable mutate = drawable.mutate();
        int i = Build.VERSION.SDK_INT;
        if (i < 23) {
            if (i >= 21) {
                boolean z = mutate instanceof TintAwareDrawable;
                Drawable wrappedDrawableApi21 = mutate;
                if (!z) {
                    wrappedDrawableApi21 = new WrappedDrawableApi21(mutate);
                }
                mutate = wrappedDrawableApi21;
            } else {
                boolean z2 = mutate instanceof TintAwareDrawable;
                Drawable wrappedDrawableApi14 = mutate;
                if (!z2) {
                    wrappedDrawableApi14 = new WrappedDrawableApi14(mutate);
                }
                mutate = wrappedDrawableApi14;
            }
        }
        Objects.requireNonNull(mutate, "wrap(...)");
        // From API 21 the platform tint is used; below that only TintAwareDrawable, which the
        // wrapping guarantees, takes a tint list.
        if (i >= 21) {
            DrawableCompat$Api21Impl.setTintList(mutate, colorStateList);
        } else if (mutate instanceof TintAwareDrawable) {
            ((TintAwareDrawable) mutate).setTintList(colorStateList);
        }
        return mutate;
    }
}
