package com.evvelin.xcertplay

import android.content.Context
import com.carup.car.R

/**
 * The connection checklist: the steps of a wired or wireless attempt, the checkpoints that
 * prove a step happened, the step to show and the mark of each passed step.
 *
 * Steps are numbered from 1; step 0 means nothing has started.
 */
object ConnectionSteps {

    /** A checkpoint that actually happened in this session. */
    enum class Ev { SESSION, DATA, PICTURE, JOINED, FOUND_CAR }

    /** The way the attempt goes; every step applies to [ANY]. */
    enum class Route { ANY }

    /** How a passed step is drawn. */
    enum class Mark { DONE, NOT_APPLICABLE, NO_EVIDENCE }

    /**
     * Wireless: Bluetooth, Wi-Fi joined, car found, session, video data, picture.
     * Wired: USB, iAP2 link, USB network, session, video data, picture.
     * Each entry is the checkpoint that proves the step, or null when none is recorded for it.
     */
    private val WIRELESS = listOf(null, Ev.JOINED, Ev.FOUND_CAR, Ev.SESSION, Ev.DATA, Ev.PICTURE)
    private val WIRED = listOf(null, null, null, Ev.SESSION, Ev.DATA, Ev.PICTURE)

    /** The steps of an attempt, each as the checkpoint that proves it. */
    fun of(wireless: Boolean): List<Ev?> = if (wireless) WIRELESS else WIRED

    /**
     * The step to show: the one after the last proven step, but never behind the step the status
     * reports nor the step already shown, so the checklist does not move backwards. Kept within
     * 1..steps.
     */
    fun current(wireless: Boolean, evidence: Set<Ev>, route: Route, statusStep: Int, previous: Int): Int {
        val steps = of(wireless)
        val proven = steps.indexOfLast { it != null && it in evidence } + 1
        return maxOf(proven + 1, statusStep, previous).coerceIn(1, steps.size)
    }

    /**
     * Marks for the steps before [step]; the current and later steps get none and are drawn by
     * position. A step whose checkpoint was seen is DONE. One passed without its checkpoint is
     * DONE while the attempt moves on, and NO_EVIDENCE once it is [stuck], so the missing
     * checkpoint shows. [idle] marks nothing; every step applies to [Route.ANY].
     */
    fun marks(
        wireless: Boolean,
        evidence: Set<Ev>,
        route: Route,
        step: Int,
        stuck: Boolean,
        idle: Boolean,
    ): List<Mark> {
        if (idle) return emptyList()
        val steps = of(wireless)
        return steps.take((step - 1).coerceIn(0, steps.size)).map { proof ->
            when {
                proof == null || proof in evidence -> Mark.DONE
                stuck -> Mark.NO_EVIDENCE
                else -> Mark.DONE
            }
        }
    }

    /**
     * The checklist that "All steps" opens: each step by name with its state, passed steps on
     * (a passed step still missing its checkpoint while stuck shows off), the current step calling
     * and the later ones off (all off before the first step, [step] 0).
     */
    fun paths(context: Context, wireless: Boolean, step: Int, marks: List<Mark>): List<ConnectionUi.Path> {
        val names = context.resources.getStringArray(if (wireless) R.array.steps_wireless else R.array.steps_wired)
        return names.mapIndexed { index, name ->
            val dot = when {
                index + 1 < step -> if (marks.getOrNull(index) == Mark.NO_EVIDENCE) ConnectionUi.Dot.OFF else ConnectionUi.Dot.ON
                index + 1 == step -> ConnectionUi.Dot.CALLING
                else -> ConnectionUi.Dot.OFF
            }
            ConnectionUi.Path(name, dot)
        }
    }
}
