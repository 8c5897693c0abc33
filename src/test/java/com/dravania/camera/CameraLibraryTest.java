/*
 * Robolectric checks of the camera library's frame memory and preview controls. The pool tests
 * lend and return buffers and follow counts such as getCurrentSize and getMax as frames move
 * between the free pool, the preshot queue and a write queue. The preview test sets raw camera
 * parameters to drive zoom, exposure and flash, then reads back what PreviewControl wrote. The
 * first test also starts the app through Device, to check the buffers handed to the preview
 * camera.
 */
package com.dravania.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.dravania.camera.controls.PreviewControl;
import com.dravania.camera.memory.BufferManager;
import com.dravania.camera.memory.BufferSet;
import com.dravania.camera.memory.ByteArray;
import com.dravania.camera.memory.ByteArrayManager;
import com.dravania.camera.memory.DirectBuffersArrays;
import com.dravania.camera.memory.JavaArrays;
import com.dravania.camera.memory.NewByteArrayManager;
import com.dravania.sharelens.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** The camera library: frame buffer pools and the preview's camera controls. */
@RunWith(RobolectricTestRunner.class)
public class CameraLibraryTest {

    @Test
    public void bufferManagerLendsFromTheFrontAndTakesBackAtTheEnd() {
        // Starting the app opens the preview camera; its first callback buffer fits 320 by 240
        // pixels at 4 bytes each, 307200 bytes.
        Camera camera = Device.start().getPreviewControl().getCameraInstance();
        assertEquals(320 * 240 * 4, shadowOf(camera).getAddedCallbackBuffers().get(0).length);

        BufferManager sets = new BufferManager(3, 100, 60);
        assertEquals(12, sets.getThumbWidth());
        assertEquals(7, sets.getThumbHeight());
        // a and b are the first two sets from the front of the pool.
        BufferSet a = sets.getFreeBufferSet();
        BufferSet b = sets.getFreeBufferSet();
        // a goes to the back, so the next lend is the third set, not a.
        sets.returnBufferSet(a);
        BufferSet c = sets.getFreeBufferSet();
        // a comes out last; with all three lent, the pool answers null rather than growing.
        assertSame(a, sets.getFreeBufferSet());
        assertNull(sets.getFreeBufferSet());
        // Each set's pixel array holds the full frame: 100 by 60 at 4 bytes, 24000.
        assertEquals(100 * 60 * 4, c.getPixels().length);
    }

