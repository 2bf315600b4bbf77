/*
 * Picks an encoding size and frame rate by trying scaled-down versions of the source against a
 * capability check, and computes the next lower percentage ceiling after an earlier attempt.
 */
package com.renbedor.v11;

public final class VideoPolicy {

    public interface Limits {
        boolean supports(int width, int height, int fps);
    }

    public static final class Profile {
        public final int width;
        public final int height;
        public final int fps;

        public Profile(int width, int height, int fps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }

        @Override
        public String toString() {
            return width + "×" + height + " · " + fps + " 帧";
        }
    }

    public static Profile choose(int width, int height, int fps, int maxPercent, Limits limits) {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("Invalid video size");
        int[] steps = {100, 80, 70, 60, 50};
        for (int step : steps) {
            // Steps above maxPercent are skipped; each allowed step tries 60 fps first, only when
            // at least 60 was asked, then 30. Example: 1920x1080 with maxPercent 80 first tries
            // 1536x864. With null limits nothing matches and the fallback below runs.
            if (step <= maxPercent) {
                int w = even(width * step / 100);
                int h = even(height * step / 100);
                if (fps >= 60 && limits != null && limits.supports(w, h, 60)) {
                    return new Profile(w, h, 60);
                }
                if (limits != null && limits.supports(w, h, 30)) {
                    return new Profile(w, h, 30);
                }
            }
        }

        // No scaled candidate is supported: fit the source into a 1280x800
        // bound in the source's orientation, capped by maxPercent, at 30 fps.
        int boundW = width >= height ? 1280 : 800;
        int boundH = width >= height ? 800 : 1280;
        // Example: 2560x1600 at maxPercent 100 gives min(1.0, 0.5, 0.5) = 0.5, so the result is
        // 1280x800 at 30 fps.
        double factor = Math.min(1.0, maxPercent / 100.0);
        factor = Math.min(factor, Math.min(boundW / (double) width,
                boundH / (double) height));
        return new Profile(even((int) (width * factor)),
                even((int) (height * factor)), 30);
    }

    public static int nextCeiling(int previousWidth, int fullWidth) {
        // Example: 1536 of 1920 gives 80, and 70 is returned because the step must be strictly
        // below; 35 gives 25 and 15 gives 10. A zero fullWidth throws ArithmeticException.
        int current = (int) ((long) previousWidth * 100L / fullWidth);
        int[] steps = {80, 70, 60, 50, 40};
        for (int step : steps)
            if (step < current) return step;
        return Math.max(10, current - 10);
    }

    static int even(int value) {
        // Clearing the low bit rounds down to even, so 1537 becomes 1536, and the result is never
        // below 2.
        return Math.max(2, value & ~1);
    }
}
