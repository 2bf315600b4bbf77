package com.evvelin.xcertplay

import android.hardware.usb.UsbDevice
import android.os.Process
import com.evvelin.xcertplay.network.P2pOwnershipExternalSyntheticLambda0
import com.evvelin.xcertplay.network.RootShell
import com.evvelin.xcertplay.orchestration.UsbHolderFinder

/**
 * Frees the iPhone's USB device when another app holds it open (USB_HELD): with root, finds the
 * processes that have the device node open (their /proc/<pid>/fd links), and force-stops the
 * app behind them unless it belongs to the system.
 */
object WiredUsbTakeover {
    /** What the takeover did; [detail] is the line for the connection log. */
    sealed class Outcome {
        abstract val detail: String

        /** The holding app was force-stopped. */
        data class Stopped(val packageName: String, override val detail: String) : Outcome()

        /** The holder is a system process, which is never stopped. */
        data class Declined(val holder: String, override val detail: String) : Outcome()

        /** No root, or the holder could not be read or stopped. */
        data class Failed(override val detail: String) : Outcome()

        /** No other process holds the device (any more). */
        data class NotHeld(override val detail: String) : Outcome()
    }

    private const val SHELL_TIMEOUT_MILLIS = 10_000L

    /** Runs the takeover for [device] (blocking; call it off the main thread). */
    @JvmStatic
    fun run(device: UsbDevice): Outcome {
        if (!RootShell.available()) return Outcome.Failed("no root shell to look for the holder")
        val node = device.deviceName
        val listing = RootShell.run(listOf("ls -l /proc/[0-9]*/fd 2>/dev/null"), SHELL_TIMEOUT_MILLIS)
        if (listing.output.isBlank()) return Outcome.Failed("open files could not be listed: $listing")
        val pids = holders(listing.output, node) - Process.myPid()
        if (pids.isEmpty()) return Outcome.NotHeld("no process holds $node")

        val table = RootShell.run(listOf("ps -A -o USER,PID,NAME 2>/dev/null || ps"), SHELL_TIMEOUT_MILLIS)
        val parse = P2pOwnershipExternalSyntheticLambda0(23)
        val processes = table.output.lines()
            .mapNotNull { parse(it) as? UsbHolderFinder.Holder }
            .filter { it.pid in pids }
        if (processes.isEmpty()) return Outcome.Failed("holder pids $pids are not in the process table")
        val holder = processes.first()
        val packageName = holder.packageName
        if (isProtected(holder)) {
            return Outcome.Declined(holder.processName, "$node is held by system process ${holder.processName} (${holder.user})")
        }
        if (!UsbHolderFinder.PACKAGE.matches(packageName)) {
            return Outcome.Failed("holder ${holder.processName} is not an app package")
        }
        val stop = RootShell.run(listOf("am force-stop $packageName"), SHELL_TIMEOUT_MILLIS)
        if (!stop.ok) return Outcome.Failed("force-stop $packageName failed: $stop")
        return Outcome.Stopped(packageName, "stopped $packageName (pid ${holder.pid}) holding $node")
    }

    /** Pids whose fd listing links to [node]: "/proc/<pid>/fd:" headers, then "-> target" lines. */
    @JvmStatic
    fun holders(listing: String, node: String): Set<Int> {
        val pids = LinkedHashSet<Int>()
        var current: Int? = null
        for (line in listing.lines()) {
            val header = UsbHolderFinder.FD_DIR.find(line.trim())
            if (header != null) {
                current = header.groupValues[1].toIntOrNull()
                continue
            }
            val target = UsbHolderFinder.FD_LINK.find(line)?.groupValues?.get(1) ?: continue
            if (target == node) current?.let { pids += it }
        }
        return pids
    }

    private fun isProtected(holder: UsbHolderFinder.Holder): Boolean =
        holder.user in UsbHolderFinder.PROTECTED_USERS ||
            UsbHolderFinder.PROTECTED_PREFIXES.any { prefix ->
                val text = prefix as String
                holder.processName == text || holder.processName.startsWith(text)
            }
}
