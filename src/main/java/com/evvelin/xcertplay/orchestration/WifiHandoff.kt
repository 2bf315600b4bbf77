/*
 * Groups the Wi-Fi handoff data types: a stage enum, a runtime evidence record whose defaults
 * describe an idle step with channel -1, a post-join evidence record with a one-line summary, and
 * a three-way join verdict; all fields are immutable vals.
 */
package com.evvelin.xcertplay.orchestration

// ============================================================================
// Wi-Fi 接力模型：阶段、引导证据、加入证据与加入判定。
// ============================================================================
class WifiHandoff {
    /**
     * The declared order IDLE, REQUESTED_5702, SENT_5703, JOINED fixes each stage's ordinal.
     */
    enum class Step { IDLE, REQUESTED_5702, SENT_5703, JOINED }

    // ========================================================================
    // Wi-Fi 引导运行时证据。只携带形态/长度字段和凭据指纹。
    // ========================================================================
    data class Evidence(
        val step: Step = Step.IDLE,
        val securityLabel: String = "",
        val bandLabel: String? = "",
        val channel: Int = -1,
        val ssidLength: Int = 0,
        val passphraseLength: Int = 0,
        val fingerprint: String? = "",
        val channelUnknown: Boolean = false,
        val credentialsVerified: Boolean = true,
    )

    // ========================================================================
    // Wi-Fi 加入后的证据。缺失的客户端计数保持 null，摘要中显示为 unknown。
    // ========================================================================
    data class JoinEvidence(
        val associatedClients: Int?,
        val arpClients: Int?,
        val bonjourResolved: Boolean,
        val airplayConnections: Int,
    ) {
        fun summary(): String {
            // Null counts print as unknown rather than 0, which keeps absent data distinct from
            // zero clients; e.g. (null, 2, true, 1) yields apClients=unknown arpClients=2
            // bonjourResolved=true airplayConnections=1.
            val apColumn = associatedClients?.toString() ?: "unknown"
            val arpColumn = arpClients?.toString() ?: "unknown"
            return "apClients=$apColumn arpClients=$arpColumn bonjourResolved=$bonjourResolved " +
                    "airplayConnections=$airplayConnections"
        }
    }

    enum class JoinVerdict {
        JOINED,
        NOT_JOINED,
        UNKNOWN,
    }
}
