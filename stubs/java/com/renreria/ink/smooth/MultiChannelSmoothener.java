// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.smooth;

import java.nio.FloatBuffer;

/**
 * Smooths the enabled channels of a stream of points with a running average: each value moves
 * half way from the last smoothed value to the new one. Other channels pass unchanged.
 */
public class MultiChannelSmoothener {

    private final int stride;
    private final boolean[] enabled;
    private final float[] last;
    private boolean started;

    public MultiChannelSmoothener(int stride) {
        this.stride = stride;
        enabled = new boolean[stride];
        last = new float[stride];
    }

    public void enableChannel(int channel) {
        enabled[channel] = true;
    }

    public void reset() {
        started = false;
    }

    public SmoothingResult smooth(FloatBuffer points, int size, boolean isLastPart) {
        FloatBuffer out = FloatBuffer.allocate(size);
        for (int i = 0; i < size; i++) {
            int channel = i % stride;
            float value = points.get(i);
            if (enabled[channel] && started) value = (last[channel] + value) / 2;
            last[channel] = value;
            out.put(value);
            if (channel == stride - 1) started = true;
        }
        out.flip();
        if (isLastPart) started = false;
        return new SmoothingResult(out, size);
    }

    public static class SmoothingResult {
        private final FloatBuffer smoothedPoints;
        private final int size;

        SmoothingResult(FloatBuffer smoothedPoints, int size) {
            this.smoothedPoints = smoothedPoints;
            this.size = size;
        }

        public FloatBuffer getSmoothedPoints() {
            return smoothedPoints;
        }

        public int getSize() {
            return size;
        }
    }
}
