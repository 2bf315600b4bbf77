/*
 * Masks credentials, names, identifiers, network addresses and locations in diagnostic log lines
 * and reports, using regexes compiled through a shared RedactorHealth. maskFields runs one line
 * through a fixed, ordered chain of replacements. redact and scrubReport handle multi-line input:
 * they mask cross-line blocks on the whole text first, then pass each line through maskFields.
 * Both check reportDegradedReason, which runs selfTestSamples through maskFields. When that
 * reports a degraded state, or when masking throws, they fall back to masking every line whole.
 * reportHealthLine merges that reason with LogcatRedaction's into one status line.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.compat.RedactorHealth
import com.evvelin.xcertplay.compat.SafeRegex
import com.evvelin.xcertplay.diagnostics.LogcatRedaction
import java.util.regex.Pattern

/**
 * Masks credentials, names, identifiers, addresses and locations in diagnostic log lines and reports.
 */
internal object DiagnosticRedactor {

    /**
     * Must stay the first property: object properties initialize in declaration order, and every
     * pattern below, including those built by keyValue, calls health.compile during
     * initialization.
     */
    private val health = RedactorHealth("DiagnosticRedactor")

    /** 密钥类键名：私钥、secret、seed、token、证书、配对记录、ltpk/ltsk。 */
    private const val CREDENTIAL_KEY_ALT =
        "[\\w-]*?private[\\s_-]?key|[\\w-]*?secret|[\\w-]*?seed|[\\w-]*?token|" +
                "[\\w-]*?certificate|[\\w-]*?pair(?:ing)?[\\s_-]?record|ltpk|ltsk"

    /** 密钥类 `name=value`，值整体遮蔽。 */
    private val SECRET_KEY_VALUE = keyValue(CREDENTIAL_KEY_ALT)

    /** 网络凭据键值类：Wi-Fi SSID/passphrase 等。 */
    private val CREDENTIAL_KEY_VALUE = keyValue("ssid|pass(?:word|phrase)?|passwd|psk|pre[\\s_-]?shared[\\s_-]?key")

    /** 名称类键值：设备/用户名称遮蔽，纯数字、通用设备名与占位值保留。 */
    private val NAME_KEY_VALUE = keyValue(
        "x-apple-(?:client|device)-name|device info name|device ?name|" +
                "(?:display|remote|device|phone|peer|host|bt|bluetooth|friendly|owner|user|account)?[_-]?name"
    )

    /** plist 块值使用的全部键名：密钥、凭据与名称。 */
    private val BLOCK_MASKING_KEY_ALT = CREDENTIAL_KEY_ALT +
            "|ssid|pass(?:word|phrase)?|passwd|psk|pre[\\s_-]?shared[\\s_-]?key|" +
            "x-apple-(?:client|device)-name|device info name|device ?name|" +
            "(?:display|remote|device|phone|peer|host|bt|bluetooth|friendly|owner|user|account)?[_-]?name"

    /** plist:`<key>k</key><string|data|integer>v</...>` 块值，整体遮蔽。 */
    private val PLIST_VALUE = health.compile(
        """(?is)(<key>\s*(?:$BLOCK_MASKING_KEY_ALT)\s*</key>\s*<(string|data|integer)>)(.*?)(</\2>)"""
    )

    /** 兜底：对任意 `<data>…</data>` 整体遮蔽。 */
    private val PLIST_DATA = health.compile("""(?is)(<data>)(.+?)(</data>)""")

    /** PEM `-----BEGIN …-----` 块的 body，整体遮蔽。 */
    private val PEM_BLOCK = health.compile("""(?s)(-----BEGIN [A-Z0-9 ]+-----)(.*?)(-----END [A-Z0-9 ]+-----)""")

    /** A line mentioning a Wi-Fi credential keyword gets all its quoted values masked. */
    private val CREDENTIAL_WORD = health.compile("""(?i)\b(?:ssid|pass(?:word|phrase)?|passwd|psk)\b""")
    /**
     * Matches a double-quoted string with backslash escapes, a single-quoted string, or a
     * curly-quoted string, but only when it is not glued to a word character; e.g. the
     * 'FaQuotedNet' in a self-test sample matches.
     */
    private val QUOTED_VALUE = health.compile("""(?<![A-Za-z0-9_])("(?:\\.|[^"\\])*"|'[^']*'|“[^”]*”)(?![A-Za-z0-9_])""")

