package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.evvelin.xcertplay.compat.RealApi

/**
 * The shared single-choice dialog: a Glass-styled radio list in a height-capped scroller, with 56dp
 * Positive/Negative buttons.
 */
object ChoiceDialog {
    // The currently shown choice dialog, or null.
    @Volatile
    var shown: AlertDialog? = null

    /** Shows a single-choice dialog; [onPositive] gets the new index only when the selection changed. */
    fun show(
        context: Context,
        title: String,
        options: List<ChoiceOption>,
        checked: Int,
        positive: String,
        negative: String,
        onSelect: (Int) -> Unit = {},
        onDismiss: () -> Unit = {},
        onPositive: (Int) -> Unit,
    ): AlertDialog {
        val density = context.resources.displayMetrics.density
        // Captured by every row's click listener and by the positive button, so Positive reports
        // the last tapped row.
        var selected = checked
        val radios = ArrayList<RadioButton>()
        val list =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(
                    (20 * density).toInt(),
                    (8 * density).toInt(),
                    (20 * density).toInt(),
                    (8 * density).toInt(),
                )
                // Tag for finding this list in the view tree; each row also carries its label as
                // contentDescription.
                tag = "choice-list"
            }
        options.forEachIndexed { index, option ->
            val radio =
                RadioButton(context).apply {
                    // A [checked] outside the option indices leaves every radio unchecked.
                    isChecked = index == checked
                    // Not clickable, so a tap on the radio goes to the row's listener instead of
                    // toggling the radio alone.
                    isClickable = false
                    // The row owns interaction; the radio only shows the selection state.
                    isFocusable = false
                    isEnabled = option.enabled
                    // Tint with the Glass accent.
                    if (RealApi.SDK_INT >= 21) buttonTintList = android.content.res.ColorStateList.valueOf(Glass.current.accent)
                    // Hidden from accessibility so the option is announced once, through the row's
                    // contentDescription.
                    ViewCompat.setImportantForAccessibility(
                        this,
                        ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO,
                    )
                }
            radios += radio
            // The whole row is the tap target.
            val textBlock =
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(
                        TextView(context).apply {
                            text = option.label
                            textSize = 17f
                            setTextColor(if (option.enabled) Glass.current.text else Glass.current.muted)
                            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        },
                    )
                    if (option.explanation.isNotBlank()) {
                        addView(
                            TextView(context).apply {
                                text = option.explanation
                                textSize = 13f
                                setTextColor(Glass.current.muted)
                                setPadding(0, (2 * density).toInt(), 0, 0)
                            },
                        )
                    }
                }
            val row =
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = (56 * density).toInt()
                    setPadding(0, (6 * density).toInt(), 0, (6 * density).toInt())
                    isClickable = option.enabled
                    isFocusable = option.enabled
                    contentDescription = option.label
                    alpha = if (option.enabled) 1f else 0.6f
                    setOnClickListener {
                        selected = index
                        // The radios share no RadioGroup, so only one stays checked because every
                        // other radio is unchecked here.
                        radios.forEachIndexed { other, button -> button.isChecked = other == index }
                        onSelect(index)
                    }
                    addView(radio, LinearLayout.LayoutParams(-2, -2))
                    // Zero width with weight 1 gives the text all the space left beside the radio,
                    // so long labels wrap.
                    addView(
                        textBlock,
                        LinearLayout
                            .LayoutParams(0, -2, 1f)
                            .apply { setMarginStartCompat((8 * density).toInt()) },
                    )
                }
            list.addView(row, LinearLayout.LayoutParams(-1, -2))
        }
        // Cap the list at 55% of the screen height (at least 160dp); longer lists scroll.
        val screenHeight = context.resources.displayMetrics.heightPixels
        // Example: a 1920px screen at density 2 gives 1056px. A 480px screen gives 264px, which is
        // raised to the 320px (160dp) floor.
        val maxHeight = (screenHeight * 0.55f).toInt().coerceAtLeast((160 * density).toInt())
        val scroll = MaxHeightScrollView(context, maxHeight)
        scroll.addView(list, android.view.ViewGroup.LayoutParams(-1, -2))
        // The list keeps its own height instead of being stretched to fill the scroller.
        scroll.isFillViewport = false
        val dialog =
            Appearance
                .dialog(context)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton(positive) { _, _ ->
                    // Only report an explicit change of selection.
                    if (selected != checked) onPositive(selected)
                }.setNegativeButton(negative, null)
                .show()
        // 56dp button targets.
        val buttonHeight = (56 * density).toInt()
        // getButton only returns the buttons once the dialog is shown, so this has to follow
        // show().
        listOf(
            AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEGATIVE,
        ).forEach { which ->
            dialog.getButton(which)?.apply {
                // TextView's minHeight and View's minimumHeight are separate floors. Both are set
                // so neither keeps the button under 56dp.
                minHeight = buttonHeight
                minimumHeight = buttonHeight
            }
        }
        shown = dialog
        // However the dialog closes, clear the shown reference and notify the caller.
        dialog.setOnDismissListener {
            // Identity check: if another dialog has since replaced this one as [shown], that
            // reference is kept.
            if (shown === dialog) shown = null
            onDismiss()
        }
        return dialog
    }
}
