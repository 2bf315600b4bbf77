/*
 * Decides whether an existing Wi-Fi Direct group can be reused as this app's own by checking it
 * against saved preferences, and remembers an accepted group per owner object. confirmRetained,
 * canCleanUp and removeForRenewal later compare a freshly observed group with that remembered one
 * using the same owner, credential, network-id and interface rules. Checks reject by throwing
 * RecoveryNeeded, an IOException whose message carries a fixed prefix and an action hint; the
 * remaining helpers convert other failures into that form or pick out a displayable cause.
 */
package com.evvelin.xcertplay.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 校验并保留由 CarUp 创建的 Wi-Fi Direct 组。
 */
public final class RetainedP2pGroup {

    /**
     * The latch makes await block until removeGroup answers, and it also makes the reason written
     * in the callback visible to the waiting thread.
     */
    static final class RemovalResult implements WifiP2pManager.ActionListener {
        private int reason;
        private final CountDownLatch finished = new CountDownLatch(1);

        @Override // android.net.wifi.p2p.WifiP2pManager.ActionListener
        public void onSuccess() {
            this.reason = -1;
            this.finished.countDown();
        }

        @Override // android.net.wifi.p2p.WifiP2pManager.ActionListener
        public void onFailure(int i) {
            this.reason = i;
            this.finished.countDown();
        }

        /**
         * Timeout, code 2 (WifiP2pManager.BUSY) and any other code each throw their own
         * RecoveryNeeded; only the success marker -1 returns normally.
         */
        void await(long timeoutMs) throws RecoveryNeeded, InterruptedException {
            if (!this.finished.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw new RecoveryNeeded("车机没有确认 Wi-Fi Direct 组是否已释放");
            } else if (this.reason == 2) {
                throw new RecoveryNeeded("车机 Wi-Fi Direct 正忙，已暂停自动重试");
            } else if (this.reason != -1) {
                throw new RecoveryNeeded("车机拒绝释放 Wi-Fi Direct 组，错误码 " + this.reason);
            }
        }
    }

    public static final class RecoveryNeeded extends IOException {
        public RecoveryNeeded(String message) {
            // Uses the default hint; the final message is "[WIFI_P2P_RECOVERY] " + message + "。" +
            // hint.
            this(message, "请在车机系统中确认无线直连状态，或开启系统热点并在 CarUp 选择手动热点，然后重新连接。");
        }

        private RecoveryNeeded(String message, String action) {
            super("[WIFI_P2P_RECOVERY] " + message + "。" + action);
        }
    }

    /**
     * Keyed weakly by owner, so an entry disappears once the owner is otherwise unreachable; the
     * synchronized wrapper serialises each get and put.
     */
    private static final Map<Object, WifiP2pGroup> retained =
            Collections.synchronizedMap(new WeakHashMap<Object, WifiP2pGroup>());

    private RetainedP2pGroup() {
    }

    public static String selection(boolean automatic, Object configured, Object quickSwitch) {
        // Automatic takes precedence; otherwise a null quickSwitch means settings, e.g. (false, X,
        // null) gives "wireless link selection source=settings configured=X".
        String mode = automatic ? "automatic" : quickSwitch == null ? "settings" : "quick switch";
        return "wireless link selection source=" + mode + " configured=" + configured;
    }

    public static <T> void preferRunningHotspot(List<T> ranking, T running, T configured) {
        // Moves running to the front only when nothing is configured and it is present but not
        // first (index -1 or 0 leaves the list alone); e.g. [A, B, C] with running C becomes [C,
        // A, B].
        if (configured == null && ranking.indexOf(running) > 0) {
            ranking.remove(running);
            ranking.add(0, running);
        }
    }

    static void requireCredentials(String passphrase) throws RecoveryNeeded {
        // Length must be 8 to 63 and every char printable ASCII (space to tilde); control chars
        // are rejected first, so the trim test only catches passphrases made wholly of spaces,
        // such as eight spaces.
        if (passphrase == null
                || passphrase.length() < 8
                || passphrase.length() > 63) {
            throw new RecoveryNeeded("车机没有提供可用的 Wi-Fi Direct 密码");
        }
        for (int i = 0; i < passphrase.length(); i++) {
            char c = passphrase.charAt(i);
            if (c < ' ' || c > '~') {
                throw new RecoveryNeeded("车机返回的 Wi-Fi Direct 密码格式无效");
            }
        }
        if (passphrase.trim().length() == 0) {
            throw new RecoveryNeeded("车机返回的 Wi-Fi Direct 密码为空");
        }
    }

