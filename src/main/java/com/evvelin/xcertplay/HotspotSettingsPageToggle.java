/*
 * Handles switch changes on the settings page as one-argument functions chosen by id, each taking
 * the new state as a non-null Boolean. Id 0 turns the hotspot on or off through QrBitmap, id 1 is
 * the external Bluetooth master switch, and other ids connect or disconnect the USB Bluetooth
 * session. The Bluetooth branches keep errors in ExternalBluetoothSettingsPage's static fields,
 * hand slow work to its background helper, and re-render the page so it shows the outcome.
 */
package com.evvelin.xcertplay;

import java.util.Objects;

import android.content.Context;
import android.util.Log;

import com.carup.car.R;
import com.evvelin.xcertplay.update.MiniJson;
import com.evvelin.xcertplay.usbbt.UsbBtSession;
import com.evvelin.xcertplay.usbbt.UsbBtSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class HotspotSettingsPageToggle implements Function1 {
    public final int id;
    public final DiPlayActivitySettingsKit settingsKit;

    public HotspotSettingsPageToggle(DiPlayActivitySettingsKit settingsKit, int i) {
        this.id = i;
        this.settingsKit = settingsKit;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.id) {
            case 0:
                boolean booleanValue = ((Boolean) obj).booleanValue();
                // While a hotspot change is already running, the request is ignored and the page
                // is only redrawn.
                if (QrBitmap.running != null) {
                    this.settingsKit.render();
                } else if (booleanValue || !QrBitmap.carPlayUsesHotspot()) {
                    HotspotSettingsPage.Kind hotspotKind = booleanValue ? HotspotSettingsPage.Kind.ON : HotspotSettingsPage.Kind.OFF;
                    QrBitmap.start(this.settingsKit, hotspotKind, false);
                } else {
                    QrBitmap.confirmCarPlay(this.settingsKit, new WifiModeThunk(this.settingsKit, 9), new WifiModeThunk(this.settingsKit, 10));
                }
                return Unit.INSTANCE;
            case 1:
                boolean booleanValue2 = ((Boolean) obj).booleanValue();
                DiPlayActivity activity = this.settingsKit.activity;
                if (booleanValue2) {
                    ExternalBluetoothSettingsPage.switchOn(this.settingsKit);
                } else {
                    Context applicationContext = activity.getApplicationContext();
                    Objects.requireNonNull(applicationContext);
                    UsbBtSettings.INSTANCE.setEnabled(applicationContext, false);
                    // Besides the enabled setting, the force_claim_disarmed flag is written.
                    // commit stores both synchronously before the background release is queued.
                    UsbBtSettings.INSTANCE.prefs(applicationContext).edit().putBoolean("enabled", false).putBoolean("force_claim_disarmed", true).commit();
                    // Clearing the stored errors and the restart flag keeps the page from showing
                    // a failure from before the switch-off.
                    ExternalBluetoothSettingsPage.failure = null;
                    ExternalBluetoothSettingsPage.receiverFailure = null;
                    ExternalBluetoothSettingsPage.restartTried = false;
                    Log.i("xcertplay-boot", "external Bluetooth switched off by hand: receiver released, automatic force-claim disarmed (#283)");
                    ExternalBluetoothSettingsPage.background("settings-usb-bt-off", new ChoiceDialogActions(24));
                    String string = activity.getString(R.string.hs273_done_off);
                    Objects.requireNonNull(string, "getString(...)");
                    activity.toast(string);
                    this.settingsKit.render();
                }
                return Unit.INSTANCE;
            default:
                boolean booleanValue3 = ((Boolean) obj).booleanValue();
                Context applicationContext2 = this.settingsKit.activity.getApplicationContext();
                if (!booleanValue3) {
                    ExternalBluetoothSettingsPage.background("settings-usb-bt-disc", new ChoiceDialogActions(22));
                } else {
                    Objects.requireNonNull(applicationContext2);
                    String gateError = ExternalBluetoothSettingsPage.gate(applicationContext2);
                    if (gateError != null) {
                        ExternalBluetoothSettingsPage.failure = new MiniJson.Parser(R.string.bt273_fail_open, gateError);
                        // On a gate error nothing is started. The error is kept with its message
                        // resource for the page to show.
                        this.settingsKit.render();
                    } else {
                        ExternalBluetoothSettingsPage.failure = null;
                        if (UsbBtSession.isRunning()) {
                            ExternalBluetoothSettingsPage.background("settings-usb-bt-disc", new ChoiceDialogActions(23));
                        } else {
                            // The page is redrawn before the start. The starting flag is set
                            // before the background job is queued, so a repeated tap while the
                            // start is pending does not queue a second one.
                            this.settingsKit.render();
                            if (!ExternalBluetoothSettingsPage.starting && !UsbBtSession.isRunning()) {
                                ExternalBluetoothSettingsPage.starting = true;
                                ExternalBluetoothSettingsPage.background("settings-usb-bt-on", new ContextAction(applicationContext2, 12));
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
