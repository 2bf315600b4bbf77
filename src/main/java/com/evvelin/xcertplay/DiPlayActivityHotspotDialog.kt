/*
 * Handles the car hotspot details dialog's input and buttons. Next in the name field moves focus
 * to the password, and Done closes the keyboard. The checkbox swaps the password between masked
 * and visible text. The show listener wires Save so that a failed check keeps the dialog open,
 * while a good one stores the details, closes the dialog and then calls the caller's onSaved.
 * hideKeyboard, shared by all of them, uses the window token of the view it is given.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.carup.car.R
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import com.evvelin.xcertplay.orchestration.ManualHotspotValidation

// The handlers of the car hotspot details dialog (DiPlayActivityLambda46 kind 15).

private fun hideKeyboard(view: View) {
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(view.windowToken, 0)
}

/** After the details were saved: kind 8 ends a pending car hotspot setup and redraws. */
class DiPlayActivityLambda13(private val activity: DiPlayActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        activity.toast(activity.getString(R.string.hotspot_details_saved))
        // Any kind other than 8 leaves pendingCarHotspotSetup unchanged; the toast, redraw and
        // reconnect offer run for every kind.
        if (kind == 8) activity.pendingCarHotspotSetup = false
        activity.render()
        activity.offerReconnect(activity.getString(R.string.car_hotspot_details))
    }
}

/** "Next" in the name field moves to the password. */
class DiPlayActivityLambda285(private val passView: EditText) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Returning false for other actions leaves them to the default handling.
        if (actionId != EditorInfo.IME_ACTION_NEXT) return false
        passView.requestFocus()
        return true
    }
}

/** "Done" in the password field closes the keyboard. */
class DiPlayActivityLambda286(private val passView: EditText, private val ssidView: EditText, private val activity: DiPlayActivity) :
    TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId != EditorInfo.IME_ACTION_DONE) return false
        hideKeyboard(passView)
        ssidView.clearFocus()
        return true
    }
}

/** Kind 1: the "show password" box shows or hides the password field's text. */
class DiPlayActivityLambda275(private val kind: Int, private val passView: EditText) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (kind != 1) return
        // TYPE_CLASS_TEXT stays set and only the variation changes, so the field switches between
        // masked and plain text without changing its kind.
        passView.inputType = InputType.TYPE_CLASS_TEXT or
            if (isChecked) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Puts the cursor after the last character so typing continues at the end after the
        // switch.
        passView.setSelection(passView.text.length)
    }
}

/** Cancel closes the keyboard with the dialog. */
class DiPlayActivityLambda288(private val passView: EditText, private val ssidView: EditText, private val activity: DiPlayActivity) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The focused field's window token is used, falling back to the name field.
        hideKeyboard(if (passView.hasFocus()) passView else ssidView)
    }
}

/**
 * Wires the shown dialog's buttons: Save checks the details ([manualHotspotError]) and either shows
 * the problem under the fields or stores them and closes; "hide keyboard" only hides it.
 */
class DiPlayActivityLambda289(
    private val dialog: AlertDialog,
    private val passView: EditText,
    private val ssidView: EditText,
    private val errorView: TextView,
    private val onSaved: () -> Unit,
    private val activity: DiPlayActivity,
) : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface?) {
        // Listeners are set on the buttons themselves after show, because getButton returns null
        // before the dialog is shown and listeners given to the builder dismiss the dialog on
        // every press.
        activity.tallButtons(dialog)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener { hideKeyboard(if (passView.hasFocus()) passView else ssidView) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            // Only the name is trimmed; the passphrase is kept as typed, so spaces count toward
            // its length.
            val ssid = ssidView.text.toString().trim()
            val passphrase = passView.text.toString()
            val error = manualHotspotError(ssid, passphrase)
            if (error != null) {
                // Both name errors share one message, and an invalid character shows the
                // save-failure text; the when has no else, so a new Error value must be mapped
                // here before this compiles.
                errorView.text = activity.getString(when (error) {
                    ManualHotspotValidation.Error.EMPTY_NAME, ManualHotspotValidation.Error.LONG_NAME -> R.string.hs273_cause_name
                    ManualHotspotValidation.Error.INVALID_CHARACTER -> R.string.hs273_fail_save
                    ManualHotspotValidation.Error.PASSWORD_LENGTH -> R.string.hs273_cause_pw
                })
                // Nothing is stored and the dialog stays open so the fields can be corrected.
                return@setOnClickListener
            }
            AirPlayPersistence.saveManualHotspotSsid(activity, ssid)
            AirPlayPersistence.saveManualHotspotPassphrase(activity, passphrase)
            // Security follows the passphrase: an empty one stores OPEN, any other WPA2.
            AirPlayPersistence.saveManualHotspotSecurity(activity,
                if (passphrase.isEmpty()) ManualHotspotSecurity.OPEN else ManualHotspotSecurity.WPA2)
            // The keyboard is hidden before dismiss, while the password view still has the
            // dialog's window token.
            hideKeyboard(passView)
            dialog.dismiss()
            onSaved()
        }
    }
}