    @Test
    public void preshotQueueRecyclesItsOldestFrame() {
        NewByteArrayManager m = new NewByteArrayManager(new DirectBuffersArrays());
        m.allocateArrays(5000, 2000, false, false, 0); // 10 such frames fill its 100 MB
        assertEquals(10, m.getMax());
        // A request above the slot count is capped at getMax, 10.
        m.setPreshotQueueSize(50);
        assertEquals(10, m.getPreshotQueueSize());
        m.setPreshotQueueSize(3);
        ByteArray[] shot = new ByteArray[5];
        // With a queue of 3, the fourth and fifth frames reuse the buffers of the first and
        // second.
        for (int i = 0; i < 5; i++) {
            shot[i] = m.getNextPreshotBuffer();
            // Timestamps are 0, 100, 200, 300 and 400; the queue keeps the last three, 200 to 400.
            shot[i].setTimestamp(100 * i);
            m.addRecordedPreshot(shot[i]);
        }
        assertSame(shot[0], shot[3]);
        assertSame(shot[1], shot[4]);
        // 7 free: 10 slots minus the 3 the queue holds.
        assertEquals(7, m.getCurrentSize());
        assertEquals(3, m.getPreshotStats().shots);
        // The span is the newest kept timestamp minus the oldest: 400 - 200 = 200.
        assertEquals(200, m.getPreshotStats().milliseconds);
        assertEquals(1, m.getPreshotThumbs().size());
        assertSame(shot[0].getThumbnailPixels(), m.getPreshotThumbs().get(0));

        m.setPreshotQueueSize(1); // the two oldest go back to the pool
        // 7 + 2 = 9 free afterwards.
        assertEquals(9, m.getCurrentSize());
        assertEquals(0, m.getPreshotStats().shots);
        BlockingQueue<Object> writes = new ArrayBlockingQueue<Object>(5);
        // The move hands over the one frame kept, the newest (timestamp 400, in the buffer first
        // lent as shot[1]), and empties the queue.
        assertEquals(1, m.movePreRecordsToWriteQueue(writes));
        assertSame(shot[1], writes.poll());

        m.setPreshotQueueSize(3);
        // Two new frames are taken from the 9 free, leaving 7.
        m.addRecordedPreshot(m.getNextPreshotBuffer());
        m.addRecordedPreshot(m.getNextPreshotBuffer());
        assertEquals(7, m.getCurrentSize());
        // Cancelling sends the queued frames back to the pool rather than to a write queue, so
        // nothing is left to move.
        m.cancelPreshotBuffers();
        assertEquals(9, m.getCurrentSize());
        assertEquals(0, m.movePreRecordsToWriteQueue(writes));

        NewByteArrayManager many = new NewByteArrayManager(new JavaArrays());
        many.allocateArrays(40, 30, true, false, -100); // -100: up to 1000 slots
        assertEquals(1000, many.getMax());
        many.setPreshotQueueSize(150);
        // 200 frames 10 ms apart overflow the 150-frame queue, so the first 50 (t = 0..490) are
        // recycled.
        for (int i = 0; i < 200; i++) {
            ByteArray frame = many.getNextPreshotBuffer();
            frame.setTimestamp(10 * i);
            many.addRecordedPreshot(frame);
        }
        assertEquals(150, many.getPreshotStats().shots); // the newest, t = 500..1990 ms
        // 1990 - 500 = 1490.
        assertEquals(1490, many.getPreshotStats().milliseconds);
        // Only the 150 queued buffers are out, because recycling reuses buffers instead of taking
        // new ones from the pool.
        assertEquals(1000 - 150, many.getCurrentSize());
    }

    @Test
    public void storesDeliverTheirOwnCountAndKeepOrCopyFrames() {
        NewByteArrayManager copies = new NewByteArrayManager(new JavaArrays());
        copies.allocateArrays(16, 16, true, false, -100); // -100: the store ignores the count asked
        assertEquals(1000, copies.getMax());
        NewByteArrayManager keeps = new NewByteArrayManager(new DirectBuffersArrays());
        keeps.allocateArrays(16, 16, true, false, -100);
        // The same request gives only 100 slots with direct buffers.
        assertEquals(100, keeps.getMax());
        byte[] frame = new byte[256];
        ByteArray copy = copies.getFreeBuffer();
        ByteArray kept = keeps.getFreeBuffer();
        // putData into the JavaArrays buffer copies the bytes, while the direct-buffer one keeps
        // frame itself, so the later write to frame[0] shows only in kept.
        copy.putData(frame);
        kept.putData(frame);
        frame[0] = 7;
        assertEquals(0, copy.getData()[0]);
        assertEquals(7, kept.getData()[0]);
    }

    @Test
    public void byteArrayManagerCountsAndLendsLastInFirstOut() {
        ByteArrayManager m = new ByteArrayManager();
        // allocateArrays returns the slot count it set up: 20 without the third argument set, 50
        // with it, and 1000 for a count of -100; each call replaces the one before, as the
        // 1000/1000 below shows.
        assertEquals(20, m.allocateArrays(64, 48, false, false, 0));
        assertEquals(50, m.allocateArrays(64, 48, true, false, 0));
        assertEquals(1000, m.allocateArrays(64, 48, true, false, -100));
        ByteArray a = m.getFreeBuffer();
        ByteArray b = m.getFreeBuffer();
        byte[] frame = new byte[64 * 48];
        frame[0] = 9;
        a.putData(frame);
        assertEquals(9, a.getData()[0]);
        // Returned buffers go on top of a stack, so b, returned last, is lent first.
        m.returnBuffer(a);
        m.returnBuffer(b);
        assertEquals("1000/1000", m.getStats());
        assertSame(b, m.getFreeBuffer());
        assertSame(a, m.getFreeBuffer());
        // 998 more lends empty the pool: 1000 minus a and b.
        for (int i = 0; i < 998; i++) {
            m.getFreeBuffer();
        }
        assertNull(m.getFreeBuffer());
    }

