package com.evvelin.xcertplay.orchestration

class FirstFrameWatch {

    /** Stages of waiting for the first frame: no payload yet, no decode yet,
     *  decoded but not yet rendered, shown, or failed. */
    enum class SubStep { WAITING_DATA, WAITING_DECODE, WAITING_DISPLAY, SHOWN, FAILED }

    /**
     * NONE means no step is taken this tick; the other values each name one recovery or stop step.
     */
    enum class Action { NONE, REQUEST_KEYFRAME, FORCE_HOST_FRONT, DOWNGRADE_CODEC, STOP_WITH_TIMEOUT }

    /**
     * Data class, so two readings are equal only when bytes and all three flags match.
     */
    data class Counters(
        val bytes: Long,
        val decoded: Boolean,
        val rendered: Boolean,
        val hasSurface: Boolean,
    )

    /**
     * Being a data class, State is replaced through copy(); errorCode alone is nullable.
     */
    data class State(
        val wireless: Boolean,
        val subStep: SubStep,
        val stageSinceElapsed: Long,
        val attemptSinceElapsed: Long,
        val lastTickElapsed: Long,
        val bytes: Long,
        val bytesPerSec: Long,
        val hasSurface: Boolean,
        val behindHome: Boolean,
        val keyFrameRequests: Int,
        val keyFrameAtElapsed: Long,
        val forcedFront: Boolean,
        val downgraded: Boolean,
        val errorCode: String?,
        val lastAction: Action,
    )

    companion object {
        /** [state] after a key-frame request at [nowMs]: one more request, [code] as the reason. */
        @JvmStatic
        fun keyFrame(state: State, nowMs: Long, code: String): State = state.copy(
            keyFrameRequests = state.keyFrameRequests + 1,
            keyFrameAtElapsed = nowMs,
            errorCode = code,
            lastAction = Action.REQUEST_KEYFRAME,
        )
    }
}
