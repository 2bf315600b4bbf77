package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.session.MediaSession
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.carup.car.R
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.airplay.VolumeChange
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.airplay.WheelKeyGroup
import com.evvelin.xcertplay.airplay.WheelKeyVerdicts
import com.evvelin.xcertplay.airplay.WheelVerdict
import com.evvelin.xcertplay.compat.RealApi
import com.renbedor.v11.QuietPages
import com.renbedor.v11.UiAppearance
import com.renbedor.v11.Wheel
import java.util.Locale

/**
 * The steering-wheel key wizard. PICK: choose the actions (chips), restore the common selection,
 * forget a learned key or clear them all. LEARN: for each chosen action, press the wheel key; key
 * events of the window, media buttons (a media session) and volume changes all reach the screen,
 * and keys that must not be learned are refused ([verdict]). Each learned key is stored at once
 * ([QrBitmap.save], [SteeringWheelKeys.install]); at the end the result goes back to the main
 * activity as [QrBitmap.pendingFlash]. Started with [EXTRA_ACTION] it learns that one action.
 */
class WheelKeysActivity : Activity() {

    enum class Phase { PICK, LEARN }

    @JvmField var phase = Phase.PICK
    /** The actions chosen on the pick page, in the order they are learned. */
    @JvmField val selected: MutableSet<WheelAction> = LinkedHashSet()
    /** The stored keys: action to key code. */
    @JvmField val learned: LinkedHashMap<WheelAction, Int> = LinkedHashMap()
    /** Stream volumes when learning began, by stream type; [VolumeBroadcastReceiver] keeps it current. */
    @JvmField var snapshot = IntArray(0)

    /** What LEARN still has to ask for; the head is asked now. */
    @JvmField val queue: ArrayDeque<WheelAction> = ArrayDeque()
    @JvmField val skipped: LinkedHashSet<WheelAction> = LinkedHashSet()
    @JvmField var updated = 0
    /** Why the last key was refused, shown under the question. */
    @JvmField var refusal: String? = null
    /** Started for one action from the settings page: learning it ends the screen. */
    private var single = false

