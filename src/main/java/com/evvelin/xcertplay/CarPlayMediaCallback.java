package com.evvelin.xcertplay;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import java.util.Objects;

/**
 * The {@link android.media.session.MediaSession.Callback} for the head unit's media keys.
 *
 * Each transport callback first offers the press to the learn hook ({@link #learnedTransport});
 * only a press that was not taken there is sent on.
 *
 * @param send         sends a transport command.
 * @param openRenbeDor the page hook passed on to the media button handling.
 * @param learn        the learn (record) hook, offered each press first.
 */
public final class CarPlayMediaCallback extends MediaSession.Callback {

    public final MediaKeyCallback send;
    public final ChoiceDialogActions openRenbeDor;
    public final MediaKeyCallback learn;

    public CarPlayMediaCallback(MediaKeyCallback send,
                                ChoiceDialogActions openRenbeDor,
                                MediaKeyCallback learn) {
        this.send = send;
        this.openRenbeDor = openRenbeDor;
        this.learn = learn;
    }

    /** True once the press was recorded or swallowed by the learn hook. */
    public final boolean learnedTransport(int keyCode) {
        // The learn hook gets a made-up ACTION_DOWN event for the key code, tagged as coming from
        // the media session. A true result means the transport is not sent.
        return (Boolean) learn.invoke(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode), WheelKeySource.MEDIA_SESSION);
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
        Intent intent = mediaButtonIntent;
        Objects.requireNonNull(intent, "mediaButtonIntent");
        // An intent without a key event is left unhandled: false tells the session the button was
        // not consumed.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) return false;
        // The platform handling in super runs only when QrBitmap.handle does not take the event.
        return QrBitmap.handle(event, WheelKeySource.MEDIA_SESSION, learn, openRenbeDor, send)
                || super.onMediaButtonEvent(intent);
    }

    @Override
    public void onPlay() {
        // Each command carries a code and a name. Play sends 1; pause, next and previous send 2, 4
        // and 5.
        if (!learnedTransport(KeyEvent.KEYCODE_MEDIA_PLAY)) send.invoke(1, "play");
    }

    @Override
    public void onPause() {
        if (!learnedTransport(KeyEvent.KEYCODE_MEDIA_PAUSE)) send.invoke(2, "pause");
    }

    @Override
    public void onSkipToNext() {
        if (!learnedTransport(KeyEvent.KEYCODE_MEDIA_NEXT)) send.invoke(4, "next");
    }

    @Override
    public void onSkipToPrevious() {
        if (!learnedTransport(KeyEvent.KEYCODE_MEDIA_PREVIOUS)) send.invoke(5, "previous");
    }
}
