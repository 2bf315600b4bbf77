/*
 * Callbacks that an AirPlaySession uses to report incoming commands, device info, peer stalls,
 * remote-control messages, session start and end, rendered video frames and requests to show UI to
 * its host. Most callbacks take the session they concern, while onDebugLog and onTransportError
 * carry only a message.
 */
package com.evvelin.xcertplay.airplay;

import java.util.Map;

public interface AirPlaySessionListener {

        void onCommand(AirPlaySession airPlaySession, String type, Map<String, ? extends Object> body);

        void onDebugLog(String message);

        void onDeviceInfo(AirPlaySession airPlaySession, AirPlayDeviceInfo deviceInfo);

        void onHostUiRequested(AirPlaySession airPlaySession);

        void onPeerStalled(AirPlaySession airPlaySession, boolean stalled);

        /**
         * The stream handle tells the listener which stream the message belongs to.
         */
        void onRemoteControlMessage(AirPlaySession airPlaySession, long streamHandle, Map<String, ? extends Object> message);

        void onSessionActive(AirPlaySession airPlaySession);

        void onSessionEnded(AirPlaySession airPlaySession);

        void onTransportError(String message);

        void onVideoFrameRendered(AirPlaySession airPlaySession);

        void onVideoPlaybackUiRequested(AirPlaySession airPlaySession);
    }
