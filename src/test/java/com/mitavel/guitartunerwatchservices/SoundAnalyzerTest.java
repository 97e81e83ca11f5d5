/*
 * Checks frequencyOf on synthetic plucked tones from 70 to 1000 Hz, allowing half a percent of
 * error.
 */
package com.mitavel.guitartunerwatchservices;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundAnalyzerTest {
    /** A plucked-string-like tone: the fundamental and five weaker harmonics. */
    public static short[] pluck(double frequency, int offset, int size) {
        short[] samples = new short[size];
        for (int i = 0; i < size; i++) {
            double value = 0;
            for (int harmonic = 1; harmonic <= 6; harmonic++)
                value += Math.sin(2 * Math.PI * frequency * harmonic * (offset + i) / 44100) / harmonic;
            // The amplitudes add up to 2.45, so samples stay within ±19600, inside the short
            // range.
            samples[i] = (short) (value * 8000);
        }
        return samples;
    }

    @Test
    public void aToneWithHarmonicsGivesItsFundamental() {
        for (double frequency : new double[] {70, 82.41, 196, 329.63, 659.26, 1000})
            assertEquals(frequency, SoundAnalyzer.frequencyOf(pluck(frequency, 0, 4096)), frequency * 0.005);
    }
}