    /** 自由文本 payload（`body=… / payload: …`）的值遮蔽；纯字节数（如 `8 bytes`）保留。 */
    private val PAYLOAD_VALUE = health.compile(
        "(?i)\\b(body|payload)(\\s*[=:]\\s*)(" +
                "\"(?:\\\\.|[^\"\\\\])*\"|'[^']*'|\\{[^\\}]*\\}|(?!\\d+(?:\\s*bytes)?\\b)\\S+)"
    )

    /** Mask the value of any `*hex` key (bodyHex, …). */
    private val SECRETISH_HEX_KEY_VALUE = health.compile(
        "(?i)(?<![A-Za-z0-9_-])([\\w-]*hex)(\\s*[=:]\\s*)([0-9a-f]+)(?![0-9a-z])"
    )

    /** Headers are unsafe by default: keep only a tiny non-secret allowlist. */
    private val HEADER_MAP = health.compile("""(?i)\b(headers\s*[=:]\s*\{)([^\}]*)(\})""")
    /**
     * Compared against header names after they are trimmed, stripped of quotes and lowercased, so
     * "CSeq" and "\"Content-Type\"" both count as allowed.
     */
    private val SAFE_HEADERS = setOf("cseq", "content-length", "content-type", "user-agent")

    /** 电话上下文：PHONE 标记下遮蔽引号内容；PHONE/通话上下文中遮蔽号码串。 */
    private val PHONE_MARKER = health.compile("""\bPHONE\b""")
    /**
     * Unanchored and case-insensitive, so "onCallState" and "CallStateUpdate" match through
     * "call".
     */
    private val CALL_MARKER = health.compile("""(?i)call|phone[_ -]?num|dial""")

    /** URL 内凭据 `user:pass@host`。 */
    private val URL_USER_INFO = health.compile("""(?i)(https?://)([^/@\s]+):([^/@\s]+)@""")

    /** 邮箱地址。 */
    private val EMAIL = health.compile("""(?i)(?<![A-Za-z0-9.+-])[\w.+-]+@[\w-]+(?:\.[\w-]+)*\.[a-z]{2,}\b""")

    /** MAC 地址。 */
    private val MAC = health.compile("""(?i)(?<![0-9a-f])(?:[0-9a-f]{2}[:-]){5}[0-9a-f]{2}(?![0-9a-f])""")

    /** 字节数组 `[74 23 44 …]` / `[74, 23, 44, …]`，至少六个字节。 */
    private val BYTE_DUMP = health.compile("""(?i)\[(?:[0-9a-f]{2}[ ,]+){5,}[0-9a-f]{2}\]""")

    /** 无分隔符 hex（≥ 16 字节）。 */
    private val LONG_HEX = health.compile("""(?i)(?<![0-9a-f])(?:[0-9a-f]{2}){16,}(?![0-9a-f])""")

    /** 空格/冒号分隔的 hex 字节 dump（≥ 16 字节）。 */
    private val SPACED_HEX = health.compile("""(?i)(?<![0-9a-z])[0-9a-f]{2}(?:[ :][0-9a-f]{2}){15,}(?![0-9a-z])""")

    /** 大块 base64（≥ 40 字符）。 */
    private val BASE64_RUN = health.compile("""(?<![A-Za-z0-9+/=])[A-Za-z0-9+/]{40,}={0,2}(?![A-Za-z0-9+/=])""")

    /** 标识符：≥ 24 位连续 hex，或 UUID 形式。 */
    private val IDENTIFIER = health.compile("""(?i)\b[0-9a-f]{24,}\b|\b[0-9a-f]{8}-[0-9a-f-]{27,}\b""")

    /** IPv4 地址；前接字母、数字或点的数字串（如版本串）不匹配。 */
    private val IPV4 = health.compile("""(?<![0-9A-Za-z.])(?:[0-9]{1,3}\.){3}[0-9]{1,3}(?![0-9])""")

