package com.evvelin.xcertplay.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import com.evvelin.xcertplay.DiPlayActivity
import com.evvelin.xcertplay.compat.RealApi

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.regex.Pattern
import java.util.zip.ZipFile

/** Package verification and installing a downloaded APK. */
object ApkInstaller {

    sealed class Verification {
        data object Ok : Verification()

        class ShaMismatch(val expected: String, val actual: String) : Verification()
        class PackageMismatch(val expected: String, val actual: String?) : Verification()

        /** Signed with a different certificate than the installed build. */
        data object SignatureMismatch : Verification()

        /** Archive version missing, different from the manifest, or not newer than installed. */
        class VersionMismatch(
            val announced: Int,
            val actual: Long?,
            val installed: Long,
        ) : Verification()

        /** Cannot run on this device (minSdk / ABI). */
        class Incompatible(val reason: String) : Verification()
        class Error(val reason: String) : Verification()
    }

    sealed class RootInstall {
        data object Dispatched : RootInstall()
        class Failed(val reason: String) : RootInstall()
        class Unavailable(val reason: String) : RootInstall()
    }

    /**
     * ABIs the APK must provide at least one entry for: the device's
     * supported ABIs; on pre-Lollipop devices the primary ABI plus the
     * secondary one.
     */
    fun deviceAbis(): List<String> =
        if (RealApi.SDK_INT >= 21) Build.SUPPORTED_ABIS.toList()
        else listOf(Build.CPU_ABI, Build.CPU_ABI2)
            .filter { !it.isNullOrEmpty() && it != "unknown" }

