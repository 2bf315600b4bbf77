package com.evvelin.xcertplay

import android.content.Context
import com.evvelin.xcertplay.compat.isDestroyedCompat

/**
 * Kind 0 stops a live CarPlay screen and then runs a kind 1 instance built from the same values.
 * Kind 1 does the actual start.
 */
class DiPlayActivityLambda44 : () -> Unit {
  private val kind: Int
  private val wireless: Boolean
  private val activity: DiPlayActivity
  private val flag: Boolean

  /** Saves the transport choice, marks the connection as starting and opens the projection. */
  constructor(activity: DiPlayActivity, wireless: Boolean, displayModerate: Boolean) : this(1, wireless, activity, displayModerate)

  /** Stops a waiting CarPlay screen, if one is alive, before the new start runs. */
  constructor(wireless: Boolean, activity: DiPlayActivity, flag: Boolean) {
    this.kind = 0
    this.wireless = wireless
    this.activity = activity
    this.flag = flag
  }

  private constructor(kind: Int, wireless: Boolean, activity: DiPlayActivity, flag: Boolean) {
    this.kind = kind
    this.wireless = wireless
    this.activity = activity
    this.flag = flag
  }

  override operator fun invoke() {
    when (kind) {
      0 -> {
        val reason = "connect(wireless=$wireless): a new start replaces the waiting CarPlay screen"
        // This uses the public three-argument constructor, so next is always kind 1.
        val next = DiPlayActivityLambda44(activity, wireless, flag)
        // A live screen is stopped first; the new start runs once it is gone.
        val host = HostLaunch.live?.get() as CarPlayHostActivity?
        if (host != null && !host.isDestroyedCompat()) {
          // The start is queued before stopForPerson is called, so it is already registered when
          // the screen goes away.
          HostLaunch.afterGone.add(next)
          host.stopForPerson(reason)
        } else {
          // This drops a reference to a screen that is gone or destroyed, so later checks do not
          // find it.
          HostLaunch.live = null
          next()
        }
      }

      else -> {
        // The activity may have closed while it waited for the old screen to stop, so nothing is
        // saved or opened then.
        if (activity.isFinishing || activity.isDestroyedCompat()) return
        activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("wireless_enabled", wireless).apply()
        // The state is read and replaced under one lock. Otherwise fps, hevc, waitReason and
        // stepsExpanded could be lost to another update that also locks ConnectionProgress.
        synchronized(ConnectionProgress) {
          // startedAt and stepSince share one timestamp, so both timers restart together.
          val now = ConnectionProgress.clock()
          val current = ConnectionProgress.state
          ConnectionProgress.set(
            ConnectionProgress.State(
              phase = ConnectionProgress.Phase.CONNECTING,
              wireless = wireless,
              startedAt = now,
              stepSince = now,
              fps = current.fps,
              hevc = current.hevc,
              waitReason = current.waitReason,
              automatic = flag,
              stepsExpanded = current.stepsExpanded,
            )
          )
        }
        activity.openProjection(true)
      }
    }
  }
}
