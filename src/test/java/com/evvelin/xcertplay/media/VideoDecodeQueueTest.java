/*
 * Checks the two ways VideoDecodeQueue sheds backlog. A frame cap flushes everything queued and
 * puts a Resync marker ahead of the new frame. A skip drops every frame before the newest key
 * frame.
 */
package com.evvelin.xcertplay.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VideoDecodeQueueTest {
    @Test
    public void frameCapFlushesBacklogBehindResync() throws InterruptedException {
        VideoDecodeQueue queue = new VideoDecodeQueue();
        for (int i = 0; i < 60; i++) {
            queue.offer(new VideoJob.Frame(new byte[10]));
        }
        VideoJob.Frame next = new VideoJob.Frame(new byte[10]);
        // The 61st frame crosses the cap. Depth counts frames only, so the marker is not included
        // in it.
        queue.offer(next);
        assertEquals(1, queue.depth());
        assertEquals(60, queue.dropped);
        assertSame(VideoJob.Resync.INSTANCE, queue.poll());
        assertSame(next, queue.poll());
        assertEquals(0, queue.frameBytes);
    }

    @Test
    public void skipsToNewestKeyFrame() throws InterruptedException {
        VideoDecodeQueue queue = new VideoDecodeQueue();
        VideoJob.Frame key = new VideoJob.Frame(new byte[]{5});
        queue.offer(new VideoJob.Frame(new byte[]{5}));
        queue.offer(new VideoJob.Frame(new byte[]{1}));
        queue.offer(key);
        VideoJob.Frame after = new VideoJob.Frame(new byte[]{1});
        queue.offer(after);
        // The predicate sees each frame's bytes, and here a leading 5 marks a key frame. When the
        // newest key frame already heads the queue, nothing is dropped and false is returned.
        assertTrue(queue.skipToNewestKeyFrame(nalus -> nalus[0] == 5));
        assertEquals(2, queue.depth());
        assertSame(key, queue.poll());
        assertSame(after, queue.poll());
        assertFalse(queue.skipToNewestKeyFrame(nalus -> nalus[0] == 5));
    }
}
