/*
 * Runs a scan on the test application and checks the snapshot and its encoding. The API level is
 * collected as OK, and a package listed in the options yields exactly one PackageResult. Encoding
 * at version 2 succeeds with a payload carrying that version in its prefix.
 */
package com.mibetor.sdk

import android.app.Application
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScanSnapshotTest {
    @Test
    fun snapshotCollectsFieldsAndEncodesAVersion2Payload() {
        val snapshot = MibeTorSdk.collect(RuntimeEnvironment.getApplication(), ScanOptions(listOf("com.example.absent")))
        assertEquals(Field.Status.OK, snapshot.get("api").status)
        assertEquals(Build.VERSION.SDK_INT, snapshot.get("api").value)
        // A key the scan does not know reads back as NOT_COLLECTED rather than failing.
        assertEquals(Field.Status.NOT_COLLECTED, snapshot.get("nope").status)
        val pk = snapshot.get("pk").value as List<*>
        assertEquals("com.example.absent", (pk.single() as PackageResult).packageName)
        val encoded = MibeTorSdk.encode(snapshot, 2)
        // The error code is the assertion message, so a failed encode shows why it failed.
        assertTrue(encoded.errorCode, encoded.success)
        assertTrue(encoded.payload, encoded.payload.startsWith("MIBETOR:2:"))
    }
}
