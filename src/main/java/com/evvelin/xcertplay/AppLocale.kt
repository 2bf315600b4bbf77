/*
 * Stores an app-wide language choice and applies it to each Activity's context. On API 33 and up
 * the choice lives in the platform LocaleManager, and wrap moves any value stored under the older
 * preference key into it once, then sets a flag. Below 33 the choice stays in SharedPreferences.
 * From API 17 wrap applies it by returning a locale-overridden context, and below 17 wrapLegacy
 * changes the Resources configuration in place. showPicker reads the choice through preference,
 * writes it with save, and recreates the activity below 33 so wrap runs again.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import com.carup.car.R
import com.evvelin.xcertplay.compat.RealApi
import java.util.Locale

/**
 * 应用内语言覆盖。
 *
 * SDK33+：走平台 [LocaleManager.setApplicationLocales]；旧版存在 SharedPreferences 里的偏好
 *   在 [wrap] 中一次性迁移到平台。
 * SDK33 以下：走 SharedPreferences + attachBaseContext 手动改 configuration.setLocale。
 *
 * 选项用"语言内 native name"显示，用户切到陌生语言后仍能认出要切到哪个。
 */
object AppLocale {
    /**
     * Read only below API 33, or once by wrap before migration; both 33+ paths remove it.
     */
    private const val KEY = "app_language"
    private const val MIGRATED_TO_PLATFORM_KEY = "app_language_platform_migrated"

    /** "system" = 走系统默认，无 override。 */
    val ALL = listOf("system", "en", "zh", "ar", "ru", "es")

    /**
     * "system" and any code not listed return null, which every caller treats as no override.
     */
    fun locale(code: String): Locale? = when (code) {
        "zh" -> Locale.SIMPLIFIED_CHINESE
        "en" -> Locale.ENGLISH
        "ar" -> Locale("ar")
        "ru" -> Locale("ru")
        "es" -> Locale("es")
        else -> null
    }

    /**
     * On 33+ only the first locale's language is returned. A platform value set elsewhere, such as
     * "fr", comes back unchanged even though it is not in ALL.
     */
    fun preference(context: Context): String {
        if (RealApi.SDK_INT >= 33) {
            val appLang = context.getSystemService(LocaleManager::class.java)!!.applicationLocales
            if (!appLang.isEmpty) return appLang[0].language
        } else {
            // A stored value outside ALL, or a missing one, reads as "system".
            return context.getSharedPreferences("diplay", Context.MODE_PRIVATE)
                .getString(KEY, "system")?.takeIf { it in ALL } ?: "system"
        }
        // Reached only on 33+ when the platform list is empty.
        return "system"
    }

    fun save(context: Context, language: String) {
        // Throws IllegalArgumentException for any code outside ALL.
        require(language in ALL)
        if (RealApi.SDK_INT >= 33) {
            // "system" maps to an empty list, which clears the per-app override.
            context.getSystemService(LocaleManager::class.java)!!.applicationLocales =
                locale(language)?.let { LocaleList(it) } ?: LocaleList.getEmptyLocaleList()
            // Setting the flag here stops a later wrap from reseeding the platform from a stale
            // key.
            context.getSharedPreferences("diplay", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(MIGRATED_TO_PLATFORM_KEY, true)
                .remove(KEY)
                .apply()
        } else {
            context.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putString(KEY, language).apply()
        }
    }

    /** 弹语言选择对话框。选完即存，API<33 额外 `recreate()` 让 attachBaseContext 重新走一遍生效。 */
    fun showPicker(activity: Activity) {
        val current = preference(activity)
        // A current value not in ALL, for example "fr" from the platform, selects index 0, which
        // is "system".
        var selected = ALL.indexOf(current).takeIf { it >= 0 } ?: 0
        val labels = ALL.map { code ->
            when (code) {
                "system" -> activity.getString(R.string.language_system_default)
                "zh" -> "简体中文"
                "en" -> "English"
                "ar" -> "العربية"
                "ru" -> "Русский"
                "es" -> "Español"
                else -> code
            }
        }
        Appearance.dialog(activity)
            .setTitle(R.string.language_app_language)
            .setSingleChoiceItems(labels.toTypedArray(), selected) { _, which -> selected = which }
            .setPositiveButton(R.string.language_apply) { _, _ ->
                val chosen = ALL[selected]
                // Applying the language that is already active does nothing, so no save and no
                // recreate happen.
                if (chosen != preference(activity)) {
                    save(activity, chosen)
                    // <33 需手动重建 activity 让 attachBaseContext 重走一遍。
                    if (RealApi.SDK_INT < 33) activity.recreate()
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /** 所有 Activity 的 `attachBaseContext` 都要调本函数；API<33 时改 configuration 重定 context。 */
    fun wrap(context: Context): Context {
        if (RealApi.SDK_INT >= 33) {
            val prefs = context.getSharedPreferences("diplay", Context.MODE_PRIVATE)
            // The flag is set even when nothing is copied, so this block runs at most once per
            // installation's data.
            if (!prefs.getBoolean(MIGRATED_TO_PLATFORM_KEY, false)) {
                val localeManager = context.getSystemService(LocaleManager::class.java)!!
                val saved = prefs.getString(KEY, "system") ?: "system"
                val savedLocale = locale(saved)
                // 从旧 SharedPrefs 种子进平台 ApplicationLocales（仅在平台答案还空时）。
                if (localeManager.applicationLocales.isEmpty && savedLocale != null) {
                    localeManager.applicationLocales = LocaleList(savedLocale)
                }
                prefs.edit()
                    .putBoolean(MIGRATED_TO_PLATFORM_KEY, true)
                    .remove(KEY)
                    .apply()
            }
            return context
        }
        if (RealApi.SDK_INT >= 17) {
            // With "system" the original context is returned unchanged.
            val loc = locale(preference(context)) ?: return context
            // fontScale 置 0 = 不覆盖系统字体缩放。
            val cfg = Configuration().apply { fontScale = 0f; setLocale(loc); setLayoutDirection(loc) }
            return context.createConfigurationContext(cfg)
        }
        // wrapLegacy changes the existing Resources, so the same context is returned.
        wrapLegacy(context)
        return context
    }

    /** SDK<17：只能改 Resources.Configuration（无 createConfigurationContext）。 */
    fun wrapLegacy(context: Context) {
        // With no override this falls back to the system locale, which undoes a locale forced
        // earlier.
        val loc = locale(preference(context)) ?: Resources.getSystem().configuration.locale
        val res = context.resources
        // Skipped when the locale already matches, so repeated calls do not update the resources
        // again.
        if (res.configuration.locale != loc) {
            // This also changes the process-wide default locale.
            Locale.setDefault(loc)
            @Suppress("DEPRECATION") val cfg = android.content.res.Configuration(res.configuration)
            @Suppress("DEPRECATION") cfg.locale = loc
            @Suppress("DEPRECATION") res.updateConfiguration(cfg, res.displayMetrics)
        }
    }
}
