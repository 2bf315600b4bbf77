/*
 * Gathers many small main-thread tasks of the host activity into one Runnable, and classId chooses
 * which task runs. Each branch reads and writes the activity's shared fields directly, such as
 * display size, gesture state, setup problem and the handler's queued callbacks. Several branches
 * repost themselves or other runnables through mainHandler, so the effect of a branch can continue
 * after run returns. The display-size branch is the most involved: it drops unchanged sizes, waits
 * out a cover and restarts CarPlay when the size really changes.
 */
package com.evvelin.xcertplay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Toast

import com.carup.car.R
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.SetupProblem

class CarPlayHostActivityLambda7(
    @JvmField
    val activity: CarPlayHostActivity,
    private val classId: Int
) : Runnable {
    override fun run() {
        when (classId) {
            // Case 0 and the default case both read the video view's current width and height and
            // pass them to scheduleDisplaySize.
            0 -> {
                val view: View? = activity.videoView
                if (view != null) {
                    activity.scheduleDisplaySize(view.width, view.height)
                }
            }
            1 -> {
                // This runs only while the hotspot-locked problem is still active. If the problem
                // was resolved some other way, nothing happens.
                if (activity.setupProblem == SetupProblem.SYSTEM_HOTSPOT_LOCKED) {
                    val receiver = activity.hotspotStateReceiver
                    if (receiver != null) {
                        // unregisterReceiver throws if the receiver is no longer registered. That
                        // failure is ignored, and the field is cleared either way.
                        try {
                            activity.unregisterReceiver(receiver)
                        } catch (throwable: Throwable) {
                        }
                    }
                    activity.hotspotStateReceiver = null
                    // Any queued hotspotOffResume callback is removed so that it cannot run again
                    // after this restart.
                    activity.mainHandler.removeCallbacks(activity.hotspotOffResume)
                    activity.clearProblem()
                    activity.restartCarPlay("Reconnecting: the system hotspot was switched off; Free Auto opens its own")
                }
            }
            2 -> {
                // A value of 0 means no rebuild is waiting. Resetting it to 0 makes this timeout
                // act only once per rebuild.
                if (activity.quietRebuildSince != 0L) {
                    activity.appendLog("video-load rebuild: no picture after 45 s; Free Auto's home shows the steps")
                    activity.quietRebuildSince = 0L
                    activity.homeInsteadOfWaitingPage("no CarPlay picture after the video-load rebuild", true)
                }
            }
            3 -> {
                // The long-press timer acts only if back is still held and the long press has not
                // already been handled, so releasing back before 600 ms makes it a no-op.
                if (activity.backDown && !activity.backLongDone) {
                    activity.onBackLongPress("held 600 ms")
                }
            }
            4 -> {
                val gestures = activity.gestures
                val decision: CarPlayGestures.Decision?
                if (SystemClock.uptimeMillis() >= gestures.deadline) {
                    decision = when (gestures.state) {
                        // With no second finger in time, the held-back touch switches to PASS and
                        // asks for a FLUSH.
                        CarPlayGestures.State.HOLD_BACK -> {
                            gestures.state = CarPlayGestures.State.PASS
                            CarPlayGestures.Decision(CarPlayGestures.Action.FLUSH, "no second finger within 100 ms")
                        }
                        // A hold at the top edge opens the menu and moves the state to SWALLOW.
                        CarPlayGestures.State.EDGE_HOLD -> {
                            gestures.state = CarPlayGestures.State.SWALLOW
                            CarPlayGestures.Decision(CarPlayGestures.Action.OPEN_MENU, "top-edge hold")
                        }
                        else -> null
                    }
                } else {
                    decision = null
                }
                if (decision != null) {
                    // During shutdown the decision is not applied, and the held touches are
                    // discarded instead.
                    if (activity.shuttingDown.get()) {
                        activity.heldTouches.clear()
                    } else {
                        activity.applyGesture(decision, null)
                    }
                    Log.i("xcertplay-usb", "touch timer decision=" + decision.action + " (" + decision.why + ")")
                }
                // The timer is rescheduled on every run, whether or not a decision was made.
                activity.scheduleGestureTimer()
            }
            5 -> {
                val isFinishing: Boolean = activity.isFinishing
                // Fullscreen mode is reapplied only while the activity is alive and its page is
                // visible.
                if (!isFinishing && !isDestroyedCompat(activity) && activity.pageVisible) {
                    activity.applyFullscreenMode()
                }
            }
            6 -> {
                activity.checkVisibleFrame(false)
            }
            7 -> {
                val now = System.currentTimeMillis()
                // Lines older than the age limit are dropped; the expiry runs again while any remain.
                val lines = activity.expireLogLines(now)
                // Removing the callback first keeps at most one expiry callback queued.
                activity.mainHandler.removeCallbacks(activity.expireOldLogLines)
                if (lines) {
                    activity.mainHandler.postDelayed(activity.expireOldLogLines, CarPlayHostActivity.LOG_LINE_MAX_AGE_MS)
                }
            }
            8 -> {
                // This consumes the pending size. A size equal to the active one, or a shutdown,
                // drops it with no effect.
                val pendingSize: CarPlayHostActivity.DisplaySize? = activity.pendingDisplaySize
                if (pendingSize != null) {
                    var pending: CarPlayHostActivity.DisplaySize = pendingSize
                    activity.pendingDisplaySize = null
                    val run = activity.applyDisplaySize
                    val handler = activity.mainHandler
                    if (!activity.shuttingDown.get() && pending != activity.activeDisplaySize) {
                        // The size is applied now if the page is visible and not waiting for focus
                        // after a lock, or if no size is known yet. Otherwise only
                        // sizeChangedWhileHidden is set.
                        if (activity.pageVisible && !activity.waitingForFocusAfterLock || activity.activeDisplaySize == null) {
                            // Shortly after a cover has passed, wait for the view to settle before resizing.
                            if (activity.activeDisplaySize != null && activity.coverEndedAtUptime > 0L) {
                                val sinceCover: Long = SystemClock.uptimeMillis() - activity.coverEndedAtUptime
                                val settledFromView: View? = activity.videoView
                                var target: CarPlayHostActivity.DisplaySize? = null
                                if (settledFromView != null && settledFromView.width > 0 && settledFromView.height > 0) {
                                    // target is the size the view gives now. If it equals the
                                    // active size, the cover left no lasting change and the
                                    // pending size is dropped.
                                    target = activity.viewContentSize(settledFromView.width, settledFromView.height)
                                }
                                if (target == activity.activeDisplaySize) {
                                    Log.i("xcertplay-usb", "display " + pending.width + "x" + pending.height + " after a cover was passing; the view is back at its size")
                                    return
                                }
                                // Within 2000 ms of the cover ending, the pending size is restored
                                // and the apply runnable is reposted for the rest of that window.
                                // For example, 500 ms after the cover it waits another 1500 ms.
                                if (sinceCover < 2000L) {
                                    activity.pendingDisplaySize = pending
                                    handler.removeCallbacks(run)
                                    handler.postDelayed(run, 2000L - sinceCover)
                                    return
                                }
                                if (target != null) {
                                    // Once the window has passed, the view's measured size takes
                                    // precedence over the pending one.
                                    pending = target
                                }
                                // A negative value turns this cover branch off, since it needs
                                // coverEndedAtUptime > 0, until a new cover end is recorded.
                                activity.coverEndedAtUptime = -10000L
                                if (pending == activity.activeDisplaySize) {
                                    return
                                }
                            }
                            val previous: CarPlayHostActivity.DisplaySize? = activity.activeDisplaySize
                            activity.activeDisplaySize = pending
                            val width: Int = pending.width
                            val height: Int = pending.height
                            // Only positive sizes are saved to free_auto_startup_size. A failure
                            // to save is ignored.
                            if (width > 0 && height > 0) {
                                try {
                                    val prefs: SharedPreferences = activity.getSharedPreferences("free_auto_startup_size", Context.MODE_PRIVATE)
                                    prefs.edit().putInt("w", width).putInt("h", height).apply()
                                } catch (throwable: Throwable) {
                                }
                            }
                            activity.recordDetectedMaximum(pending)
                            activity.updateResolutionMenu()
                            // The first detected size starts CarPlay. Later changes only log while
                            // a handshake reset is running, and otherwise restart CarPlay at the
                            // new size.
                            if (previous == null) {
                                activity.appendLog("Display detected: " + width + "x" + height)
                                activity.maybeStartCarPlay()
                            } else if (activity.handshakeResetInProgress) {
                                activity.appendLog("Display updated while handshake is reset: " + previous.width + "x" + previous.height + " -> " + width + "x" + height)
                            } else {
                                activity.restartCarPlay("Display changed " + previous.width + "x" + previous.height + " -> " + width + "x" + height)
                            }
                        } else {
                            activity.sizeChangedWhileHidden = true
                        }
                    }
                }
            }
            9 -> {
                val hintView: View? = activity.carPlayHintView
                // The hint fades out over 600 ms. When the fade ends, whatever view
                // carPlayHintView holds at that moment is set to GONE.
                hintView?.animate()?.alpha(0.0f)?.setDuration(600L)?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        activity.carPlayHintView?.visibility = View.GONE
                    }
                })
            }
            10 -> {
                // The NO_IPHONE_ON_USB problem is shown only in wired mode, while waiting for or
                // discovering an iPhone, and when iphoneOnUsb is not true. A null result counts as
                // not present.
                if (!activity.wirelessEnabled && activity.waitingForIphoneSince != 0L && (activity.lastStatus == CarPlayStatus.WaitingForIphone || activity.lastStatus == CarPlayStatus.DiscoveringIphone) && activity.iphoneOnUsb() != true) {
                    activity.showProblem(SetupProblem.NO_IPHONE_ON_USB, null)
                }
            }
            11 -> {
                activity.maybeStartCarPlay()
            }
            12 -> {
                // Both executors are shut down only if the host is destroyed and no shutdown is
                // already in progress.
                if (activity.hostDestroyed && !activity.shuttingDown.get()) {
                    activity.airPlayCommandExecutor.shutdown()
                    activity.teardownExecutor.shutdown()
                }
            }
            13 -> {
                val isFinishing: Boolean = activity.isFinishing
                // The toast is shown only while the activity is neither finishing nor destroyed.
                if (!isFinishing && !isDestroyedCompat(activity)) {
                    Toast.makeText(activity, R.string.usb_bt_default_hint, Toast.LENGTH_LONG).show()
                }
            }
            14 -> {
                activity.bringForwardForDialog("USB permission")
            }
            15 -> {
                val messageId: Int = R.string.this_head_unit_cannot_use_the_smaller_size_at_this_resolut
                val context: Context = activity
                val message: String = context.getString(messageId)
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
            16 -> {
                activity.applyVideoFit()
            }
            else -> {
                // Any selector above 16 reads the view size the same way as case 0.
                val view: View? = activity.videoView
                if (view != null) {
                    activity.scheduleDisplaySize(view.width, view.height)
                }
            }
        }
    }
}
