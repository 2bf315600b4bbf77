package com.evvelin.xcertplay

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric's runner for tests that reach the app's own class under a BouncyCastle name,
 * `org.bouncycastle.math.ec.WNafUtil3` (the SDP server and RFCOMM handler, the touch reports).
 * Robolectric never loads `org.bouncycastle.*` in its sandbox (it leaves them to the JVM's class
 * path), so that class would come from outside the sandbox and see other copies of the app classes
 * it works with (a ClassCastException on the first SDP record). Here it is loaded in the sandbox
 * like the rest of the app; the library's own BouncyCastle classes stay outside, as before.
 */
class BorrowedNamesTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        Config(InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)))

    private class Config(b: InstrumentationConfiguration.Builder) : InstrumentationConfiguration(
        b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses,
        b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
        b.classesToNotInstrumentRegex,
    ) {
        override fun shouldAcquire(name: String): Boolean = name.startsWith(APP_CLASS) || super.shouldAcquire(name)

        // Sandboxes are shared by equal configurations: this one differs from the plain one.
        override fun equals(other: Any?): Boolean = other is Config && super.equals(other)

        override fun hashCode(): Int = super.hashCode() * 31 + 1
    }

    private companion object {
        /** The class and its nested and synthetic classes. */
        const val APP_CLASS = "org.bouncycastle.math.ec.WNafUtil3"
    }
}
