/*
 * Allows one automatic retry of a wireless CarPlay run on the local-only hotspot. This applies
 * when the run is on Wi-Fi P2P, has produced no session or accepted connection, and the phone's
 * Bluetooth address was last remembered as succeeding on that hotspot. notePeer records the peer
 * for a run generation. retry checks the remembered mode and the run's state, advances the
 * controller's wireless generation and starts a restart thread. preferred and holdLocal then steer
 * that retry run to the local-only hotspot. State is one Attempt per controller in a WeakHashMap,
 * and every public method synchronizes on the class.
 */
package com.renbedor.v11;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.evvelin.xcertplay.network.SystemHotspotProbe;
import androidx.core.util.ObjectsCompat;

import com.evvelin.xcertplay.DiPlayActivityExternalSyntheticLambda239;
import com.evvelin.xcertplay.network.CarPlayVpnService;
import com.evvelin.xcertplay.orchestration.CarPlayController;
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode;
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory;

import java.util.Locale;
import java.util.WeakHashMap;

public final class HotspotRetry {
    private static final WirelessHotspotMode LOCAL =
            WirelessHotspotMode.LOCAL_ONLY_HOTSPOT;
    private static final WeakHashMap<CarPlayController, Attempt> attempts =
            new WeakHashMap<CarPlayController, Attempt>();

    private HotspotRetry() {}

    public static synchronized void reset(CarPlayController controller) {
        attempts.remove(controller);
    }

    public static synchronized void notePeer(CarPlayController controller, int generation,
            String address) {
        // Stale runs, null addresses and malformed addresses are ignored. The address is
        // uppercased before both the check and storage, so lowercase input is accepted.
        if (controller.isStaleWirelessRun(generation)
                || address == null
                || !BluetoothAdapter.checkBluetoothAddress(address.toUpperCase(Locale.US))) return;
        Attempt attempt = attempts.get(controller);
        if (attempt == null) {
            attempt = new Attempt();
            attempts.put(controller, attempt);
        }
        attempt.address = address.toUpperCase(Locale.US);
        // A later peer overwrites address and generation but leaves used untouched, so a used
        // retry stays spent until reset.
        attempt.peerGeneration = generation;
    }

    public static synchronized boolean retry(CarPlayController controller, int generation) {
        Attempt attempt = attempts.get(controller);
        // The attempt must belong to this generation and be unused, and the run must be on Wi-Fi
        // P2P with no mode already queued for the next run.
        if (attempt == null || attempt.used || attempt.peerGeneration != generation
                || controller.linkModeInUse != WirelessHotspotMode.WIFI_P2P
                || controller.preferNextWifiMode != null || !canStartLocal(controller)) return false;
        final boolean useLocal;
        try {
            SharedPreferences memory = controller.appContext.getSharedPreferences(
                    "carup_wireless_success", Context.MODE_PRIVATE);
            // The memory maps an uppercased peer address to a hotspot mode name. A non-string
            // value makes getString throw, which counts as no retry.
            useLocal = LOCAL.name().equals(memory.getString(attempt.address, null));
        } catch (RuntimeException malformedMemory) {
            return false;
        }
        if (!useLocal) return false;
        // Backs off if the run went stale, a session exists, the link was reported active, or the
        // VPN accepted a connection since the baseline. compareAndSet then moves the generation
        // from N to N+1 only if no one else already has, so only one caller proceeds.
        if (controller.isStaleWirelessRun(generation) || controller.activeSession != null
                || controller.wirelessActiveReported.get()
                || CarPlayVpnService.acceptedConnections.get()
                        != controller.wirelessAcceptBaseline
                || !controller.wirelessGeneration.compareAndSet(generation, generation + 1)) {
            return false;
        }
        attempt.used = true;
        // Example: a retry from generation 7 moves the counter to 8, starts the worker with 8, and
        // marks 9 as the retry run that preferred and holdLocal recognise.
        attempt.retryGeneration = generation + 2;
        controller.debugLog("wireless: first TCP retry on the phone's last successful application hotspot",
                true);
        Thread worker = new Thread(new DiPlayActivityExternalSyntheticLambda239(
                controller, null, controller.wirelessHotspotInterface, generation + 1,
                5), "xcertplay-wireless-restart");
        // A daemon thread does not keep the JVM from exiting.
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    public static synchronized WirelessHotspotMode preferred(CarPlayController controller, int generation,
            WirelessHotspotMode requested) {
        // Outside the retry run, or when a next mode is queued or the local hotspot can no longer
        // start, the caller's requested mode passes through unchanged.
        if (controller.isStaleWirelessRun(generation) || !isRetry(controller, generation)
                || controller.preferNextWifiMode != null || !canStartLocal(controller)) return requested;
        return LOCAL;
    }

    public static synchronized boolean holdLocal(CarPlayController controller, int generation) {
        // True only while the retry run is current and already on the local-only hotspot.
        return controller.linkModeInUse == LOCAL && isRetry(controller, generation)
                && !controller.isStaleWirelessRun(generation);
    }

    private static boolean isRetry(CarPlayController controller, int generation) {
        Attempt attempt = attempts.get(controller);
        return attempt != null && attempt.used && attempt.retryGeneration == generation;
    }

    private static boolean canStartLocal(CarPlayController controller) {
        if (!controller.config.wirelessHotspotAutoSelect
                || WirelessLinkMemory.overrideForThisConnection != null) return false;
        try {
            // Boolean.FALSE.equals rejects both TRUE and null, so the probe must positively report
            // the system hotspot as off.
            if (!Boolean.FALSE.equals(SystemHotspotProbe
                    .isOnOrStarting(controller.appContext))) return false;
            return ObjectsCompat.candidates(controller.appContext,
                    controller.config.manualHotspotSsid, false).contains(LOCAL);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * address is stored uppercased, peerGeneration is the run it came from, retryGeneration is the
     * run treated as the retry, and used stays true until reset removes the attempt.
     */
    private static final class Attempt {
        String address;
        int peerGeneration;
        int retryGeneration;
        boolean used;
    }
}
