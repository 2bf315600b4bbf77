/*
 * Runs one of four navigation or settings actions chosen by classId, with flag either passed
 * through or used to pick one of two outcomes.
 */
package com.evvelin.xcertplay

import android.content.Intent

import com.evvelin.xcertplay.compat.RealApi

class DiPlayActivityNavTask(
    private val activity: DiPlayActivity,
    private val flag: Boolean,
    private val classId: Int
) : () -> Any? {

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                // Clears the shared retry-window state before the reconnect below.
                RetryWindow.attemptsInWindow = 0
                RetryWindow.brokenUntilMs = 0L
                RetryWindow.announced = false
                activity.connect(true, flag)
                return Unit
            }

            1 -> {
                activity.go("home"); activity.onCard(flag)
                return Unit
            }

            2 -> {
                AppLocale.save(activity, if (flag) "en" else "zh")
                // The activity is recreated here only below SDK 33, and nothing further happens in
                // this branch on newer releases.
                if (RealApi.SDK_INT < 33) activity.recreate()
                return Unit
            }

            else -> {
                // On the home page a launcher intent is started; on other pages flag chooses
                // openProjection(false) over goBack.
                if (activity.page == "home") {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_MAIN
                        ).addCategory(Intent.CATEGORY_HOME)
                    )
                } else if (flag) activity.openProjection(false) else activity.goBack()
                return Unit
            }
        }
    }
}
