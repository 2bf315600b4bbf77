package com.evvelin.xcertplay

/** Kind 1: the built report is written to the export folder under [fileName]. */
class DiPlayActivityLambda108(private val fileName: String, private val kind: Int, private val activity: DiPlayActivity) : (String) -> Unit {
    override fun invoke(report: String) {
        when (kind) {
            1 -> activity.saveDiagnosticReport(fileName, report)
            else -> throw IllegalArgumentException("DiPlayActivityLambda108 kind $kind")
        }
    }
}
