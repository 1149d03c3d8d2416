/*
 * Exposes native Wi-Fi and Bluetooth stream controls as static methods and holds one process-wide
 * listener; onPlaybackEvent passes a state code such as BUFFERING or INVALID_URL to whichever
 * listener setListener last stored.
 */
package com.brisavio.streamview;

import java.nio.ByteBuffer;

public class AmbaStreamSource {
    /**
     * The tag name.
     */
    private final static String TAG = "AmbaStreamSource";

    public static AmbaStreamListener listener = null;

    //Wifi APIs
    public native static int startWifi(String url);
    public native static int stopWifi();

    //Bluetooth APIs
    public native static void startBT();
    public native static void stopBT();
    public native static void recvFromBT(ByteBuffer buf, int len, int type, int pos, long pts);
    public native static void setTimeBase(long base);

    public static void setListener(AmbaStreamListener in)
    {
        listener = in;
    }

    public static void onPlaybackEvent(int playbackstate)
    {
        // Reading the field once means a setListener(null) between the check and the call cannot
        // cause a null dereference.
        AmbaStreamListener current = listener;
        if(current != null)
        {
            current.onStreamViewEvent(playbackstate);
        }
    }
}
