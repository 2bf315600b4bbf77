/*
 * Keeps at most one placeholder presentation on a cluster display and decides where it may appear.
 * findDisplay picks a presentation display by name, preferring a theme-specific name on one exact
 * build fingerprint, and can reject it by size. ensure checks preferences and Appearance, then
 * keeps, replaces or creates the presentation. The shared presentation and owner fields are set
 * together after a successful show and cleared together by dismiss or the dismiss listener.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.View
import com.evvelin.xcertplay.airplay.CarPlayClusterDisplay
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.systemService

internal object GenericClusterPlaceholder {
    internal var presentation: GenericClusterPresentation? = null
    internal var owner: Activity? = null

    @Suppress("DEPRECATION")
    fun sizeOf(display: Display): Point {
        val size = Point()
        // On API 17 and above the full real size is read; below it the older getSize is used.
        if (RealApi.SDK_INT >= 17) display.getRealSize(size) else display.getSize(size)
        return size
    }

    fun findDisplay(context: Context, theme: DiLink51ClusterLayout.Theme = DiLink51ClusterLayout.Theme.MAP): Display? {
        // DisplayManager needs API 17, so older devices have no cluster display.
        if (RealApi.SDK_INT < 17) return null
        val dm = context.systemService(DisplayManager::class.java) ?: return null
        val displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION) ?: return null
        val names = displays.map { it.name }
        // BYD fission build: per-theme shared display names (MAP=_0, others=_1).
        val target: String? = if (Build.FINGERPRINT == "BYD-AUTO/IVI/IVI:13/TP1A.220624.014/eng.build20260722.221155:user/release-keys") {
            when (theme) {
                DiLink51ClusterLayout.Theme.MAP -> "shared_fission_bg_XDJAScreenProjection_0"
                else -> "shared_fission_bg_XDJAScreenProjection_1"
            }.takeIf { it in names }
        } else {
            names.firstOrNull { it == "fission_bg_XDJAScreenProjection" }
                ?: names.firstOrNull { it.contains("fission_bg_XDJAScreenProjection") && it.endsWith("_0") }
                ?: names.firstOrNull { it.contains("fission_bg_XDJAScreenProjection") }
        } ?: return null
        val display = displays.firstOrNull { it.name == target } ?: return null
        // When SunTimes is supported, a display whose size and theme yield no plan is rejected.
        if (SunTimes.supported()) {
            val size = sizeOf(display)
            SunTimes.plan(size.x, size.y, theme) ?: return null
        }
        return display
    }

    fun describeDisplays(activity: CarPlayHostActivity): String {
        if (RealApi.SDK_INT < 17) return ""
        // Gives entries such as "0:Built-in, 2:Cluster", or an empty string when nothing is
        // available.
        return activity.systemService(DisplayManager::class.java)?.displays
            ?.joinToString { "${it.displayId}:${it.name}" } ?: ""
    }

    fun ensure(activity: Activity) {
        if (!Appearance.supportedSdk()) return
        val prefs = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
        // Each failed check dismisses any current placeholder with its reason before returning.
        if (!prefs.getBoolean("cluster_map_enabled", false)) {
            dismiss("map off")
            return
        }
        if (Appearance.bydPresent(activity)) {
            dismiss("byd")
            return
        }
        val target = Appearance.select(Appearance.candidates(activity), Appearance.choice(activity))
        if (target == null) {
            dismiss("none")
            return
        }
        val display = Appearance.presentationDisplays(activity).firstOrNull { it.displayId == target.id }
        if (display == null) {
            dismiss("absent")
            return
        }
        val current = presentation
        if (current != null) {
            // A placeholder already showing for this activity on the target display is left alone;
            // any other is replaced.
            if (current.isShowing && owner === activity && current.display.displayId == target.id) return
            dismiss("replace")
        }
        // Unknown or stored values outside the presets fall back to 83 %.
        val (sw, sh) = CarPlayClusterDisplay.genericStreamSize(
            target.width,
            target.height,
            prefs.getInt("cluster_map_scale_percent", 83).takeIf { it in CarPlayClusterDisplay.scalePresets } ?: 83,
        )
        // lateinit lets the dismiss listener compare against this same instance.
        lateinit var shown: GenericClusterPresentation
        shown = GenericClusterPresentation(
            GenericClusterDisplay.PresentationContext(activity),
            display,
            sw,
            sh,
            { _: Any? -> Unit },
        )
        // A placeholder that takes the focus gives it back to the activity.
        shown.onFocus = focus@{
            // If no owner is recorded, the focus handler does nothing.
            val own = owner
            val cand = Appearance.candidateFor(own ?: return@focus Unit, it)
            if (cand != null) Appearance.retarget(own, cand)
            Unit
        }
        shown.setOnDismissListener {
            // The identity check keeps a replaced presentation's late dismissal from clearing the
            // newer one.
            if (presentation === shown) {
                presentation = null
                owner = null
            }
        }
        // If show throws, presentation and owner stay unset, so the next ensure tries again.
        try {
            shown.show()
            shown.waitingLabel?.visibility = View.VISIBLE
            presentation = shown
            owner = activity
            Log.i("DiPlay-Cluster", "generic cluster placeholder shown display=${display.displayId}")
        } catch (e: RuntimeException) {
            Log.w("DiPlay-Cluster", "generic cluster placeholder failed", e)
        }
    }

    fun dismiss(reason: String = "") {
        val current = presentation ?: return
        // State is cleared first, so the dismiss listener finds no match and changes nothing.
        presentation = null
        owner = null
        // Failures while dismissing are ignored, and an empty reason skips the log.
        runCatching { current.dismiss() }
        if (reason.isNotEmpty()) Log.i("DiPlay-Cluster", "generic cluster placeholder dismissed ($reason)")
    }
}
