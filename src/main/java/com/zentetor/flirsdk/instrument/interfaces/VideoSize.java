/*
 * Fixed frame sizes as width and height pairs, with lookup by width.
 */
package com.zentetor.flirsdk.instrument.interfaces;

public enum VideoSize {
    EXTRA_LARGE(1024, 768),
    LARGE(640, 480),
    MEDIUM(320, 240),
    SMALL(160, 120),
    EXTRA_SMALL(80, 60),
    FLIR_ONE(480, 640),
    FLIR_ONE_LANDSCAPE(640, 480);

    private final int mHeight;
    private final int mWidth;

    private VideoSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    /**
     * Returns the first constant in declaration order with that width, so 640 yields LARGE rather
     * than FLIR_ONE_LANDSCAPE and 480 yields FLIR_ONE. Any unmatched width falls back to MEDIUM.
     */
    public static VideoSize getBySize(int width) {
        VideoSize medium = MEDIUM;
        for (VideoSize value : values()) {
            if (value.mWidth == width) {
                return value;
            }
        }
        return medium;
    }

    public int getHeight() {
        return this.mHeight;
    }

    public int getWidth() {
        return this.mWidth;
    }
}