    /** IPv6（压缩形式可带 zone-id，或完整八段）。 */
    private val IPV6 = health.compile("""(?i)(?:[0-9a-f]{1,4}:)*[0-9a-f]{0,4}::[0-9a-f:]*(?:%[a-z0-9_.-]+)?|(?:[0-9a-f]{1,4}:){7}[0-9a-f]{1,4}""")

    /** NMEA 整句：`$GPRMC,...` 携带定位。`\*` 后是可选校验和。 */
    private val NMEA = health.compile("""\$(?:GP|GN|GL|GA|BD)[A-Z]{3},[^\s*]*(?:\*[0-9A-Fa-f]{2})?""")

    /** 坐标键值 `lat=… / longitude=… / altitude=…`。 */
    private val COORDINATE_VALUE = health.compile("""(?i)\b(lat(?:itude)?|lon(?:gitude)?|lng|alt(?:itude)?)(\s*[=:]\s*)-?\d+(?:\.\d+)?""")

    /** 并列坐标 `31.2304,121.4737`。须含至少四位小数，避免误伤版本串。 */
    private val COORDINATE_PAIR = health.compile("""(?<![0-9.])-?\d{1,3}\.\d{4,}\s*,\s*-?\d{1,3}\.\d{4,}(?![0-9])""")

    /** 引号包裹且含 `iphone` 的名称。 */
    private val QUOTED_IPHONE = health.compile("""(?i)(['"“])[^'"”]*iphone[^'"”]*(['"”])""")

    /** 电话号码串，仅在 PHONE 标记/通话上下文中遮蔽。 */
    private val PHONE_NUMBER_RUN = health.compile("""(?<!\d)(\+?\d[\d\s-]{6,}\d)(?!\d)""")

    /** 自测样例（`文本|遮蔽后不得出现的内容`）。 */
    val selfTestSamples: List<String> = listOf(
        "wifi ssid=Fa Selftest Net, ok|Selftest Net",
        "hotspot password: hunter2selftest|hunter2selftest",
        "Wi-Fi configuration: 'FaQuotedNet' (passphrase set)|FaQuotedNet",
        "pairing HostPrivateKey=0a269a2e0762e90b|0a269a2e0762e90b",
        "{\"deviceSecret\":\"faSecretValue\"}|faSecretValue",
        "bonded displayName=Jane Selftest's Phone|Jane Selftest",
        "bt 74:23:44:a1:b2:c3 connected|74:23:44:a1:b2:c3",
        "bluetoothMAC: bytes=6 [74 23 44 a1 b2 c3]|74 23 44 a1",
        "TRACE bodyHex=0a0b0c0d0e0f1011 len=8|0a0b0c0d0e0f1011",
        "iAP2 CallStateUpdate remoteID=+86 138 0013 8000 status=ringing|0013 8000",
        "onCallState state=1 number=13800138000|13800138000",
        "PHONE SpringBoard[42] <Notice>: alert \"Dinner with Ann\"|Dinner with Ann",
        "gps lat=31.230416 lon=121.473701|31.230416",
        "joined from 192.168.43.17|192.168.43.17",
        "mail jane.selftest@example.com|jane.selftest@example.com",
    )

    /** 通用设备名（iPhone / iPad / Your iPhone / 型号标识如 iPhone14,2）不算敏感名称。 */
    internal fun isGenericDeviceLabel(value: String): Boolean {
        // Trims first; the literal comparisons are case-sensitive, while the model pattern is not,
        // so "iPhone14,2" and "ipad13.1" count as generic but "iPhone 15" does not.
        val label = value.trim()
        return label == "iPhone" || label == "iPad" ||
            label == "Your iPhone" || Pattern.compile("""(?i)^i(?:phone|pad)\d{1,2}[,.]\d{1,2}$""").matcher(label).matches()
    }

