/*
 * Robolectric tests drive the stream view and the static stream source, checking the playback
 * event codes they report. Before each test, a fresh view is built and the source's listener is
 * set to push codes onto a blocking queue. The expect helper then takes codes from that queue in
 * order. Wi-Fi input comes from local files or a local TCP socket, and Bluetooth input is fed
 * through recvFromBT.
 */
package com.brisavio.streamview;

import static com.brisavio.streamview.AmbaStreamListener.*;
import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmbaStreamViewTest {
    /**
     * A blocking queue lets the test thread wait for events that may arrive from another thread.
     */
    private final LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    private AmbaStreamView view;

    @Before
    public void createView() {
        view = new AmbaStreamView(RuntimeEnvironment.getApplication());
        AmbaStreamSource.setListener(events::add);
    }

    private void expect(int... expected) throws InterruptedException {
        // Each code waits up to ten seconds; a timeout yields null, which fails the comparison.
        for (int event : expected)
            assertEquals((Integer) event, events.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void viewFromAttributeSet() {
        new AmbaStreamView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
    }

    @Test
    public void startAndStop() {
        view.setRendererDensity(2f);
        view.start();
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        view.stop();
        // The repeated stop checks that stopping twice is accepted and leaves on-demand rendering.
        view.stop();
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
    }

    @Test
    public void lastListenerGetsEvents() {
        // This listener fails the test if called, so replacing it proves only the latest listener
        // gets events.
        AmbaStreamSource.setListener(event -> fail());
        AmbaStreamSource.setListener(events::add);
        AmbaStreamSource.onPlaybackEvent(PLAYING);
        assertEquals(1, events.size());
        // With no listener set, the next event must simply not throw.
        AmbaStreamSource.setListener(null);
        AmbaStreamSource.onPlaybackEvent(PLAYING);
    }

    @Test
    public void wifi() throws Exception {
        AmbaStreamSource.startWifi("src/test/resources/clip.mp4");
        expect(BUFFERING, PLAYING);
        AmbaStreamSource.startWifi("");
        expect(INVALID_URL);
        AmbaStreamSource.startWifi("src/test/resources/tone.m4a");
        expect(INVALID_STREAM);
    }

    @Test(timeout = 10000)
    public void stopWifiEndsBlockedRead() throws Exception {
        // Port zero picks a free port; the accepted socket never sends data, so stopWifi must end
        // a blocked read before the ten-second timeout.
        try (ServerSocket camera = new ServerSocket(0)) {
            AmbaStreamSource.startWifi("tcp://127.0.0.1:" + camera.getLocalPort());
            camera.accept();
            assertEquals(0, AmbaStreamSource.stopWifi());
        }
    }

    private static void send(byte[] frame) {
        // Four zero bytes precede the frame, so a 13-byte payload gives a 17-byte direct buffer.
        ByteBuffer buf = ByteBuffer.allocateDirect(4 + frame.length).put(new byte[4]).put(frame);
        AmbaStreamSource.recvFromBT(buf, frame.length, 0, 4, 1040);
    }

    @Test
    public void bluetooth() throws Exception {
        AmbaStreamSource.startBT();
        AmbaStreamSource.setTimeBase(1000);
        send(Files.readAllBytes(Paths.get("src/test/resources/frame.h264")));
        expect(BUFFERING, PLAYING);
        // Starting again without a stop, then sending non-video bytes, must report buffering
        // followed by an invalid stream.
        AmbaStreamSource.startBT();
        send("no video here".getBytes());
        expect(BUFFERING, INVALID_STREAM);
        AmbaStreamSource.stopBT();
        AmbaStreamSource.stopBT();
    }
}
