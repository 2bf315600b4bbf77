/*
 * Lets CarPlay use the Wi-Fi network the device has already joined as a client, instead of a
 * hosted hotspot. start, which must run off the main thread, checks in order that the system
 * hotspot is not on, Wi-Fi is not reported off, the current network is readable with a supported
 * security type, and passwordFor gives a valid password. It then derives channel and band from the
 * network's frequency and polls network interfaces every 200 ms for a candidate with an IPv6
 * address. close only sets a volatile flag that ends that polling.
 */
package com.evvelin.xcertplay.network;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;


import androidx.core.util.ObjectsCompat;

import com.renbedor.v11.WifiCompat;
import com.evvelin.xcertplay.airplay.PairSetup;
import com.evvelin.xcertplay.compat.Api19Kt;
import com.evvelin.xcertplay.media.VideoDecoderExternalSyntheticLambda2;
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import java.util.Objects;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class ExternalWifiManager implements WirelessHotspotManager {

  public final Context appContext;
  public final Function1 passwordFor;
  /**
   * Receives one line about the network's security, channel and band, then one about the chosen
   * interface; the constructor does not check it for null, yet start invokes it unconditionally.
   */
  public final Function1<? super String, Unit> onDiagnostic;

  /**
   * Volatile so that a close on another thread is seen by the polling loop in start, which checks
   * it before every interface scan.
   */
  public volatile boolean closed;

  public static final List<String> EXCLUDED =
      CollectionsKt.listOf(
          new String[] {"ap", "softap", "swlan", "p2p", "rmnet", "dummy", "sit", "tun", "rndis", "usb", "lo"});

  public ExternalWifiManager(
      Context context, Function1 passwordFor, Function1<? super String, Unit> onDiagnostic) {
    Objects.requireNonNull(context);
    Objects.requireNonNull(passwordFor);
    this.passwordFor = passwordFor;
    this.onDiagnostic = onDiagnostic;
    appContext = context.getApplicationContext();
  }

  @Override
  public Integer associatedClients() {
    return null;
  }

  @Override
  public void close() {
    // Releases nothing else; a start waiting in its polling loop sees the flag on its next
    // iteration and throws IllegalStateException.
    closed = true;
  }

  @Override
  public void onCarPlayConfirmed() {}

  @Override
  public WirelessHotspotInfo start(long timeoutMillis) throws IOException {
    Object wifiEnabled;
    // start blocks, sleeping between scans until the timeout, so it is refused on the main
    // looper's thread.
    if (Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
      throw new IllegalStateException(
          "ExternalWifiManager.start must not run on the main thread");
    }
    if (timeoutMillis <= 0) {
      throw new IllegalArgumentException("timeoutMillis must be positive");
    }
    Context context = this.appContext;
    Objects.requireNonNull(context);
    WifiManager wifiManager = (WifiManager) Api19Kt.systemService(context, WifiManager.class);
    if (wifiManager == null) {
      throw new IllegalStateException("WifiManager is unavailable");
    }
    Context context2 = this.appContext;
    Objects.requireNonNull(context2);
    // Only an explicit TRUE stops here; null, meaning the probe could not tell, lets start
    // continue.
    if (Objects.equals(SystemHotspotProbe.isOnOrStarting(context2), Boolean.TRUE)) {
      throw new ExternalWifiException(
          ExternalWifiException.Reason.HOTSPOT_ON,
          "External Wi-Fi needs the hotspot off: switch off the head unit's hotspot (it cannot be a Wi-Fi client at the same time), then connect again");
    }
    try {
      wifiEnabled = Boolean.valueOf(wifiManager.isWifiEnabled());
    } catch (Throwable th) {
      wifiEnabled = null;
    }
    // A failed query counts as unknown, not as disabled.
    Object enabledOrNull = wifiEnabled;
    if (Objects.equals(enabledOrNull, Boolean.FALSE)) {
      throw new ExternalWifiException(
          ExternalWifiException.Reason.WIFI_OFF,
          "Turn on Wi-Fi and join the network you want to use, then connect again");
    }
    Context context3 = this.appContext;
    Objects.requireNonNull(context3);
    PairSetup currentNetwork = WifiCompat.current(context3);
    if (currentNetwork == null) {
      throw new ExternalWifiException(
          ExternalWifiException.Reason.NOT_CONNECTED,
          "无法读取已连接的 Wi-Fi 信息。请先连接 Wi-Fi，并开启系统定位、授予 DashLink 精确位置权限后重试。若系统隐藏网络信息，请改用 Wi-Fi Direct 或系统热点。");
    }
    // A null security type is reported as ENTERPRISE, so anything WifiCompat cannot map to an
    // Iap2WirelessSecurity value counts as unsupported.
    Iap2WirelessSecurity sessionKey = (Iap2WirelessSecurity) currentNetwork.sessionKey;
    if (sessionKey == null) {
      throw new ExternalWifiException(
          ExternalWifiException.Reason.ENTERPRISE,
          "当前 Wi-Fi 使用企业认证或不受支持的安全类型，无法通过 CarPlay 自动加入。请使用普通 WPA2/WPA3 网络。");
    }
    String stationPassword =
        (String) this.passwordFor.invoke((String) currentNetwork.identity);
    // This null check runs before the security type is looked at, so even an open network needs a
    // non-null, possibly empty, password from passwordFor.
    if (stationPassword == null) {
      throw new ExternalWifiException(
          ExternalWifiException.Reason.PASSWORD_NEEDED,
          "Enter the Wi-Fi password for this network in RoadMate so the iPhone can join it");
    }
    if (sessionKey != Iap2WirelessSecurity.NONE) {
      int length = stationPassword.length();
      // Secured networks need 8 to 63 characters: length 7 or 64 throws, while 8 and 63 pass; an
      // open (NONE) network skips the range check.
      if (8 > length || length >= 64) {
        throw new ExternalWifiException(
            ExternalWifiException.Reason.PASSWORD_NEEDED,
            "The saved Wi-Fi password is not 8\u201363 characters; enter it again in RoadMate");
      }
    }
    Integer num = (Integer) currentNetwork.srp;
    // srp is used as the frequency in MHz; a null frequency, or one the helper cannot convert,
    // leaves no channel and throws CHANNEL_UNKNOWN.
    Integer channelBoxed = num != null ? ObjectsCompat.wifiFrequencyMhzToChannel(num.intValue()) : null;
    if (channelBoxed == null) {
      throw new ExternalWifiException(
          ExternalWifiException.Reason.CHANNEL_UNKNOWN,
          "Could not read the Wi-Fi channel of the connected network; reconnect to Wi-Fi and try again");
    }
    int channel = channelBoxed;
    int frequency = ((Integer) currentNetwork.srp).intValue();
    String band;
    // Ranges are half-open in MHz: 2437 gives 2.4 GHz, 5180 gives 5 GHz and 6000 gives 6 GHz,
    // while 5900 or 2485 falls through to Auto.
    if (5160 <= frequency && frequency < 5896) {
      band = "5 GHz";
    } else if (2412 <= frequency && frequency < 2485) {
      band = "2.4 GHz";
    } else if (5955 <= frequency && frequency < 7116) {
      band = "6 GHz";
    } else {
      band = "Auto";
    }
    Function1<? super String, Unit> diagnostic = this.onDiagnostic;
    boolean hasFrequency = ((Integer) currentNetwork.srp) != null;
    boolean hasBssid = ((String) currentNetwork.pairings) != null;
    diagnostic.invoke(
        "external Wi-Fi station security="
            + sessionKey
            + " channel="
            + channel
            + " band="
            + band
            + " frequencyKnown="
            + hasFrequency
            + " bssidKnown="
            + hasBssid);
    long deadline = SystemClock.elapsedRealtime() + timeoutMillis;
    while (!this.closed) {
      // Scanning comes before the deadline test, so at least one scan runs and an interface found
      // on the last pass is still returned; with timeoutMillis 1000, about six scans happen.
      ExternalWifiManager.ClientInterface network = linkLocalClientInterface();
      if (network != null) {
        Function1<? super String, Unit> interfaceDiagnostic = this.onDiagnostic;
        StringBuilder sb = new StringBuilder("external Wi-Fi iface=");
        String name = network.name;
        sb.append(name);
        sb.append(" family=");
        sb.append("IPv6");
        sb.append(" linkLocal=");
        sb.append(true);
        interfaceDiagnostic.invoke(sb.toString());
        String interfaceName = name;
        return new WirelessHotspotInfo(
            (String) currentNetwork.identity,
            stationPassword,
            sessionKey,
            channel,
            (Integer) currentNetwork.srp,
            (String) currentNetwork.pairings,
            interfaceName,
            network.hostAddress,
            band,
            WirelessHotspotBackend.EXTERNAL_WIFI);
      }
      if (SystemClock.elapsedRealtime() >= deadline) {
        throw new IOException(
            "Timed out after "
                + timeoutMillis
                + "ms waiting for the Wi-Fi interface's IPv6 link-local address");
      }
      SystemClock.sleep(200L);
    }
    throw new IllegalStateException("ExternalWifiManager is closed");
  }

  /** Picks the candidate interface with the highest score, or null if there is none. */
  private ExternalWifiManager.ClientInterface linkLocalClientInterface() {
    // A SocketException or a null enumeration yields null, which start treats like finding no
    // interface yet, retrying after its sleep.
    Enumeration<NetworkInterface> networkInterfaces;
    try {
      networkInterfaces = NetworkInterface.getNetworkInterfaces();
    } catch (SocketException e) {
      return null;
    }
    if (networkInterfaces == null) {
      return null;
    }
    ArrayList list = Collections.list(networkInterfaces);
    Objects.requireNonNull(list);
    // The first callable decides whether an interface is usable; the second maps a usable one to a
    // Pair of ClientInterface and numeric score, or to null to drop it.
    VideoDecoderExternalSyntheticLambda2 usable = new VideoDecoderExternalSyntheticLambda2(this, 18);
    VideoDecoderExternalSyntheticLambda2 ranked = new VideoDecoderExternalSyntheticLambda2(this, 19);
    List<Pair> candidates = new ArrayList<>();
    for (Object networkInterface : list) {
      if (Boolean.TRUE.equals(usable.invoke(networkInterface))) {
        Object candidate = ranked.invoke(networkInterface);
        if (candidate != null) {
          candidates.add((Pair) candidate);
        }
      }
    }
    java.util.Iterator<Pair> iterator = candidates.iterator();
    if (!iterator.hasNext()) {
      return null;
    }
    Pair best = (Pair) iterator.next();
    int bestScore = ((Number) best.getSecond()).intValue();
    while (iterator.hasNext()) {
      Pair candidate = (Pair) iterator.next();
      int score = ((Number) candidate.getSecond()).intValue();
      // Strict comparison keeps the earlier candidate on ties: scores 3, 5, 5 in enumeration order
      // select the first 5.
      if (bestScore < score) {
        bestScore = score;
        best = candidate;
      }
    }
    return (ExternalWifiManager.ClientInterface) best.getFirst();
  }

  /** A client network interface and its link-local IPv6 host address. */
  public static final class ClientInterface {

      public final String name;
      public final Inet6Address hostAddress;

    public ClientInterface(String name, Inet6Address hostAddress) {
      this.name = name;
      this.hostAddress = hostAddress;
    }
  }
}
