package com.evvelin.xcertplay

import android.widget.ScrollView

/** Switches the settings page to another tab, keeping the nav scroller's position. */
internal class SettingsTabSwitch(
    private val target: DiPlayActivity,
    private val navView: ScrollView,
    private val tab: Int,
    private val section: DiPlayActivity.SectionSpec
) : Function0<Unit> {
    override fun invoke() {
        // Record the nav scroll offset before render() redraws the page.
        target.settingsNavScroll = navView.scrollY
        target.settingsTab = tab
        target.render()
    }
}
