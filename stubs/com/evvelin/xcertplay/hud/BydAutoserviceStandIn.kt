// Stand-in for the BYD car's `autoservice` system service as the car's shell answers
// `service call autoservice CODE i32 DEVICE i32 PROPERTY` (code 5 reads an int property, 7 a float
// one): it holds a few readings of a parked car (battery level and range, charging power and state,
// the cluster's navigation mode) and prints each as `service call` prints the reply parcel (status
// word, then the value's 32 bits). An unknown property gets an error status; any other command goes
// to the given shell. The loopback adbd stand-in (adb/LoopbackAdbDaemon) runs it as its shell.
package com.evvelin.xcertplay.hud

import com.evvelin.xcertplay.adb.LoopbackAdbDaemon

class BydAutoserviceStandIn(
    private val otherwise: (String) -> String = LoopbackAdbDaemon::unprivilegedShell,
    /** Int properties by (device, property). */
    private val ints: Map<Pair<Int, Int>, Int> = mapOf(
        (1014 to 1246765118) to 412, // driving range, km
        (1009 to 876609560) to 0, // charging state: not charging
        (1007 to 1086337074) to 3, // cluster navigation mode
    ),
    /** Float properties by (device, property). */
    private val floats: Map<Pair<Int, Int>, Float> = mapOf(
        (1014 to 1246777400) to 76.5f, // battery level, %
        (1005 to 882901008) to 0f, // charging power, kW
    ),
) : (String) -> String {
    override fun invoke(command: String): String {
        val call = CALL.matchEntire(command.trim()) ?: return otherwise(command)
        val (code, device, property) = call.destructured
        val key = device.toInt() to property.toInt()
        val bits = when (code) {
            "5" -> ints[key]
            "7" -> floats[key]?.toRawBits()
            else -> null
        } ?: return "Result: Parcel(ffffffb6 00000000   '........')\n"
        return "Result: Parcel(00000000 %08x   '........')\n".format(bits)
    }

    private companion object {
        val CALL = Regex("""service call autoservice (\d+) i32 (\d+) i32 (\d+)""")
    }
}