    /** ``"?name"?\s*[=:]\s*value`` 的键值匹配器；各类脱敏键表复用该匹配形状。
     *  分组：1 引号，2 键名，3 分隔符，4 值。 */
    private fun keyValue(alternation: String): Regex =
        health.compile(
            "(?i)(?<![A-Za-z0-9_-])([\"']?)(" + alternation +
                ")\\1(\\s*[=:]\\s*)(\"(?:\\\\.|[^\"\\\\])*\"|'[^']*'|“[^”]*”|\\{[^\\}]*\\}|" +
                ".+?(?=,\\s|;|\\}|\\]|\\s+[\"']?[\\w.-]+[\"']?\\s*[=:]|\\s*</|\$)" +
                ")",
        )

    /** 多行块值整体遮蔽：PEM body、plist 敏感键的值、任意 `<data>…</data>`。 */
    private fun maskBlocks(text: String): String {
        // (?s) lets a PEM body span lines, which is why callers run maskBlocks on whole text
        // before splitting it. The BEGIN and END lines are kept.
        val pem = PEM_BLOCK.replace(text) { "${it.groupValues[1]}***${it.groupValues[3]}" }
        // The \2 backreference requires the closing tag to match the opening one; group 4 is that
        // closing tag.
        val plist = PLIST_VALUE.replace(pem) { "${it.groupValues[1]}***${it.groupValues[4]}" }
        // Masks every data element, whatever key precedes it.
        return PLIST_DATA.replace(plist) { "${it.groupValues[1]}***${it.groupValues[3]}" }
    }

    /** Whole-report fallback: every line is masked whole. */
    private fun maskWholeReport(text: String): String =
        text.lineSequence().joinToString("\n") { SafeRegex.maskWholeLine(it) }

    /** 遮蔽后的值：保留包裹的引号或花括号形状。 */
    private fun maskedValue(value: String): String = when {
        // Keeps the first and last characters when the value starts with a quote, e.g. "\"abc\""
        // becomes "\"***\"" and a curly-quoted value keeps its closing curly quote. A lone quote
        // character falls through to "***".
        value.length >= 2 && value[0] in "\"'“" -> "${value[0]}***${value[value.length - 1]}"
        value.startsWith("{") -> "{***}"
        else -> "***"
    }

    /** 名称值无需遮蔽：空、通用设备名、纯数字或已是占位值。 */
    private fun harmlessName(value: String): Boolean {
        // Strips the first and last characters only when the value opens with a quote, mirroring
        // maskedValue.
        val unquoted = if (value.length >= 2 && value[0] in "\"'“") value.substring(1, value.length - 1) else value
        val name = unquoted.trim()
        // Harmless examples: "\"iPhone\"", "12345", "null" and "<private>"; anything else is
        // masked.
        if (name.isEmpty() || isGenericDeviceLabel(name)) return true
        return name.all { it.isDigit() } ||
            name.equals("null", ignoreCase = true) || name == "***" || name == "<private>" || name == "<redacted>"
    }

    /** 遮蔽 [keyValue] 匹配到的值，[keep] 为真时保留原文。 */
    private fun maskKeyValues(regex: Regex, text: String, keep: (String) -> Boolean): String =
        regex.replace(text) { match ->
            val (quote, key, separator, value) = match.destructured
            // When keep returns true the match stays verbatim; otherwise the key is rebuilt with
            // its original quotes, e.g. "\"deviceSecret\":\"faSecretValue\"" becomes
            // "\"deviceSecret\":\"***\"".
            if (keep(value)) match.value else "$quote$key$quote$separator${maskedValue(value)}"
        }