    private var volumeReceiver: VolumeBroadcastReceiver? = null
    private var mediaSession: MediaSession? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(if (UiAppearance.isDark(this)) R.style.Theme_Xcertplay else R.style.Theme_Xcertplay_Light)
        super.onCreate(savedInstanceState)
        QuietPages.enter(this)
        load()
        val one = intent?.getStringExtra(EXTRA_ACTION)?.let { WheelAction.Companion.forStorageKey(it) }
        if (one != null) {
            single = true
            selected.add(one)
            startLearning()
        } else {
            selected.addAll(if (learned.isEmpty()) WheelAction.Companion.getCOMMON() as List<WheelAction> else learned.keys)
            render()
        }
    }

    override fun onDestroy() {
        stopListening()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        QuietPages.leave(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        back()
    }

    private fun load() {
        learned.clear()
        learned.putAll(QrBitmap.load(this))
    }

    /** Leaves LEARN for the pick page (or the screen, when started for one action); leaves PICK. */
    fun back() {
        if (phase == Phase.LEARN && !single) {
            finishLearning(false)
            return
        }
        if (phase == Phase.LEARN) finishLearning(true) else finish()
    }

    fun restoreCommon() {
        selected.clear()
        selected.addAll(WheelAction.Companion.getCOMMON() as List<WheelAction>)
        render()
    }

    fun forget(action: WheelAction) {
        learned.remove(action)
        store()
        render()
    }

    fun clearAll() {
        learned.clear()
        store()
        render()
    }

    fun startLearning() {
        if (selected.isEmpty()) return
        queue.clear()
        queue.addAll(selected)
        skipped.clear()
        updated = 0
        refusal = null
        phase = Phase.LEARN
        listen()
        render()
    }

    fun skip() {
        queue.removeFirstOrNull()?.let { skipped.add(it) }
        refusal = null
        next()
    }

    private fun next() {
        if (queue.isEmpty()) finishLearning(true) else render()
    }

    /** Ends LEARN; when [done], hands the result to the main activity and closes. */
    private fun finishLearning(done: Boolean) {
        stopListening()
        val actions = selected.toList()
        if (done || updated > 0) QrBitmap.pendingFlash = WheelFlash(actions, LinkedHashSet(skipped + queue), updated)
        queue.clear()
        phase = Phase.PICK
        if (done) finish() else render()
    }

    /** A key from any source while learning: refused with a reason, or stored for the asked action. */
    fun onKey(input: WheelKeyInput) {
        if (phase != Phase.LEARN || !input.down) return
        val action = queue.firstOrNull() ?: return
        val result = verdict(input)
        Log.i(TAG, "key $input -> $result")
        val code = result.keyCode
        if (result.verdict != WheelVerdict.LEARN || code == null) {
            refuse(result.verdict)
            return
        }
        val owner = learned.entries.firstOrNull { it.value == code && it.key != action }?.key
        if (owner != null) {
            refusal = getString(R.string.wk_refused_taken, WheelKeyText.label(owner, chinese()))
            render()
            return
        }
        learned[action] = code
        store()
        updated++
        refusal = null
        queue.removeFirst()
        next()
    }

    private fun refuse(verdict: WheelVerdict) {
        refusal = getString(when (verdict) {
            WheelVerdict.SYSTEM, WheelVerdict.CAR_HANDLED -> R.string.wk_refused_system
            WheelVerdict.HARDWARE -> R.string.wk_refused_hardware
            else -> R.string.wk_refused_reserved
        })
        render()
    }

    fun logVolume(change: VolumeChange, source: String) {
        Log.i(TAG, "volume $change via $source")
    }

    /** A volume change while learning: the car or the system handled that key itself. */
    fun onVolume(change: VolumeChange) {
        if (phase != Phase.LEARN) return
        refuse(verdictOfVolume(change).verdict)
    }

    private fun store() {
        QrBitmap.save(this, LinkedHashMap(learned))
        SteeringWheelKeys.install(learned)
    }

    @Suppress("DEPRECATION")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (phase != Phase.LEARN) return super.dispatchKeyEvent(event)
        // Back still leaves; every other key is the one being learned.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            onKey(WheelKeyInput(event.keyCode, event.scanCode, true, WheelKeySource.WINDOW))
        }
        return true
    }

    /** While learning: a media session for the media buttons, and the volume broadcast. */
    private fun listen() {
        val audio = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        snapshot = IntArray(STREAMS) { stream -> runCatching { audio?.getStreamVolume(stream) }.getOrNull() ?: -1 }
        if (volumeReceiver == null) {
            val receiver = VolumeBroadcastReceiver(this)
            // The volume broadcast comes from the system; API 33+ wants the export flag stated.
            if (RealApi.SDK_INT >= 33) registerReceiver(receiver, IntentFilter(VOLUME_CHANGED), Context.RECEIVER_NOT_EXPORTED)
            else registerReceiver(receiver, IntentFilter(VOLUME_CHANGED))
            volumeReceiver = receiver
        }
        if (mediaSession == null) {
            mediaSession = runCatching {
                MediaSession(this, "wheel-keys").apply {
                    setCallback(object : MediaSession.Callback() {
                        override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                            @Suppress("DEPRECATION")
                            val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                                ?: return false
                            if (event.action == KeyEvent.ACTION_DOWN) {
                                onKey(WheelKeyInput(event.keyCode, event.scanCode, true, WheelKeySource.MEDIA_SESSION))
                            }
                            return true
                        }
                    })
                    isActive = true
                }
            }.getOrNull()
        }
    }

    private fun stopListening() {
        volumeReceiver?.let { runCatching { unregisterReceiver(it) } }
        volumeReceiver = null
        mediaSession?.let { runCatching { it.isActive = false; it.release() } }
        mediaSession = null
    }

    fun chinese(): Boolean = resources.configuration.locale?.language == Locale.CHINESE.language

    fun render() {
        if (isFinishing) return
        val panel = LinearLayout(this)
        panel.orientation = LinearLayout.VERTICAL
        panel.setBackgroundColor(UiAppearance.color(this, 0xfff1f7ff.toInt()))
        panel.setPadding(dp(20), dp(14), dp(20), dp(14))
        panel.addView(label(getString(R.string.wheel_keys_title), 22f, true))
        if (phase == Phase.PICK) pickPage(panel) else learnPage(panel)
        setContentView(panel)
        Wheel.apply(this)
    }

    private fun pickPage(panel: LinearLayout) {
        val bar = LinearLayout(this)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.addView(button(getString(R.string.wk_start_learning) + " (" + selected.size + ")") { startLearning() }.apply {
            isEnabled = selected.isNotEmpty()
        })
        bar.addView(button(getString(R.string.wk_restore_common)) { restoreCommon() })
        bar.addView(button(getString(R.string.back)) { back() })
        panel.addView(bar)
        val scroll = ScrollView(this)
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        column.setPadding(dp(14), dp(10), dp(14), dp(10))
        val zh = chinese()
        for (group in WheelKeyGroup.values()) {
            column.addView(label(WheelKeyText.label(group, zh), 15f, true))
            val chips = ChipFlow(this, dp(8))
            for (action in WheelAction.values()) {
                if (WheelKeyText.group(action) != group) continue
                val on = action in selected
                val code = learned[action]
                val chip = chip(WheelKeyText.label(action, zh) + (if (code != null) " · $code" else ""), on)
                chip.setOnClickListener(WifiModeClickListener(this, 4, action))
                chips.addView(chip)
            }
            column.addView(chips)
        }
        if (learned.isNotEmpty()) {
            for ((action, code) in learned) {
                val row = LinearLayout(this)
                row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL
                row.addView(label(WheelKeyText.label(action, zh) + " · $code", 15f, false), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                row.addView(button(getString(R.string.wk_forget)) { forget(action) }.apply {
                    contentDescription = getString(R.string.wk_forget) + " " + WheelKeyText.label(action, zh)
                })
                column.addView(row)
            }
            column.addView(button(getString(R.string.wk_clear_all)) { clearAll() })
        }
        scroll.addView(column)
        panel.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    }

    private fun learnPage(panel: LinearLayout) {
        val action = queue.firstOrNull() ?: return
        panel.addView(label(getString(R.string.wk_press_key, WheelKeyText.label(action, chinese())), 20f, true))
        refusal?.let { panel.addView(label(it, 15f, false).apply { setTextColor(0xffd64545.toInt()) }) }
        val bar = LinearLayout(this)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.addView(button(getString(R.string.wk_skip)) { skip() })
        bar.addView(button(getString(R.string.back)) { back() })
        panel.addView(bar)
    }

    private fun label(text: String, sp: Float, bold: Boolean) = TextView(this).apply {
        this.text = text
        textSize = sp
        setTextColor(if (UiAppearance.isDark(this@WheelKeysActivity)) 0xffffffff.toInt() else 0xff1c2738.toInt())
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun button(text: String, onClick: () -> Unit) = TextView(this).apply {
        this.text = text
        textSize = 16f
        gravity = Gravity.CENTER
        setPadding(dp(14), dp(6), dp(14), dp(6))
        setTextColor(0xff2f6fed.toInt())
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

    private fun chip(text: String, on: Boolean) = TextView(this).apply {
        this.text = text
        textSize = 15f
        setPadding(dp(12), dp(6), dp(12), dp(6))
        isSelected = on
        setTextColor(if (on) 0xffffffff.toInt() else 0xff2f6fed.toInt())
        background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            setColor(if (on) 0xff2f6fed.toInt() else UiAppearance.color(this@WheelKeysActivity, 0xffe7f0ff.toInt()))
        }
    }

    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val TAG = "DiPlay-WheelKeys"
        /** The storage key of the one action to learn (`startWheelWizard` on the settings page). */
        const val EXTRA_ACTION = "action"
        private const val VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION"
        /** Stream types up to STREAM_ACCESSIBILITY. */
        private const val STREAMS = 11

        /**
         * Whether a pressed key may be learned. Codes the system keeps are refused: volume keys
         * (SYSTEM), knob and D-pad keys, which already move the focus (HARDWARE), and the other
         * reserved codes (RESERVED). A key without a code is NONE.
         */
        @JvmStatic
        fun verdict(input: WheelKeyInput): WheelKeyResult {
            val code = input.keyCode
            val verdict = when {
                code <= 0 -> WheelVerdict.NONE
                code in WheelKeyVerdicts.VOLUME_CODES -> WheelVerdict.SYSTEM
                code in WheelKeyVerdicts.KNOB_CODES -> WheelVerdict.HARDWARE
                code in SteeringWheelKeys.RESERVED -> WheelVerdict.RESERVED
                else -> WheelVerdict.LEARN
            }
            return WheelKeyResult(verdict, code, null)
        }

        /** A volume change without a key event: the car turned the volume itself. */
        @JvmStatic
        fun verdictOfVolume(change: VolumeChange): WheelKeyResult =
            WheelKeyResult(WheelVerdict.CAR_HANDLED, null, change.stream)
    }
}
