/*
 * Adapts DiPlayActivity's shared view helpers for building the settings page, adjusting the views
 * they produce by hiding empty subtitles and recoloring action titles. It also creates single-line
 * text fields and provides a static helper that greys out a row. Both toggle and disableLastToggle
 * find the row they change as the layout's last child, so each must run right after that row is
 * added.
 */
package com.evvelin.xcertplay

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.evvelin.xcertplay.compat.isDestroyedCompat

class DiPlayActivitySettingsKit(@JvmField val activity: DiPlayActivity) {

    /** The activity as a context (the kit's other names read it as `context` and `outer`). */
    val context: DiPlayActivity get() = activity
    val outer: DiPlayActivity get() = activity

    fun toast(text: String) = activity.toast(text)


    /**
     * True only while the activity is neither finishing nor destroyed and its page is "settings",
     * so a late callback can check it before touching the page.
     */
    fun alive(): Boolean = !activity.isFinishing && !activity.isDestroyedCompat() && activity.page == "settings"

    /**
     * Unlike alive, this does not check the page, so it still re-renders after the user has left
     * the settings page.
     */
    fun render() { if (activity.isFinishing || activity.isDestroyedCompat()) return; activity.render() }

    fun dp(v: Int): Int = activity.dp(v)

    fun divider(layout: LinearLayout) = activity.divider(layout)

    fun toggle(
        layout: LinearLayout,
        title: String,
        subtitle: String,
        checked: Boolean,
        onChange: (Boolean) -> Unit,
    ) {
        activity.toggle(layout, title, subtitle, checked, onChange)
        // Casts assume the added row's first child is a group whose second child is a TextView;
        // any other structure throws ClassCastException.
        val row = layout.getChildAt(layout.childCount - 1) as ViewGroup
        val content = row.getChildAt(0) as ViewGroup
        val text = content.getChildAt(1) as TextView
        // GONE takes the empty line out of the layout, so it leaves no gap.
        if (subtitle.isEmpty()) text.visibility = View.GONE
    }

    fun actionRow(
        layout: LinearLayout,
        title: String,
        subtitle: CharSequence,
        icon: List<Path2D>?,
        color: Int? = null,
    ): WrapRow {
        val row = activity.actionRow(layout, title, subtitle, icon, false)
        // With a null color the activity's default title color stays.
        if (color != null) {
            val content = row.getChildAt(0) as ViewGroup
            val text = content.getChildAt(0) as TextView
            text.setTextColor(color)
        }
        return row
    }

    fun miniButton(title: String, onClick: () -> Unit): Button = activity.miniButton(title, onClick)

    fun field(
        value: String,
        maxLength: Int,
        password: Boolean,
        visible: Boolean,
        accessibility: String,
        onEnd: ((CharSequence?) -> Unit)? = null,
    ): EditText {
        return EditText(activity).apply {
            setText(value)
            setSingleLine(true)
            // For example, with maxLength 4, a fifth typed character is rejected.
            filters = arrayOf(InputFilter.LengthFilter(maxLength))
            textSize = 17f
            setTextColor(Glass.current.text)
            setHintTextColor(Glass.current.muted)
            contentDescription = accessibility
            // A plain field shows text, the visible-password variation shows the characters, and
            // any other password is masked.
            inputType = when {
                !password -> InputType.TYPE_CLASS_TEXT
                visible -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                EditorInfo.IME_FLAG_NO_FULLSCREEN
            // Sets both the TextView and the View minimum height to the same 56dp floor.
            minHeight = dp(56)
            minimumHeight = dp(56)
            // Puts the caret after the prefilled value.
            setSelection(text.length)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Runs after every edit and receives the whole current text.
                override fun afterTextChanged(s: Editable?) {
                    onEnd?.invoke(s)
                }
            })
        }
    }

    companion object {
        @JvmStatic
        fun disableLastToggle(layout: LinearLayout) {
            // Disables every view inside the row, recursing into nested groups
            fun walk(view: View) {
                view.isEnabled = false
                if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }

            // With an empty layout or a non-group last child, the method returns without changing
            // anything.
            val row = layout.getChildAt(layout.childCount - 1) as? ViewGroup ?: return
            walk(row)
            row.alpha = 0.55f
        }
    }
}
