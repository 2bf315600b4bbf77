package com.evvelin.xcertplay

import android.widget.LinearLayout

class SectionSpec(
    val title: String,
    val icon: Int?,
    val build: ((LinearLayout) -> Unit)?
)
