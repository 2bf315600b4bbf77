package com.evvelin.xcertplay.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import androidx.core.content.FileProvider
import org.xmlpull.v1.XmlPullParser
import java.io.File

/**
 * The content provider through which the system installer reads a downloaded APK (authority
 * `<package>.updateprovider`, paths in res/xml/update_paths.xml). Serving the files is androidx's
 * FileProvider; the path strategy that [ApkInstaller.installWithIntent] builds the content URI from
 * is read here from the same paths meta-data, because androidx keeps its own private.
 */
class UpdateFileProvider : FileProvider() {

    /** The provider's authority and its named roots (canonical directories). */
    class PathStrategy(@JvmField val mAuthority: String) {
        @JvmField val mRoots = HashMap<String, File>()
    }

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        /**
         * Reads the roots declared for [authority]: each `<files-path>`, `<cache-path>`,
         * `<external-…-path>` or `<root-path>` element names a directory (its `path` under that
         * base). Throws IllegalArgumentException when the provider or its meta-data is missing.
         */
        @JvmStatic
        fun getPathStrategy(context: Context, authority: String): PathStrategy {
            val strategy = PathStrategy(authority)
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = info.loadXmlMetaData(context.packageManager, META_DATA_FILE_PROVIDER_PATHS)
                ?: throw IllegalArgumentException("Missing $META_DATA_FILE_PROVIDER_PATHS meta-data")
            while (true) {
                val type = parser.next()
                if (type == XmlPullParser.END_DOCUMENT) break
                if (type != XmlPullParser.START_TAG) continue
                val base = when (parser.name) {
                    "root-path" -> File("/")
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    @Suppress("DEPRECATION")
                    "external-path" -> Environment.getExternalStorageDirectory()
                    "external-files-path" -> context.getExternalFilesDir(null)
                    "external-cache-path" -> context.externalCacheDir
                    else -> null
                } ?: continue
                val name = parser.getAttributeValue(null, "name")
                require(!name.isNullOrEmpty()) { "Name must not be empty" }
                val path = parser.getAttributeValue(null, "path")
                strategy.mRoots[name] = (if (path == null) base else File(base, path)).canonicalFile
            }
            return strategy
        }
    }
}
