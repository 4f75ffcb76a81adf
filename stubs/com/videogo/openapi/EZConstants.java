/* Stand-in for the camera SDK's com.videogo.openapi.EZConstants (not served by any registry): the commands and states its callers name. */
package com.videogo.openapi;

public class EZConstants {

    /** Pan/tilt directions, by the number the open platform's ptz calls take. */
    public enum EZPTZCommand {
        EZPTZCommandUp(0),
        EZPTZCommandDown(1),
        EZPTZCommandLeft(2),
        EZPTZCommandRight(3);

        private final int mCommand;

        EZPTZCommand(int command) {
            mCommand = command;
        }

        public int getCommand() {
            return mCommand;
        }
    }

    public enum EZPTZAction {
        EZPTZActionSTART("START"),
        EZPTZActionSTOP("STOP");

        private final String mAction;

        EZPTZAction(String action) {
            mAction = action;
        }

        public String getAction() {
            return mAction;
        }
    }

    /** Steps of a camera's Wi-Fi setup, reported in this order. */
    public enum EZWifiConfigStatus {
        DEVICE_WIFI_CONNECTING,
        DEVICE_WIFI_CONNECTED,
        DEVICE_PLATFORM_REGISTED
    }

    public enum EZVideoLevel {
        VIDEO_LEVEL_FLUNET,
        VIDEO_LEVEL_BALANCED,
        VIDEO_LEVEL_HD
    }

    /** Messages the player sends to its handler; arg1 carries the error code of a failure. */
    public static class EZRealPlayConstants {
        public static final int MSG_REALPLAY_PLAY_START = 100;
        public static final int MSG_REALPLAY_PLAY_SUCCESS = 102;
        public static final int MSG_REALPLAY_PLAY_FAIL = 103;
        public static final int MSG_REALPLAY_CONNECTION_START = 125;
        public static final int MSG_REALPLAY_CONNECTION_SUCCESS = 126;
        public static final int MSG_REALPLAY_STREAM_START = 127;
        public static final int MSG_REMOTEPLAYBACK_PLAY_SUCCUSS = 205;
        public static final int MSG_REMOTEPLAYBACK_PLAY_FAIL = 206;
    }
}
