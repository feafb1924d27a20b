/*
 * Rescales a position sample to [0, 1] against the min and max of a sliding window kept in a
 * RingBuffer. The scale is recomputed only periodically, and the last result is returned in
 * between.
 */
package com.calbevo.sdk.algorithms;

import android.support.annotation.Keep;

import java.util.Collections;

public class PositionDetector implements IFilter {

    private RingBuffer<Double> buffer;
    private int counter;
    private double buffered;

    @Keep
    public PositionDetector(int size) {
        buffer = new RingBuffer<>(size, null);
        counter = 0;
        buffered = 0.0f;
    }

    @Override
    @Keep
    public double processSample(double position) {

        buffer.add(position);

        // counter is reset to 0 and then incremented to 1, so scaling first runs on the 5th sample
        // and then on every 4th (9, 13, ...); the first four samples return 0.
        if (counter >= 4) {

            counter = 0;

            // normalizes the sample between the buffer's min and max, clamped to [0, 1]; a flat
            // buffer gives 0
            double min = Collections.min(buffer.getItems());

            double max = Collections.max(buffer.getItems());
            // For example, min 2, max 6 and position 5 give (5 - 2) / 4 = 0.75.
            buffered = max > min ? (position - min) / (max - min) : 0.0f;

            if (buffered < 0) {
                buffered = 0.0f;
            }

            if (buffered > 1) {
                buffered = 1.0f;
            }
        }

        counter++;

        return buffered;
    }
}
