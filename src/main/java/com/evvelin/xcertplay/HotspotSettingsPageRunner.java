/*
 * Runs one hotspot settings step for a chosen result as a no-argument function. Ids 0 and 1 both
 * ask QrBitmap for root with the result's kind. Any other id starts the change with that kind and
 * the result's viaRoot flag, and every id returns Unit.
 */
package com.evvelin.xcertplay;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HotspotSettingsPageRunner implements Function0 {
    public final int id;
    public final DiPlayActivitySettingsKit settingsKit;
    public final HotspotSettingsPage.Result result;

    public HotspotSettingsPageRunner(DiPlayActivitySettingsKit settingsKit, HotspotSettingsPage.Result result, int i) {
        this.id = i;
        this.settingsKit = settingsKit;
        this.result = result;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.id) {
            case 0:
                HotspotSettingsPage.Kind hotspotKind = this.result.kind;
                QrBitmap.askRoot(this.settingsKit, hotspotKind);
                break;
            case 1:
                HotspotSettingsPage.Kind hotspotKind2 = this.result.kind;
                QrBitmap.askRoot(this.settingsKit, hotspotKind2);
                break;
            default:
                QrBitmap.start(this.settingsKit, this.result.kind, this.result.viaRoot);
                break;
        }
        return Unit.INSTANCE;
    }
}
