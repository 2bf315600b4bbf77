package com.evvelin.xcertplay

import com.carup.car.R

/**
 * Results of the diagnostic report export, selected by [kind]: 19 shows the report, 21 serves it
 * over Wi-Fi; 20, 22 and 23 report a failed build of the report (view, Wi-Fi, save). Kind 28
 * builds the Wi-Fi link block of the connection settings into the column it gets.
 */
class DiPlayActivityLambda10(private val activity: DiPlayActivity, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            19 -> activity.viewDiagnosticReport(p1 as String)
            21 -> activity.serveDiagnosticReport(p1 as String)
            20, 22, 23 -> {
                val error = p1 as Throwable
                activity.toast(activity.getString(R.string.diag209_report_failed, "${error.javaClass.simpleName}: ${error.message}"))
            }
            28 -> activity.wifiLinkSetup(p1 as android.widget.LinearLayout)
            else -> throw IllegalArgumentException("DiPlayActivityLambda10 kind $kind")
        }
    }
}
