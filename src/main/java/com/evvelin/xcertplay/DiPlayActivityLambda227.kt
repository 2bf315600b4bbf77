/*
 * Opens a single-choice dialog of the given names with the entry held in the shared int holder
 * preselected, and routes the save through DiPlayActivityLambda261.
 */
package com.evvelin.xcertplay

import com.carup.car.R

internal class DiPlayActivityLambda227(private val activity: DiPlayActivity, private val title: String, private val names: List<String>, private val initial: kotlin.jvm.internal.Ref.IntRef, private val packages: List<String>, private val onConfirm: (Int) -> Unit, private val pickerDialog: kotlin.jvm.internal.Ref.ObjectRef<Any?>, private val patchContrib: Boolean) : () -> Unit {
    override fun invoke() {
        // Each name is paired with the package at the same index, or with an empty string when
        // packages is shorter.
        val choices = names.mapIndexed { index, name ->
            ChoiceOption(name, packages.getOrElse(index) { "" }, true)
        }
        ChoiceDialog.show(activity, title, choices, initial.element, activity.getString(R.string.save), activity.getString(R.string.cancel), onPositive = DiPlayActivityLambda261(initial, onConfirm, pickerDialog, names, patchContrib, activity, title))
    }
}