    static void requireOwner(boolean groupOwner, String networkName, String ownedSsid)
            throws RecoveryNeeded {
        // A null ownedSsid always fails since equals(null) is false; callers run this before
        // requireRecord, which relies on networkName being non-null.
        boolean ownedByCarUp = groupOwner
                && networkName != null
                && !networkName.trim().isEmpty()
                && networkName.equals(ownedSsid);
        if (!ownedByCarUp) {
            throw new RecoveryNeeded("已有 Wi-Fi Direct 连接，CarUp 无法确认它属于本应用");
        }
    }

    static int networkId(WifiP2pGroup group) {
        try {
            // Read by reflection; any failure, including a null group or a null result, yields -1.
            java.lang.reflect.Method idMethod = WifiP2pGroup.class.getMethod("getNetworkId");
            return (Integer) idMethod.invoke(group);
        } catch (Exception ignored) {
            return -1;
        }
    }

    static void requireRecord(String networkName, String passphrase, String ownedSsid,
                              String ownedPassphrase, int ownedNetworkId, int networkId)
            throws RecoveryNeeded {
        requireCredentials(passphrase);
        if (!networkName.equals(ownedSsid)
                || !passphrase.equals(ownedPassphrase)) {
            throw new RecoveryNeeded("现有 Wi-Fi Direct 连接与 CarUp 保存的名称和密码不匹配");
        }
        // A negative stored id means no recorded id and skips the check; stored 5 against observed
        // 7, or against -1 from a failed lookup, throws.
        if (ownedNetworkId >= 0 && ownedNetworkId != networkId) {
            throw new RecoveryNeeded("车机返回的 Wi-Fi Direct 组编号与 CarUp 的记录不匹配");
        }
    }

    public static boolean renewalNeeded(Object owner, WifiP2pGroup retainedGroup,
                                        SharedPreferences historicRecords, Context context, byte[] requestedSsidOctets)
            throws RecoveryNeeded {
        String retainedSsid = retainedGroup.getNetworkName();
        // Owner SSID comes from the caller's preferences; name, passphrase, id and renewal flag
        // come from the private free_auto_car_wifi file.
        String loggedOwnerSsid = historicRecords.getString("owned_ssid", null);
        SharedPreferences connectionRecords =
                context.getSharedPreferences("free_auto_car_wifi", Context.MODE_PRIVATE);
        String storedSsid = connectionRecords.getString("ssid", null);
        String storedPassphrase = connectionRecords.getString("passphrase", null);
        int storedNetworkId = connectionRecords.getInt("net_id", -1);
        int raisedNetworkId = networkId(retainedGroup);
        boolean historicNameMatches = retainedSsid != null && retainedSsid.equals(storedSsid);
        /*
         * 仅在车机名包含反斜杠，且请求字节正是已保存的 UTF-8 名称时回退。
         */
        if (!historicNameMatches && retainedSsid != null && retainedSsid.indexOf('\\') >= 0
                && storedSsid != null && requestedSsidOctets != null
                && requestedSsidOctets.length > 0 && requestedSsidOctets.length <= 32) {
            // 32 is the SSID octet limit, so longer or empty byte arrays never reach this
            // comparison.
            historicNameMatches = Arrays.equals(
                    requestedSsidOctets, storedSsid.getBytes(Charset.forName("UTF-8")));
        }
        // Logs only booleans about the match, never the names or passphrase.
        Log.i("CarUp-Wireless", "Retained identity owner="
                + retainedGroup.isGroupOwner() + " ownerRecord=" + (loggedOwnerSsid != null)
                + " historicNameMatch=" + historicNameMatches + " historicPassMatch="
                + (storedPassphrase != null && storedPassphrase.equals(retainedGroup.getPassphrase())));
        // An owned group with no record in either file gets its own action text instead of the
        // default hint.
        if (retainedGroup.isGroupOwner() && loggedOwnerSsid == null
                && storedSsid == null && storedPassphrase == null) {
            throw new RecoveryNeeded("请关开车机 Wi-Fi，再点重试", "CarUp 缺少当前直连组的"
                    + "连接记录。请先结束其他无线投屏，然后关闭并重新开启车机 Wi-Fi，"
                    + "返回 CarUp 重试。");
        }
        // Without an owner record, a historic name match lets the group's own name count as owned,
        // leaving only the owner-flag and non-blank checks; with neither, ownedSsid is null and
        // this throws.
        requireOwner(retainedGroup.isGroupOwner(), retainedSsid,
                loggedOwnerSsid == null && historicNameMatches ? retainedSsid : loggedOwnerSsid);
        // Expected name is the retained name itself after a name or byte match, otherwise the
        // stored SSID.
        requireRecord(retainedSsid, retainedGroup.getPassphrase(),
                historicNameMatches ? retainedSsid : storedSsid,
                storedPassphrase, storedNetworkId, raisedNetworkId);
        if (retainedGroup.getInterface() == null || retainedGroup.getInterface().trim().isEmpty()) {
            throw new RecoveryNeeded("车机没有提供 Wi-Fi Direct 网络接口");
        }
        // A pending renewal request returns true without remembering the group; otherwise the
        // group is stored under owner for later confirm calls and false is returned.
        boolean ownedRenewal = connectionRecords.getBoolean("renew_requested", false);
        if (!ownedRenewal) {
            retained.put(owner, retainedGroup);
        }
        return ownedRenewal;
    }

