package com.renbedor.v11;

/** Video counts as received when any one of three signals shows it. */
public final class DiagnosticEvidence {

    private DiagnosticEvidence() {
    }

    public static boolean videoReceived(boolean rendererFrame, boolean stackFrame,
                                               long videoBytes) {
        return rendererFrame || stackFrame || videoBytes > 0L;
    }

    /** Caps a report at the limit, keeping its head and newest tail and
     * cutting the middle without splitting surrogate pairs. */
    public static String boundedReport(String report, int limit) {
        if (report == null) return "[Report returned no content]";
        if (report.length() <= limit) return report;
        final String marker =
                "\n\n[Middle omitted: report size limit; header and newest tail retained]\n\n";
        // If the limit cannot hold the marker, this falls back to plain truncation, which may
        // split a pair. A negative limit yields an empty string.
        if (limit <= marker.length()) return report.substring(0, Math.max(0, limit));
        int budget = limit - marker.length();
        // The head is capped at 200000 chars and the tail gets the rest. For example, a 1000
        // budget gives 500 and 500.
        int head = Math.min(200_000, budget / 2);
        int tail = budget - head;
        // Dropping a trailing high or leading low surrogate can leave the result one or two chars
        // under the limit.
        if (head > 0 && Character.isHighSurrogate(report.charAt(head - 1))) --head;
        int tailStart = report.length() - tail;
        if (tailStart < report.length()
                && Character.isLowSurrogate(report.charAt(tailStart))) ++tailStart;
        return report.substring(0, head) + marker + report.substring(tailStart);
    }

}