    /** 单行字段级脱敏。 */
    fun maskFields(line: String): String {
        var masked = URL_USER_INFO.replace(line) { "${it.groupValues[1]}***:***@" }
        masked = EMAIL.replace(masked, "***")
        // Repeated here because maskFields is also called directly, on lines that never went
        // through a whole-text maskBlocks.
        masked = maskBlocks(masked)
        masked = HEADER_MAP.replace(masked) { match ->
            val headers = match.groupValues[2].split(',').joinToString(",") { entry ->
                val separator = entry.indexOfFirst { it == '=' || it == ':' }
                // The name is the text before the first '=' or ':', or the whole entry if neither
                // appears.
                val name = (if (separator < 0) entry else entry.substring(0, separator))
                    .trim().trim('"', '\'').lowercase()
                when {
                    // E.g. "{CSeq: 3, X-Token: abc}" becomes "{CSeq: 3, X-Token:***}"; an unnamed
                    // entry is replaced whole.
                    entry.isBlank() || name in SAFE_HEADERS -> entry
                    separator < 0 -> "***"
                    else -> entry.substring(0, separator + 1) + "***"
                }
            }
            match.groupValues[1] + headers + match.groupValues[3]
        }
        // Runs before the length-based hex rules, so "bodyHex=0a0b0c0d0e0f1011", only 8 bytes and
        // below their 16-byte threshold, is still masked.
        masked = SECRETISH_HEX_KEY_VALUE.replace(masked) { it.groupValues[1] + it.groupValues[2] + "***" }
        // n separated bytes take 3n-1 characters, so (length+1)/3 recovers n: 47 characters give
        // 16 bytes.
        masked = SPACED_HEX.replace(masked) { "*** (${(it.value.length + 1) / 3} bytes)" }
        // Two hex characters per byte: a 32-character run reports 16 bytes. Shorter runs are left
        // to IDENTIFIER later.
        masked = LONG_HEX.replace(masked) { "*** (${it.value.length / 2} bytes)" }
        // Secret-key values are always masked; no value is kept.
        masked = maskKeyValues(SECRET_KEY_VALUE, masked) { false }
        // The negative lookahead spares counts, so "payload: 8 bytes" stays while "body=hello"
        // becomes "body=***".
        masked = PAYLOAD_VALUE.replace(masked) { it.groupValues[1] + it.groupValues[2] + maskedValue(it.groupValues[3]) }
        masked = maskKeyValues(CREDENTIAL_KEY_VALUE, masked) { false }
        // Once a whole-word Wi-Fi keyword appears anywhere in the line, every quoted value on it
        // is masked, not only the one next to the keyword.
        if (CREDENTIAL_WORD.containsMatchIn(masked)) {
            masked = QUOTED_VALUE.replace(masked) { maskedValue(it.value) }
        }
        // Names are masked unless harmlessName accepts them.
        masked = maskKeyValues(NAME_KEY_VALUE, masked, ::harmlessName)
        // Case-sensitive, whole-word PHONE only.
        if (PHONE_MARKER.containsMatchIn(masked)) {
            masked = QUOTED_VALUE.replace(masked) { maskedValue(it.value) }
        }
        // The run needs at least 8 characters of digits, spaces or hyphens, so "+86 138 0013 8000"
        // on a CallStateUpdate line is masked.
        if (PHONE_MARKER.containsMatchIn(masked) || CALL_MARKER.containsMatchIn(masked)) {
            masked = PHONE_NUMBER_RUN.replace(masked, "***")
        }
        // Needs at least six two-digit bytes in brackets; "[74 23 44 a1 b2 c3]" becomes "[***]".
        masked = BYTE_DUMP.replace(masked, "[***]")
        masked = MAC.replace(masked, "***")
        masked = NMEA.replace(masked, "***")
        masked = COORDINATE_VALUE.replace(masked) { it.groupValues[1] + it.groupValues[2] + "***" }
        // The four-decimal minimum keeps short pairs such as "1.2,3.4" intact.
        masked = COORDINATE_PAIR.replace(masked, "***")
        masked = QUOTED_IPHONE.replace(masked) { it.groupValues[1] + "***" + it.groupValues[2] }
        // Runs after the hex rules and reports only the character count.
        masked = BASE64_RUN.replace(masked) { "*** (${it.value.length} chars)" }
        masked = IDENTIFIER.replace(masked, "[identifier]")
        masked = IPV4.replace(masked, "[ip]")
        // a bare "::" (e.g. Class::method) carries no address
        return IPV6.replace(masked) { if (it.value.any(Char::isDigit)) "[ip]" else it.value }
    }

