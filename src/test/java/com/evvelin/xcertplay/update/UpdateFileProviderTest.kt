/*
 * Checks that UpdateFileProvider's path strategy for the given authority maps the root names
 * "download" and "update" to the update cache folder and to the folder of the staged APK.
 */
package com.evvelin.xcertplay.update

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UpdateFileProviderTest {
    /** The provider's roots cover the download folder and the staged update (the manifest's paths). */
    @Test
    fun rootsCoverTheDownloadAndTheStagedUpdate() {
        val app = RuntimeEnvironment.getApplication()
        // Uses the Robolectric application, so the cache and staged paths resolve inside its test
        // sandbox.
        val strategy = UpdateFileProvider.getPathStrategy(app, "com.carup.car.updateprovider")
        assertEquals("com.carup.car.updateprovider", strategy.mAuthority)
        // The expected paths are made canonical before comparing, to match the form held in
        // mRoots.
        assertEquals(File(app.cacheDir, "update").canonicalFile, strategy.mRoots["download"])
        assertEquals(StagedUpdate.apk(app).parentFile!!.canonicalFile, strategy.mRoots["update"])
    }
}
