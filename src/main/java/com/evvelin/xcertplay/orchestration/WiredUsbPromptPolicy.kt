/*
 * Gates repeat authorization prompts for wired USB devices, keyed by a prefix plus the hex vendor
 * and product IDs. mayReask reads WifiCredentialQr focus state and records keys in a process-wide
 * synchronized set, so each key passes at most once.
 */
package com.evvelin.xcertplay.orchestration

import java.util.Collections
import java.util.HashSet

// ============================================================================
// 有线 USB 提示策略：按设备去重重授权提问。
// ============================================================================
object WiredUsbPromptPolicy {
    // 每设备只重授权提问一次。
    @JvmField
    val reasked: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
    /** 设备键：前缀加四位十六进制的 vendorId 与 productId。 */
    fun deviceKey(prefix: String, vendorId: Int, productId: Int): String =
        "$prefix:${"%04x".format(vendorId)}:${"%04x".format(productId)}"

    /** 有线重授权提问：每设备一次，仅当提示已发出至少 4 秒，
     *  且存在焦点持有方、其 [WifiCredentialQr.focusedSinceNanos] 非 0 且不晚于 [promptAtNanos] 时才返回 true。
     */
    fun mayReask(deviceKey: String, promptAtNanos: Long, nowNanos: Long): Boolean {
        val persisted =
            WifiCredentialQr.owner != 0 &&
                    WifiCredentialQr.focusedSinceNanos.let { it != 0L && it <= promptAtNanos }
        // The set add runs last in the && chain, so a key is consumed only after the timing and
        // focus checks pass; e.g. a prompt at 1s with now at 5.5s clears the 4s minimum.
        return promptAtNanos != 0L && nowNanos - promptAtNanos >= REASK_MIN_VISIBLE_NANOS &&
                persisted && reasked.add(deviceKey)
    }

    /** 静候窗口：提示已发出且尚未超过宽限期。
     */
    fun promptOutstanding(promptAtNanos: Long, nowNanos: Long): Boolean =
        promptAtNanos != 0L && nowNanos - promptAtNanos < REASK_GRACE_NANOS

    // 提示须至少持续 4 秒方值得重授权提问。
    private const val REASK_MIN_VISIBLE_NANOS = 4_000_000_000L

    // 提示后 120 秒内视为仍在等待结果。
    private const val REASK_GRACE_NANOS = 120_000_000_000L
}