    /** 再次核对观察到的组与保留的组是否一致。 */
    static void confirm(WifiP2pGroup observed, WifiP2pGroup retainedGroup) throws RecoveryNeeded {
        if (observed == null || retainedGroup == null) {
            throw new RecoveryNeeded("车机未返回已确认的 Wi-Fi Direct 组");
        }
        String networkName = observed.getNetworkName();
        // Observed is checked against the retained group's own name, passphrase and reflected id,
        // so a retained id of -1 disables the id check.
        requireOwner(observed.isGroupOwner(), networkName, retainedGroup.getNetworkName());
        requireRecord(networkName, observed.getPassphrase(), retainedGroup.getNetworkName(),
                retainedGroup.getPassphrase(), networkId(retainedGroup), networkId(observed));
        if (observed.getInterface() == null
                || !observed.getInterface().equals(retainedGroup.getInterface())) {
            throw new RecoveryNeeded("确认 Wi-Fi Direct 连接期间网络接口发生变化");
        }
    }

    public static void confirmRetained(Object owner, WifiP2pGroup group) throws RecoveryNeeded {
        // With no entry for owner, get returns null and confirm throws.
        confirm(group, retained.get(owner));
    }

    /**
     * 没有保留的组，或观察到的组与保留的组一致时，才允许清理。
     */
    public static boolean canCleanUp(Object owner, WifiP2pGroup observed) {
        WifiP2pGroup group = retained.get(owner);
        // No remembered group means nothing to protect; otherwise a mismatch returns false instead
        // of throwing.
        if (group == null) {
            return true;
        }
        try {
            confirm(observed, group);
            return true;
        } catch (RecoveryNeeded exception) {
            return false;
        }
    }

    /** 建组因系统忙（reason 2）被拒时，转为需要手动恢复的错误。 */
    public static Exception afterCreateRejection(Exception cause, int reason) {
        // Any other reason passes the original exception through; reason 2 keeps it as the cause
        // of the new error.
        if (reason != 2) {
            return cause;
        }
        RecoveryNeeded recovery = new RecoveryNeeded(
                "车机两次拒绝创建 Wi-Fi Direct 组（系统忙），已暂停自动重试");
        recovery.initCause(cause);
        return recovery;
    }

    /** 沿 cause 链找出第一个带可显示原因的异常。 */
    public static Exception actionableCause(Exception cause) {
        // The walk stops at the first link that isn't an Exception, such as an Error or the null
        // end of the chain.
        for (Throwable current = cause; current instanceof Exception; current = current.getCause()) {
            if (HotspotIpv4.visibleReason(current.getMessage(), null) != null) {
                return (Exception) current;
            }
        }
        return null;
    }

    /** 非 IOException 原样返回；否则优先返回可显示的原因，再包装为 RecoveryNeeded。 */
    public static Exception fromReuse(Exception cause) {
        if (!(cause instanceof IOException)) {
            return cause;
        }

        // An actionable exception found in the chain is returned as is; only otherwise is a new
        // wrapper created.
        Exception actionable = actionableCause(cause);
        if (actionable != null) {
            return actionable;
        }
        RecoveryNeeded recovery = new RecoveryNeeded(
                "现有 Wi-Fi Direct 组的信道或接口未就绪");
        recovery.initCause(cause);
        return recovery;
    }

    /**
     * 确认当前组与保留的组一致后将其移除，最多等待 2 秒回执。
     */
    public static void removeForRenewal(WifiP2pManager manager, WifiP2pManager.Channel channel,
                                        WifiP2pGroup retainedGroup, WifiP2pGroup group)
            throws IOException, InterruptedException {
        // A null group means nothing to remove, so it returns without confirming.
        if (group == null) {
            return;
        }
        // Confirming first makes a group that no longer matches the retained one throw before
        // removeGroup is ever called.
        confirm(group, retainedGroup);
        RemovalResult result = new RemovalResult();
        manager.removeGroup(channel, result);
        // Blocks up to 2000 ms; an InterruptedException from the wait propagates to the caller.
        result.await(2000L);
    }
}
