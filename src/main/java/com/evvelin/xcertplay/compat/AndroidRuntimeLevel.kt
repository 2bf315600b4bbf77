package com.evvelin.xcertplay.compat

import android.os.Build

/**
 * Estimates the API level the runtime actually provides and compares it with
 * `Build.VERSION.SDK_INT`.
 *
 * Approach:
 * 1. Probe each known `android.os.Build$VERSION_CODES` constant by reflection
 *    (`Class.forName` … `getField`). The highest one present is the probed level.
 * 2. Use a ladder of class-existence probes (classes added at a known API level)
 *    as a fallback when no level constant resolves.
 * 3. Read the `ro.build.version.sdk` and `ro.build.version.release` system properties.
 * 4. Map `Build.VERSION.RELEASE` to its expected API range and flag a mismatch
 *    with `SDK_INT`.
 */
object AndroidRuntimeLevel {

    // Pairs of (API level, VERSION_CODES field name) to probe.
    private val LEVEL_FIELDS: List<Pair<Int, String>> = List(22) { i ->
        Pair(RealApi.LEVEL_APIS[i], RealApi.LEVEL_NAMES[i])
    }

    // A class that first appears at the given API level.
    private data class Marker(val api: Int, val className: String)

    private val MARKERS: List<Marker> = List(16) { i ->
        Marker(RealApi.MARKER_APIS[i], RealApi.MARKER_CLASSES[i])
    }

    data class Result(
        val claimedSdk: Int,
        val claimedRelease: String,
        /** Best estimate of the SDK level the runtime actually provides. */
        val probedSdk: Int,
        /** First SDK level that appears to be missing (the probed..claimed gap).
         *  Null if no gap. */
        val missingAt: Int?,
        /** `ro.build.version.sdk` system property, if readable. */
        val propSdk: Int?,
        val propRelease: String?,
        val releaseDisagrees: Boolean
    )

    private fun classExists(name: String): Boolean =
        runCatching { Class.forName(name) }.isSuccess

    fun probeDevice(): Result {
        val claimed = Build.VERSION.SDK_INT
        val release = Build.VERSION.RELEASE ?: "?"
        val classOf = ::classExists
        // Null whenever reflection fails, so propSdk and propRel may be null independently.
        fun sysprop(key: String): String? = runCatching {
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, key) as? String
        }.getOrNull()

        // 1. Level-constant scan: find the highest VERSION_CODES.X that resolves.
        val present = LEVEL_FIELDS.filter { (_, name) ->
            runCatching {
                // An absent constant makes getField throw, which runCatching turns into false.
                Class.forName("android.os.Build\$VERSION_CODES").getField(name)
                true
            }.getOrDefault(false)
        }.map { (api, _) -> api }
        val highestField: Int? = present.maxOrNull()

        // 2. Class-ladder corroboration.
        val ladderTop: Int? = MARKERS
            .filter { classOf(it.className) }
            .maxOfOrNull { it.api }

        val probedSdk2: Int
        val missingAt2: Int?
        if (highestField != null) {
            probedSdk2 = highestField
            // The gap starts one above the highest resolved constant; e.g. highest 30 with SDK_INT
            // 33 gives missingAt 31.
            missingAt2 = if (claimed > highestField) highestField + 1 else null
        } else {
            // Lowest marker at or below SDK_INT whose class fails to load; markers above SDK_INT
            // are ignored.
            val ladderMissing: Int? = MARKERS
                .filter { it.api <= claimed && !classOf(it.className) }
                .minOfOrNull { it.api }
            missingAt2 = ladderMissing
            probedSdk2 = if (ladderMissing != null) {
                // The estimate is capped one below the first absent marker and never drops under
                // 1; e.g. top marker 29 with a marker missing at 26 gives min(29, 25) = 25.
                minOf(ladderTop ?: 1, ladderMissing - 1).coerceAtLeast(1)
            } else {
                // With no absent marker, SDK_INT stands unless a marker proves a higher level.
                maxOf(claimed, ladderTop ?: 1)
            }
        }

        // Raw system properties.
        val propSdk = sysprop("ro.build.version.sdk")?.toIntOrNull()
        val propRel = sysprop("ro.build.version.release")

        // 3. RELEASE string heuristic: map "major.minor" to its expected API range; flag disagreement with SDK_INT.
        val semver = release.trim().split('.', ' ', '-')
        val relMajor = semver.getOrNull(0)?.toIntOrNull()
        // A missing minor counts as 0, so "8" gives 26..26 and "7.1.2" gives 25..25.
        val relMinor = semver.getOrNull(1)?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
        val expectedApi: IntRange? = when {
            relMajor == null -> null
            // Linear for 9..11 and 13..15; 12 covers 12L as well, so 13 maps to 33 and 15 to 35.
            relMajor in 9..11 -> (19 + relMajor)..(19 + relMajor) // Android 9 -> API 28, etc.
            relMajor == 12 -> 31..32
            relMajor in 13..15 -> (20 + relMajor)..(20 + relMajor)
            relMajor == 4 -> when (relMinor) { 0 -> 14..15; 1 -> 16..16; 2 -> 17..17; 3 -> 18..18; 4 -> 19..20; else -> null }
            relMajor == 5 -> if (relMinor == 0) 21..21 else 22..22
            relMajor == 6 -> 23..23
            relMajor == 7 -> if (relMinor == 0) 24..24 else 25..25
            relMajor == 8 -> if (relMinor == 0) 26..26 else 27..27
            else -> null
        }
        // Unmapped or unparsable releases, including the "?" fallback, are never flagged.
        val disagree = expectedApi != null && claimed !in expectedApi

        return Result(
            claimedSdk = claimed, claimedRelease = release, probedSdk = probedSdk2,
            missingAt = missingAt2, propSdk = propSdk, propRelease = propRel,
            releaseDisagrees = disagree
        )
    }
}
