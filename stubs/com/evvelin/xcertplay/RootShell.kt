// Stand-in for the device's root shell (`su`). A head unit with root runs each command through
// `su -c`; this host has no root, so every command is refused (exit code 1) unless a test or the
// start run sets [exitCode]. The commands asked for are kept in [commands].
package com.evvelin.xcertplay

object RootShell {
    /** The exit code every command gets: 0 as if root ran it, anything else as if `su` refused. */
    @JvmField @Volatile var exitCode: Int = 1

    /** The commands asked for, oldest first. */
    @JvmField val commands: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** Runs [command] as root; returns its exit code. */
    @JvmStatic
    fun run(command: String): Int {
        commands.add(command)
        android.util.Log.i("xcertplay-boot", "su stand-in: '$command' -> $exitCode")
        return exitCode
    }
}
