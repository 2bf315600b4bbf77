/*
 * Drives the focus state machine of AudioFocusCoordinator directly with three registered tracks,
 * then feeds focus changes to its listener. Each track must be entered in coordinator.active
 * before the machine is told it started, because that entry carries the track's channel,
 * attributes and stream. The checks cover which channel holds focus, the duck gain and release.
 */
package com.evvelin.xcertplay.media

import android.app.Application
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioFocusCoordinatorTest {
    @Test
    fun phoneOutranksMediaAndDuckLowersGain() {
        val coordinator = AudioFocusCoordinator(RuntimeEnvironment.getApplication(), true) { }
        val machine = coordinator.machine
        // Registering the entry right after construction lets the machine map each track back to
        // its channel.
        fun track(channel: AudioChannel, usage: Int, stream: Int) = AudioTrack(
            stream, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM,
        ).also { coordinator.active[it] = AudioFocusCoordinator.Entry(channel, AudioAttributes.Builder().setUsage(usage).build(), stream) }
        val music = track(AudioChannel.MEDIA, AudioAttributes.USAGE_MEDIA, AudioManager.STREAM_MUSIC)
        val call = track(AudioChannel.PHONE, AudioAttributes.USAGE_VOICE_COMMUNICATION, AudioManager.STREAM_VOICE_CALL)
        val prompt = track(AudioChannel.NAVIGATION, AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE, AudioManager.STREAM_MUSIC)
        machine.started(AudioChannel.MEDIA, music)
        assertEquals(AudioChannel.MEDIA, machine.held)
        machine.started(AudioChannel.PHONE, call)
        assertEquals(AudioChannel.PHONE, machine.held)
        // Navigation never holds the main focus.
        machine.started(AudioChannel.NAVIGATION, prompt)
        // With the call gone, the media track that is still playing takes focus back, and the
        // navigation prompt does not.
        machine.stopped(call)
        assertEquals(AudioChannel.MEDIA, machine.held)

        // A duckable transient loss sets the gain to 0.2, and a later gain restores 1.0.
        coordinator.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.2f, coordinator.duckGain, 0f)
        coordinator.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1.0f, coordinator.duckGain, 0f)

        machine.releaseAll()
        assertNull(machine.held)
    }
}