    @Test
    public void previewControlZoomsExposesAndFlashes() throws Exception {
        PreviewControl preview = new PreviewControl(RuntimeEnvironment.getApplication());
        preview.setCameraId(0);
        preview.setCameraInitializeListener(null); // no listener while the camera is open
        Camera.Parameters p = preview.getCameraInstance().getParameters();
        // Zoom is switched on through raw parameter strings; the ratios are percentages, one for
        // each step from 0 to 10.
        p.set("zoom-supported", "true");
        p.set("max-zoom", 10);
        p.set("zoom-ratios", "100,110,120,130,140,150,160,170,180,190,200");
        // Zoom moves by a delta from the current step: 0 + 6 = 6, whose ratio 160 prints as 1.6x.
        assertEquals(6, preview.changeZoom(6));
        assertEquals("1.6x", preview.getZoomValueAsString());
        // 6 + 6 = 12 is clamped to max-zoom 10, and 10 - 20 is clamped to 0.
        assertEquals(10, preview.changeZoom(6));
        assertEquals(0, preview.changeZoom(-20));
        assertEquals(0, p.getZoom());

        p.set("zoom-action", "zoom-stop"); // optical zoom
        // With a zoom-action key present, changes drive a motor instead: a positive delta starts
        // tele, a delta against the running direction stops it, and a further delta then starts
        // the other way.
        preview.changeZoom(2);
        assertEquals("optical-tele-start", p.get("zoom-action"));
        preview.changeZoom(-2);
        assertEquals("zoom-stop", p.get("zoom-action"));
        preview.changeZoom(-2);
        assertEquals("optical-wide-start", p.get("zoom-action"));
        preview.changeZoom(2);
        assertEquals("zoom-stop", p.get("zoom-action"));
        preview.changeZoom(-2);
        // Right after a start, the check leaves the motor running.
        preview.checkOpticalZoomStop();
        assertEquals("optical-wide-start", p.get("zoom-action"));
        Thread.sleep(120); // the stop goes by the wall clock
        preview.checkOpticalZoomStop();
        assertEquals("zoom-stop", p.get("zoom-action"));

        // Compensation indices run from -12 to 12 in steps of a sixth of a stop; the control maps
        // them onto steps 0..144, with 72 at index 0.
        p.set("min-exposure-compensation", -12);
        p.set("max-exposure-compensation", 12);
        p.set("exposure-compensation-step", "0.166667");
        assertEquals(144, preview.getExposureSteps());
        preview.setExposureFromStep(72);
        assertEquals(0, p.getExposureCompensation());
        // Reading back converts the index to the same step, so at these points the mapping
        // round-trips.
        assertEquals(72, preview.getStepFromExposure());
        preview.setExposureFromStep(144);
        assertEquals(12, p.getExposureCompensation());
        assertEquals(144, preview.getStepFromExposure());

        // The torch sets torch mode, flash-on-shoot sets on, and turning the light off then leaves
        // off, not on.
        preview.setFlashlight(true);
        assertEquals("torch", p.getFlashMode());
        preview.setFlashOnShoot(true);
        assertEquals("on", p.getFlashMode());
        preview.setFlashlight(false);
        assertEquals("off", p.getFlashMode());
        // When the camera lists no on mode, flash-on-shoot leaves the mode at off.
        shadowOf(p).setSupportedFlashModes("off", "torch");
        preview.setFlashOnShoot(true);
        assertEquals("off", p.getFlashMode());
    }
}
