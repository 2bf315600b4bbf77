package com.evvelin.xcertplay.standin

import org.bouncycastle.math.ec.ECCurve
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import java.util.zip.ZipFile

/**
 * Robolectric glue for the app's own classes that carry BouncyCastle names (GUIDE.md, "Borrowed
 * names": `org.bouncycastle.math.ec.WNafUtil3`, the touch report builder among its jobs).
 * Robolectric leaves every `org.bouncycastle.` class to the JVM's class loader, so such an app class
 * would meet the app's types of the sandbox as other classes (ClassCastException), and beside the
 * signed BouncyCastle jar its package is refused ("signer information does not match"). This runner
 * keeps BouncyCastle's own classes outside the sandbox, as Robolectric does, and takes the app's
 * classes of those packages into it. A test that reaches such a class runs with
 * `@RunWith(AppSandboxTestRunner::class)`.
 */
class AppSandboxTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration {
        val builder = InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        builder.packagesToNotAcquire.remove("org.bouncycastle.")
        for (name in bouncyCastleClasses) builder.doNotAcquireClass(name)
        return builder.build()
    }

    private companion object {
        /** Every class of the BouncyCastle jar, by name. */
        val bouncyCastleClasses: List<String> by lazy {
            ZipFile(ECCurve::class.java.protectionDomain.codeSource.location.path).use { jar ->
                jar.entries().asSequence().map { it.name }
                    .filter { it.startsWith("org/bouncycastle/") && it.endsWith(".class") }
                    .map { it.removeSuffix(".class").replace('/', '.') }
                    .toList()
            }
        }
    }
}