    /** 日志脱敏：空白返回 null；自测失败或脱敏出错时整行遮蔽。 */
    fun redact(line: String): String? {
        // Converts CRLF and lone CR to LF so every physical line is split and masked separately.
        val text = line.replace("\r\n", "\n").replace('\r', '\n')
        // Blank input yields null rather than an empty line.
        if (text.isBlank()) return null
        // While degraded, field-level masking is skipped entirely.
        if (reportDegradedReason != null) {
            return maskWholeReport(text).takeIf { it.isNotBlank() }
        }
        return try {
            // The 700-character cap applies after masking, so truncation cannot cut a value before
            // its pattern sees it.
            if ('\n' !in text) return maskFields(text).take(700)
            // Blocks are masked on the whole text first because PEM and plist values can span
            // lines; blank lines are dropped.
            maskBlocks(text).lineSequence()
                .mapNotNull { part -> if (part.isBlank()) null else maskFields(part).take(700) }
                .joinToString("\n")
                .takeIf { it.isNotBlank() }
        } catch (e: Throwable) {
            // Any Throwable, including errors, falls back to whole-line masking.
            maskWholeReport(text)
        }
    }

    /** 自测：每条样例经 [maskFields] 后不得再含其敏感部分。 */
    private fun selfTestPasses(): Boolean = selfTestSamples.all { sample ->
        val secret = sample.substringAfterLast('|')
        // Splits at the last '|', so sample text may itself contain '|'. The test passes only if
        // no sample's secret survives.
        !maskFields(sample.substringBeforeLast('|')).contains(secret)
    }

    /** 报告脱敏：先按字面遮蔽 [secrets]，再逐行字段级脱敏；脱敏器降级时整段遮蔽
     *  （[suspect] 为真时只做字面遮蔽）。 */
    fun scrubReport(
        report: String,
        secrets: List<String?>,
        suspect: Boolean,
    ): String {
        // Keeps trimmed secrets of at least 3 characters that are not generic device labels,
        // removes duplicates and sorts longest first. A longer secret such as "Jane's iPhone" is
        // therefore replaced before a shorter one it contains, such as "Jane".
        val extras = secrets.mapNotNull { it?.trim() }.filter {
            it.length >= 3 && !isGenericDeviceLabel(it)
        }.distinct().sortedByDescending(String::length)

        fun literal(line: String): String {
            var scrubbed = line
            for (secret in extras) {
                // Case-insensitive, so differently cased copies of a secret are also masked.
                scrubbed = scrubbed.replace(secret, "***", ignoreCase = true)
            }
            return scrubbed
        }

        val degraded = reportDegradedReason != null
        if (degraded) {
            // When degraded, suspect limits the output to literal masking; otherwise the literally
            // masked lines are then masked whole.
            return if (suspect) report.lineSequence().joinToString("\n") { literal(it) }
            else maskWholeReport(report.lineSequence().joinToString("\n") { literal(it) })
        }
        return runCatching {
            // In the normal path, blocks come first, then literal secrets, then field masking on
            // each line.
            maskBlocks(report).lineSequence().joinToString("\n") { line ->
                var redacted = literal(line)
                // A failure inside one line masks only that line whole; the others keep
                // field-level masking.
                runCatching { redacted = maskFields(redacted) }
                    .onFailure { redacted = SafeRegex.maskWholeLine(redacted) }
                redacted
            }
        }.getOrElse {
            // A failure outside the per-line step masks the whole report after literal
            // replacement.
            maskWholeReport(report.lineSequence().joinToString("\n") { literal(it) })
        }
    }

    /**
     * The lambda returns null when every self-test sample is masked, otherwise a reason string;
     * each read goes through health.reason.
     */
    private val reportDegradedReason: String?
        get() = health.reason { if (selfTestPasses()) null else "a sample survived" }

    /** 诊断报告的 Redaction 状态行：合并本地自测与 LogcatRedaction 的降级原因。 */
    fun reportHealthLine(): String {
        val local = reportDegradedReason
        // If LogcatRedaction throws, the exception's simple class name becomes its reason.
        val importedHook = runCatching { LogcatRedaction.degradedReason() }
            .fold({ it }, { "LogcatRedaction: ${it.javaClass.simpleName}" })
        // Null reasons are dropped, so OK is reported only when both sources return null.
        val reasons = listOfNotNull(local, importedHook)
        return if (reasons.isEmpty()) "Redaction: OK (self-test passed)"
        else "Redaction: 脱敏降级 / DEGRADED — every log line below is masked whole (${reasons.joinToString("; ")})"
    }
}
