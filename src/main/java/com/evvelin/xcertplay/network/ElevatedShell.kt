package com.evvelin.xcertplay.network

import java.io.Closeable

object ElevatedShell {
    class Channel(
        val name: String,
        val root: Boolean,
        val shell: (String) -> String,
        val closer: () -> Unit,
    ) : Closeable {
        fun exec(command: String): Pair<Int?, String> {
            // Append an exit-code marker and strip the marker line from the output.
            val marked = runCatching { shell("$command; echo FA_RC=$?") }
                .getOrNull() ?: return null to ""
            var rc: Int? = null
            val lines = ArrayList<String>()
            for (line in marked.lines()) {
                val t = line.trim()
                // Any line starting with the marker sets rc, and the last one wins; a missing or
                // unparsable marker leaves rc null.
                if (t.startsWith("FA_RC=")) rc = t.removePrefix("FA_RC=").toIntOrNull()
                else lines.add(line)
            }
            return rc to lines.joinToString("\n").trimEnd()
        }

        override fun close() {
            // Swallow any failure; the channel is being discarded either way.
            runCatching(closer)
        }
    }
}
