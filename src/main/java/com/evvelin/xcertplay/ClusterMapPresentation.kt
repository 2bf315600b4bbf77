package com.evvelin.xcertplay

import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.carup.car.R

/**
 * The CarPlay map on the car's instrument cluster: a presentation on the cluster [display] that
 * shows the cluster stream ([streamWidth] x [streamHeight], kept in its aspect) and hands its
 * surface to [onSurface] whenever the surface is there. Until the first picture it says that it
 * waits for the map.
 */
class ClusterMapPresentation(
    context: Context,
    display: Display,
    private val streamWidth: Int,
    private val streamHeight: Int,
    private val onSurface: (android.view.Surface) -> Unit,
) : Presentation(context, display) {
    /** "Waiting for the map", shown until the stream draws over it. */
    @JvmField var waitingLabel: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(context)
        root.setBackgroundColor(Color.BLACK)
        val box = AspectFitFrame(context, streamWidth, streamHeight)
        val surfaceView = SurfaceView(context)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                waitingLabel?.visibility = android.view.View.GONE
                onSurface(holder.surface)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                onSurface(holder.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
        box.addView(surfaceView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(box, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        val label = TextView(context).apply {
            setText(R.string.cluster_waiting_for_map)
            setTextColor(Color.WHITE)
            textSize = 18f
        }
        root.addView(label, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        waitingLabel = label
        setContentView(root)
    }
}