    /**
     * Verifies sha256, package name, signatures, version, minSdk and ABIs
     * against the installed build. The signature comparison is the critical
     * safeguard: it leaves only updates signed like the installed build.
     */
    fun verify(context: Context, apk: File, manifest: UpdateManifest): Verification {
        val expectedSha = manifest.sha256
        val expectedVersion = manifest.versionCode
        val actualSha = try {
            sha256OfFile(apk)
        } catch (e: Exception) {
            return Verification.Error("cannot read download: ${e.message}")
        }
        // A hex string is required (blocks empty/garbage manifest values).
        val hex = Pattern.compile("[0-9a-fA-F]{64}")
        // matches() requires the whole string to be 64 hex digits. A malformed manifest value is
        // reported as a mismatch, not an error. Case is ignored, so uppercase manifest hashes
        // match the lowercase digest.
        if (!hex.matcher(expectedSha).matches() ||
            !hex.matcher(actualSha).matches() ||
            !expectedSha.equals(actualSha, ignoreCase = true)
        ) return Verification.ShaMismatch(expectedSha, actualSha)

        val myPackage = context.applicationContext.packageName
        val archivePath = apk.absolutePath
        val archiveInfo = runCatching {
            context.applicationContext.packageManager
                .getPackageArchiveInfo(archivePath, 0)
        }.getOrNull()
        // An unparseable archive gives a null info and a null actual package, and is refused here.
        if (myPackage.isEmpty() || archiveInfo?.packageName != myPackage) {
            Log.w(TAG, "package mismatch: installed=$myPackage " +
                "downloaded=${archiveInfo?.packageName}")
            return Verification.PackageMismatch(myPackage, archiveInfo?.packageName)
        }

        // Signatures: installed build vs downloaded APK.
        val installedInfo = runCatching {
            val pm = context.applicationContext.packageManager
            if (RealApi.SDK_INT >= 28)
                pm.getPackageInfo(myPackage, PackageManager.GET_SIGNING_CERTIFICATES)
            else @Suppress("DEPRECATION")
            pm.getPackageInfo(myPackage, PackageManager.GET_SIGNATURES)
        }.getOrNull()
        val installedSigs = signaturesOf(installedInfo)
        val archiveSigs = signaturesOf(
            runCatching {
                val pm = context.applicationContext.packageManager
                if (RealApi.SDK_INT >= 28)
                    pm.getPackageArchiveInfo(
                        archivePath,
                        PackageManager.GET_SIGNING_CERTIFICATES,
                    )
                else @Suppress("DEPRECATION")
                pm.getPackageArchiveInfo(
                    archivePath,
                    PackageManager.GET_SIGNATURES,
                )
            }.getOrNull()
        )
        // Signatures are compared as sets of hex keys, so order and duplicates do not matter. An
        // empty list on either side refuses the update rather than passing it.
        if (installedSigs.isEmpty() || archiveSigs.isEmpty() ||
            installedSigs.map(::signatureKey).toSet() != archiveSigs.map(::signatureKey).toSet()
        ) {
            Log.w(TAG, "signature mismatch: installed=${installedSigs.size} " +
                "downloaded=${archiveSigs.size}")
            return Verification.SignatureMismatch
        }

        // Version: must match the manifest and be newer than the installed
        // build, which also guards against rollbacks.
        val archiveVersion = runCatching {
            context.applicationContext.packageManager
                .getPackageArchiveInfo(archivePath, 0)
        }.getOrNull()?.let {
            if (RealApi.SDK_INT >= 28) it.longVersionCode
            else @Suppress("DEPRECATION") it.versionCode.toLong()
        }
        // If the installed version cannot be read, it counts as 0, so any archive version above 0
        // passes the newer-than check.
        val installedVersion = runCatching {
            val ctx = context.applicationContext
            val installed = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (RealApi.SDK_INT >= 28) installed.longVersionCode
            else @Suppress("DEPRECATION") installed.versionCode.toLong()
        }.getOrNull() ?: 0L
        // Example: manifest 42, archive 42, installed 41 is accepted. Archive 42 with installed 42
        // is refused as a reinstall.
        if (archiveVersion == null ||
            archiveVersion != expectedVersion.toLong() ||
            archiveVersion <= installedVersion
        ) {
            Log.w(TAG, "version refused: manifest=$expectedVersion " +
                "archive=$archiveVersion installed=$installedVersion")
            return Verification.VersionMismatch(expectedVersion, archiveVersion,
                installedVersion)
        }

        // ApplicationInfo.minSdkVersion exists only from API 24, so older devices skip this check.
        if (RealApi.SDK_INT >= 24) {
            val minSdk = archiveInfo?.applicationInfo?.minSdkVersion
            if (minSdk != null && minSdk > RealApi.SDK_INT)
                return Verification.Incompatible(
                    "minSdk $minSdk > ${RealApi.SDK_INT}")
        }

        // native libs (if present): at least one ABI must match.
        val archiveAbis = runCatching {
            ZipFile(apk).use { zip ->
                zip.entries().asSequence()
                    .map { it.name }
                    .filter { it.startsWith("lib/") }
                    .mapNotNull { it.split('/').getOrNull(1) }
                    .toSet()
            }
        }.getOrElse { return Verification.Error("cannot read download: ${it.message}") }
        if (archiveAbis.isNotEmpty() &&
            archiveAbis.none { it in deviceAbis() })
            return Verification.Incompatible(
                "ABIs ${archiveAbis.sorted()} not in ${deviceAbis()}")

        return Verification.Ok
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256OfFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Signing certificates of [info] as raw bytes.
     *
     * A null [info] or null `signingInfo` yields an empty list, which the
     * caller treats as "no usable signatures" and refuses the update.
     */
    @Suppress("DEPRECATION")
    fun signaturesOf(info: PackageInfo?): List<ByteArray> {
        if (info == null) return emptyList()
        return if (RealApi.SDK_INT >= 28) {
            val signingInfo = info.signingInfo ?: return emptyList()
            // With one signer, the whole certificate history is compared, so the archive's signing
            // lineage must equal the installed one as a set.
            if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners
            else signingInfo.signingCertificateHistory
        } else {
            info.signatures
        }?.map { it.toByteArray() } ?: emptyList()
    }

    /**
     * ByteArray equality is by identity, so certificates are turned into lowercase hex strings
     * before being put into sets.
     */
    private fun signatureKey(value: ByteArray): String =
        value.joinToString("") { "%02x".format(it) }

    /**
     * Installs [apk] through a PackageInstaller session. The final status is
     * delivered to [onResult] by the status receiver; a failure before the
     * commit reports `false` with the exception message.
     */
    fun installWithSession(
        context: Context,
        apk: File,
        onResult: (accepted: Boolean, otherReason: String?) -> Unit,
    ) {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        var receiver: BroadcastReceiver? = null
        var sessionId = -1
        var committed = false
        try {
            sessionId = packageInstaller.createSession(params)
            packageInstaller.openSession(sessionId).use { session ->
                FileInputStream(apk).use { input ->
                    session.openWrite("base.apk", 0L, apk.length()).use { output ->
                        input.copyTo(output)
                        // Flushes the written bytes to storage before the session is committed.
                        session.fsync(output)
                    }
                }
                // The receiver is registered after the data is written but before commit, so the
                // status broadcast cannot arrive before anyone listens.
                receiver = registerStatusReceiver(context, onResult)
                val intent = Intent(ACTION_INSTALL_STATUS)
                    .setPackage(context.packageName)
                session.commit(
                    PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        intent,
                        if (RealApi.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0,
                    ).intentSender
                )
                committed = true
            }
        } catch (e: Exception) {
            Log.w(TAG, "PackageInstaller failed", e)
            // Only a receiver registered before the failure is removed, and the caller then gets
            // false with the exception message.
            receiver?.let { unregisterStatusReceiver(context, it) }
            if (sessionId != -1 && !committed) {
                runCatching { packageInstaller.abandonSession(sessionId) }
            }
            onResult(false, e.message)
        }
    }

    /**
     * Starts the system installer via ACTION_INSTALL_PACKAGE, marked as
     * coming from a known source and asking for a result.
     */
    fun installWithIntent(activity: DiPlayActivity, apk: File) {
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
        if (RealApi.SDK_INT < 24) {
            // The installer opens the file:// URI under its own uid: make the
            // APK world-readable and every directory above it, up to the
            // app's data dir, searchable.
            apk.setReadable(true, false)
            val applicationContext = activity.applicationContext
            val cacheDirRoot = applicationContext.cacheDir?.parentFile
            var current: File? = apk.parentFile
            while (current != null) {
                current.setExecutable(true, false)
                // Stops at the app's data dir, the parent of cacheDir. Each directory on the way
                // gets execute for all users so the installer can traverse it.
                if (current == cacheDirRoot) break
                current = current.parentFile
            }
            intent.setDataAndType(
                Uri.fromFile(apk),
                "application/vnd.android.package-archive",
            )
        } else {
            // Build the content:// URI from the provider's path strategy:
            // the longest configured root that contains the file wins.
            val strategy = UpdateFileProvider.getPathStrategy(
                activity,
                "${activity.applicationContext.packageName}.updateprovider",
            )
            val path = try {
                apk.canonicalPath
            } catch (e: IOException) {
                throw IllegalArgumentException(
                    "Failed to resolve canonical path for $apk")
            }
            var bestRoot: Map.Entry<String, File>? = null
            for (root in strategy.mRoots) {
                val prefix = root.value.path
                if (path.startsWith(prefix) &&
                    (bestRoot == null ||
                        prefix.length > bestRoot.value.path.length)
                ) bestRoot = root
            }
            val selectedRoot = bestRoot
                ?: throw IllegalArgumentException(
                    "Failed to find configured root that contains $path")
            val prefix = selectedRoot.value.path
            // Example: root "updates" at /data/x/cache/updates and file
            // /data/x/cache/updates/a.apk give "updates/a.apk". The "/" argument keeps separators
            // unencoded.
            val encodedPath = Uri.encode(selectedRoot.key) + '/' +
                Uri.encode(
                    if (prefix.endsWith("/")) path.substring(prefix.length)
                    else path.substring(prefix.length + 1),
                    "/",
                )
            intent.setDataAndType(
                Uri.Builder()
                    .scheme("content")
                    .authority(strategy.mAuthority)
                    .encodedPath(encodedPath)
                    .build(),
                "application/vnd.android.package-archive",
            )
            // Lets the installer read the content URI without the provider being exported.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(intent)
    }

    // --- result receiver -------------------------------------------------

    private var statusReceiver: BroadcastReceiver? = null

    /**
     * Registers the single receiver for INSTALL_STATUS. A confirmation
     * request from the system is started as an activity; once the final
     * status arrives, [onResult]`(status == STATUS_SUCCESS, message)` is
     * called and the receiver is unregistered. A previously registered
     * receiver is unregistered first.
     */
    @Synchronized
    fun registerStatusReceiver(
        app: Context,
        onResult: (accepted: Boolean, otherReason: String?) -> Unit,
    ): BroadcastReceiver {
        // Only one install is listened for at a time. A replaced receiver never calls its
        // callback.
        statusReceiver?.let { runCatching { app.unregisterReceiver(it) } }
        statusReceiver = null

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing status counts as failure.
                val status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE,
                )
                val message = intent.getStringExtra(
                    PackageInstaller.EXTRA_STATUS_MESSAGE)
                // The receiver stays registered, because the final status follows after the user
                // answers the dialog.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    val confirm = if (RealApi.SDK_INT >= 33)
                        intent.getParcelableExtra(Intent.EXTRA_INTENT,
                            Intent::class.java)
                    else @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    // NEW_TASK is needed because the receiver's context is not an activity.
                    confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // A null confirm intent makes startActivity throw, and runCatching swallows
                    // it.
                    runCatching { context.startActivity(confirm) }
                    return // Dialog confirmation still outstanding.
                }
                // Final status received.
                unregisterStatusReceiver(app, this)
                onResult(status == PackageInstaller.STATUS_SUCCESS, message)
            }
        }
        val filter = IntentFilter(ACTION_INSTALL_STATUS)
        if (RealApi.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter,
                Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Below 33 a receiver registered at run time is exported: only holders of this
            // signature permission (this app) may send it the status.
            app.registerReceiver(receiver, filter,
                app.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
        statusReceiver = receiver
        return receiver
    }

    @Synchronized
    fun unregisterStatusReceiver(context: Context, receiver: BroadcastReceiver) {
        // Unregistering twice throws, which is ignored, so both the receiver and the error path
        // may call this.
        runCatching { context.unregisterReceiver(receiver) }
        // The identity check keeps a newer receiver from being cleared by an older one finishing.
        if (statusReceiver === receiver) statusReceiver = null
    }

    private const val TAG = "DiPlayUpdate"
    private const val ACTION_INSTALL_STATUS = "com.evvelin.xcertplay.update.INSTALL_STATUS"
}
