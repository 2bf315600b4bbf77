/*
 * Stores a single flag for playing CarPlay audio over the car's Bluetooth, derives feature values
 * from that flag, and adds a localized toggle for it to a settings column. addSetting reads the
 * stored flag and passes a Change callback to the activity's toggle. When the toggle is flipped,
 * Change saves the new value and, if a background CarPlay session exists, reconnects through the
 * activity.
 */
package com.renbedor.v11;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.evvelin.xcertplay.CarPlayBackgroundSession;
import com.evvelin.xcertplay.DiPlayActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CarBluetoothAudio {
    private static final String KEY = "car_bluetooth_audio";
    private static final long INFO_FEATURES = 418060152546L;
    private static final long BONJOUR_FEATURES = 417758184320L;
    private static final long AUDIO_FEATURES = 1099584244224L;

    private CarBluetoothAudio() {}

    /**
     * Every read and write goes through the private "xcertplay_airplay" preferences file, so
     * enabled() and Change see the same stored value.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context context) {
        // Returns false when the key has never been written.
        return preferences(context).getBoolean(KEY, false);
    }

    /**
     * Picks one of two fixed feature masks by the flag; callers can pass enabled(context).
     */
    public static long infoFeatures(boolean enabled) {
        return enabled ? 417987798242L : INFO_FEATURES;
    }

    public static String bonjourFeatures(boolean enabled) {
        if (!enabled) return "0x44540380,0x61";
        // The int cast keeps only the low 32 bits of the long before hex formatting, producing a
        // comma-separated pair shaped like the disabled string.
        return "0x" + Integer.toHexString((int) 417685569920L) + ",0x" + Long.toHexString(97L);
    }

    public static void addSetting(DiPlayActivity activity, LinearLayout column) {
        String[] text = labels(activity);
        SharedPreferences preferences = preferences(activity);
        // text[0] is the title and text[1] the explanation; the toggle starts from the stored
        // flag.
        activity.toggle(column, text[0], text[1], enabled(activity), new Change(activity, preferences));
    }

    private static String[] labels(Context context) {
        // Selects strings by the configuration locale's language code; any language other than the
        // four listed gets English.
        switch (context.getResources().getConfiguration().locale.getLanguage()) {
            case "zh":
                return new String[] {"通过原车蓝牙播放 CarPlay 音频（实验性）", "将手机连接到原车蓝牙，并在车机上选择蓝牙音源。更改后会重新连接 CarPlay。"};
            case "ar":
                return new String[] {"صوت CarPlay عبر بلوتوث السيارة (تجريبي)", "وصّل الهاتف ببلوتوث السيارة واختر البلوتوث كمصدر للصوت. يؤدي التغيير إلى إعادة توصيل CarPlay."};
            case "es":
                return new String[] {"Audio de CarPlay por Bluetooth del coche (experimental)", "Conecta el teléfono al Bluetooth del coche y elige Bluetooth como fuente de audio. El cambio vuelve a conectar CarPlay."};
            case "ru":
                return new String[] {"Звук CarPlay через Bluetooth автомобиля (экспериментально)", "Подключите телефон к Bluetooth автомобиля и выберите Bluetooth как источник звука. Изменение переподключит CarPlay."};
            default:
                return new String[] {"CarPlay audio over the car's Bluetooth (experimental)", "Connect the phone to the car's Bluetooth and select Bluetooth as the car's audio source. Changing this reconnects CarPlay."};
        }
    }

    private static final class Change implements Function1<Boolean, Unit> {
        private final DiPlayActivity activity;
        private final SharedPreferences preferences;

        Change(DiPlayActivity activity, SharedPreferences preferences) {
            this.activity = activity;
            this.preferences = preferences;
        }

        @Override
        public Unit invoke(Boolean enabled) {
            // apply() writes to disk asynchronously but updates the in-memory preferences
            // immediately, so later reads in this process see the new value.
            preferences.edit().putBoolean(KEY, enabled).apply();
            // Without a background session the value is only saved; "wireless_enabled" defaults to
            // true when unset.
            if (CarPlayBackgroundSession.INSTANCE.hasSession()) {
                activity.connect(preferences.getBoolean("wireless_enabled", true), false);
            }
            return Unit.INSTANCE;
        }
    }
}
