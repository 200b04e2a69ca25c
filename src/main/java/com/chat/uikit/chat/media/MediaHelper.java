/*
 * Holds static sizing and duration helpers, plus a small lock that lets one caller run at a time
 * until finish ends it for good.
 */
package com.chat.uikit.chat.media;

public final class MediaHelper {
    private boolean finished;
    private boolean running;

    public static int[] computeFitRect(int width, int height, int boxWidth, int boxHeight) {
        if (width <= 0 || height <= 0 || boxWidth <= 0 || boxHeight <= 0) {
            throw new IllegalArgumentException();
        }
        double boxRatio = (double) boxWidth / (double) boxHeight;
        int targetWidth = width;
        int targetHeight = height;
        // Example: a 1920x1080 source in a 1x1 box has ratio 1.78 > 1, so the width shrinks to
        // 1080 and the crop is {420, 0, 1080, 1080}.
        if (((double) width) / ((double) height) > boxRatio) {
            targetWidth = Math.max(1, (int) (((double) height) * boxRatio));
        } else {
            targetHeight = Math.max(1, (int) (((double) width) / boxRatio));
        }
        // Returns {x, y, width, height} for a centred crop.
        return new int[]{(width - targetWidth) / 2, (height - targetHeight) / 2, targetWidth, targetHeight};
    }

    public synchronized boolean acquireSlot(int slot) {
        // Only one holder at a time. Once finish runs, this always returns false. The slot must be
        // from 1 to 9, and its value is not otherwise used.
        if (running || finished || slot < 1 || slot > 9) {
            return false;
        }
        running = true;
        return true;
    }

    public static boolean isLongDuration(long durationMs) {
        return durationMs >= 60000L;
    }

    public synchronized void finish() {
        finished = true;
        running = false;
    }

    /**
     * Unlike finish, this frees the lock so that acquireSlot can succeed again.
     */
    public synchronized void stop() {
        running = false;
    }
}
