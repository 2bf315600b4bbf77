package com.evvelin.xcertplay.media;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;

/**
 * Queue of video decode jobs, bounded by a frame count and a total byte size.
 */
public final class VideoDecodeQueue {
    private static final int VIDEO_FRAME_CAP = 60;
    private static final int VIDEO_BYTE_CAP = 8 * 1024 * 1024;

    public int dropped;
    public long frameBytes;
    public int frames;
    public final LinkedBlockingQueue<VideoJob> jobs = new LinkedBlockingQueue<>();

    public final synchronized int depth() {
        return frames;
    }

    /** Removes every queued frame and resync marker. */
    public final synchronized void discardFrames() {
        Iterator<VideoJob> iterator = jobs.iterator();
        while (iterator.hasNext()) {
            VideoJob job = iterator.next();
            if (job instanceof VideoJob.Frame) {
                iterator.remove();
                frames--;
                frameBytes -= ((VideoJob.Frame) job).nalus.length;
                dropped++;
            } else if (job instanceof VideoJob.Resync) {
                iterator.remove();
            }
        }
        if (frames < 0) frames = 0;
        if (frameBytes < 0) frameBytes = 0;
    }

    /**
     * Offer a job; above the caps, all queued frames are dropped and a resync marker is queued.
     * A single frame larger than the byte cap is dropped.
     */
    public final synchronized void offer(VideoJob job) {
        if (job instanceof VideoJob.Frame) {
            VideoJob.Frame frame = (VideoJob.Frame) job;
            // Example: with 60 frames queued, or 7 MiB queued and a 2 MiB frame arriving, the
            // whole backlog is flushed before this frame is added.
            if (frames >= VIDEO_FRAME_CAP || frameBytes + frame.nalus.length > VIDEO_BYTE_CAP) {
                discardFrames();
                // discardFrames also removes older markers, so the flush leaves a single Resync
                // ahead of the incoming frame.
                jobs.offer(VideoJob.Resync.INSTANCE);
            }
            // An oversized frame is dropped after the flush, so the queue is left holding only the
            // Resync marker.
            if (frame.nalus.length > VIDEO_BYTE_CAP) {
                dropped++;
                return;
            }
            frames++;
            frameBytes += frame.nalus.length;
        }
        // Non-frame jobs bypass both caps and the counters.
        jobs.offer(job);
    }

    /** Take the oldest job, waiting at most 5 ms. */
    public final VideoJob poll() throws InterruptedException {
        // This waits outside the lock, so offer is not blocked. It returns null after 5 ms with
        // nothing queued. Counters are adjusted afterwards under the lock and floored at zero.
        VideoJob job = jobs.poll(5L, TimeUnit.MILLISECONDS);
        if (job instanceof VideoJob.Frame) {
            VideoJob.Frame frame = (VideoJob.Frame) job;
            synchronized (this) {
                if (frames > 0) frames--;
                frameBytes = Math.max(0, frameBytes - frame.nalus.length);
            }
        }
        return job;
    }

    /**
     * Drops every queued job older than the newest queued keyframe, so the next poll
     * returns that keyframe. Returns false when no keyframe is queued.
     */
    public final synchronized boolean skipToNewestKeyFrame(Function1<byte[], Boolean> isKeyFrame) {
        ArrayList<VideoJob.Frame> queuedFrames = new ArrayList<>();
        for (VideoJob job : jobs) {
            if (job instanceof VideoJob.Frame) {
                queuedFrames.add((VideoJob.Frame) job);
            }
        }
        // Search from the newest frame backwards.
        VideoJob.Frame keyframe = null;
        ListIterator<VideoJob.Frame> reverse = queuedFrames.listIterator(queuedFrames.size());
        while (reverse.hasPrevious()) {
            VideoJob.Frame candidate = reverse.previous();
            // The callback receives each frame's NAL unit bytes.
            if (isKeyFrame.invoke(candidate.nalus)) {
                keyframe = candidate;
                break;
            }
        }
        if (keyframe == null) {
            return false;
        }

        Iterator<VideoJob> iterator = jobs.iterator();
        while (iterator.hasNext()) {
            VideoJob job = iterator.next();
            // Identity comparison stops at that exact keyframe. Jobs after it stay queued, and
            // non-frame, non-Resync jobs before it are kept too.
            if (job == keyframe) {
                break;
            } else if (job instanceof VideoJob.Frame) {
                iterator.remove();
                frames--;
                frameBytes -= ((VideoJob.Frame) job).nalus.length;
                dropped++;
            } else if (job instanceof VideoJob.Resync) {
                iterator.remove();
            }
        }
        if (frames < 0) {
            frames = 0;
        }
        if (frameBytes < 0) {
            frameBytes = 0;
        }
        return true;
    }
}
