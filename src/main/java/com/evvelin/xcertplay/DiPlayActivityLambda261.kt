package com.evvelin.xcertplay

import kotlin.jvm.internal.Ref

/** A list picker's Save: keeps the picked index as the new start and hands it on, then redraws. */
internal class DiPlayActivityLambda261(
    private val initial: Ref.IntRef,
    private val onConfirm: (Int) -> Unit,
    private val pickerDialog: Ref.ObjectRef<Any?>,
    private val names: List<String>,
    private val patchContrib: Boolean,
    private val activity: DiPlayActivity,
    private val title: String,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        initial.element = index
        pickerDialog.element = null
        android.util.Log.i("xcertplay-boot", "$title: ${names.getOrNull(index)} (contrib=$patchContrib)")
        onConfirm(index)
        activity.render()
    }
}
