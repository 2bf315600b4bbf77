/*
 * Keeps the app's activities in fullscreen with the system bars hidden. The first install
 * registers one application-wide lifecycle callback. On every create and resume, that callback
 * calls QuietPages.enter, hooks a window-focus listener and hides the bars. The focus listener
 * hides the bars again whenever the window regains focus, and destroy unhooks it. The projection
 * host activity is left untouched by apply.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class AppFullscreen {
    /**
     * Guarded by the synchronized install, so the lifecycle callback is registered at most once
     * per process.
     */
    static boolean installed;

    static boolean projection(Activity activity) {
        // Matched by class name string, so the activity class itself never has to be referenced
        // here.
        return "com.evvelin.xcertplay.CarPlayHostActivity".equals(activity.getClass().getName());
    }

    public static synchronized void install(Activity activity) {
        if (!installed) {
            installed = true;
            ((Application) activity.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle state) {
                    QuietPages.enter(activity);
                    focus(activity);
                    apply(activity);
                }

                public void onActivityStarted(Activity activity) {
                }

                public void onActivityResumed(Activity activity) {
                    QuietPages.enter(activity);
                    focus(activity);
                    apply(activity);
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle state) {
                }

                public void onActivityDestroyed(Activity activity) {
                    // Api18 touches focus-listener APIs from API 18. A LinkageError from loading
                    // it is swallowed instead of crashing the destroy path.
                    if (Build.VERSION.SDK_INT >= 18) {
                        try {
                            Api18.remove(activity);
                        } catch (LinkageError ignored) {
                        }
                    }
                }
            });
        }
        QuietPages.enter(activity);
        focus(activity);
        apply(activity);
    }

    static void focus(Activity activity) {
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                Api18.install(activity);
            } catch (LinkageError ignored) {
            }
        }
    }

    static final class Api18 {
        /**
         * Keyed weakly by activity, so an entry never keeps a destroyed activity reachable. Key
         * presence also prevents registering twice.
         */
        static final WeakHashMap<Activity, ViewTreeObserver.OnWindowFocusChangeListener> listeners = new WeakHashMap<Activity, ViewTreeObserver.OnWindowFocusChangeListener>();

        static void install(Activity activity) {
            if (listeners.containsKey(activity)) return;
            // The listener holds only a weak reference, so the decor view's observer does not pin
            // the activity. Events arriving after collection are ignored.
            final WeakReference<Activity> ref = new WeakReference<Activity>(activity);
            ViewTreeObserver.OnWindowFocusChangeListener listener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                public void onWindowFocusChanged(boolean hasFocus) {
                    Activity target = ref.get();
                    if (hasFocus && target != null) apply(target);
                }
            };
            listeners.put(activity, listener);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(listener);
        }

        static void remove(Activity activity) {
            ViewTreeObserver.OnWindowFocusChangeListener listener = listeners.remove(activity);
            if (listener == null) return;
            ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
            // A ViewTreeObserver that is no longer alive throws on removal, so the listener is
            // dropped only from a live one.
            if (observer.isAlive()) observer.removeOnWindowFocusChangeListener(listener);
        }
    }

    static void apply(Activity activity) {
        // Finishing activities and the projection host are skipped.
        if (!activity.isFinishing() && !projection(activity)) applyWindow(activity.getWindow());
    }

    public static void applyWindow(Window window) {
        if (window == null) return;
        View decor = window.getDecorView();
        // The new flags are ORed onto the current ones, so flags set elsewhere are kept.
        int value = decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= 16) {
            value |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            value |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        // The value is written only when it differs, so a repeat call with the flags already set
        // changes nothing.
        if (decor.getSystemUiVisibility() != value) decor.setSystemUiVisibility(value);
        // On API 30+, a successful insets-controller hide returns early. FLAG_FULLSCREEN is added
        // only on older versions or after a LinkageError.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                Api30.hide(window);
                return;
            } catch (LinkageError ignored) {
            }
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    static final class Api30 {
        static void hide(Window window) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // With this behavior, a swipe shows the bars temporarily instead of exiting
                // fullscreen.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        }
    }
}
