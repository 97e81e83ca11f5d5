/*
 * Records 44.1 kHz mono 16-bit microphone audio on a background thread, and for every full
 * 4096-sample frame it notifies observers with the pitch from frequencyOf. start must come before
 * stop: start begins recording and spawns the reader thread. stop clears the volatile running
 * flag, joins the reader once its current frame is done, and then stops recording. Observers are
 * called on the reader thread.
 */
package com.mitavel.guitartunerwatchservices;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Observable;

/**
 * Records the microphone and hands its observers one Float a frame: the fundamental frequency
 * in Hz, or NaN when the frame is too quiet or holds no tone.
 */
public class SoundAnalyzer extends Observable {
    /**
     * The lag bounds below work out to 36 and 735 samples.
     */
    private static final int SAMPLE_RATE = 44100, FRAME_SIZE = 4096;
    // Lags for tones from 60 Hz up to 1200 Hz, wider than a guitar's range.
    private static final int MIN_LAG = SAMPLE_RATE / 1200, MAX_LAG = SAMPLE_RATE / 60;
    private static final double SILENCE_RMS = 100, TONE_THRESHOLD = 0.15;

    private final AudioRecord audioRecord;
    private volatile boolean running;
    private Thread reader;

    public SoundAnalyzer() throws Exception {
        // The size is in bytes, so FRAME_SIZE * 2 holds one full frame of 16-bit samples unless
        // the platform minimum is larger.
        int bufferSize = Math.max(FRAME_SIZE * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            throw new Exception("The microphone could not be opened");
        }
    }

    public void start() {
        audioRecord.startRecording();
        running = true;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] frame = new short[FRAME_SIZE];
                while (running) {
                    // read can return fewer samples than asked, so the loop fills the frame in
                    // pieces; a negative count is an error code and ends the thread.
                    for (int read = 0; read < FRAME_SIZE; ) {
                        int count = audioRecord.read(frame, read, FRAME_SIZE - read);
                        if (count < 0)
                            return;
                        read += count;
                    }
                    // Observable delivers nothing unless setChanged is called first, and
                    // notifyObservers clears the flag again.
                    setChanged();
                    notifyObservers(frequencyOf(frame));
                }
            }
        });
        reader.start();
    }

    public void stop() {
        running = false;
        try {
            reader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
    }

    /**
     * The YIN estimate: the first lag whose cumulative mean normalised difference falls below the
     * threshold, at its local minimum, refined by a parabola through its neighbours.
     */
    static float frequencyOf(short[] frame) {
        double energy = 0;
        for (short sample : frame)
            energy += sample * sample;
        if (Math.sqrt(energy / frame.length) < SILENCE_RMS)
            return Float.NaN;

        // window is 3360 samples, so frame[i + lag] reaches index 4095 at the largest lag, 736.
        int window = frame.length - MAX_LAG - 1;
        double[] normalised = new double[MAX_LAG + 2];
        double sum = 0;
        for (int lag = 1; lag <= MAX_LAG + 1; lag++) {
            double difference = 0;
            for (int i = 0; i < window; i++) {
                double delta = frame[i] - frame[i + lag];
                difference += delta * delta;
            }
            sum += difference;
            // Each difference is divided by the running mean of the differences up to this lag, so
            // a value under TONE_THRESHOLD marks a lag far closer to a period than the average
            // lag.
            normalised[lag] = difference * lag / sum;
        }
        for (int lag = MIN_LAG; lag <= MAX_LAG; lag++) {
            if (normalised[lag] < TONE_THRESHOLD) {
                // Walks on to the local minimum, stopping at MAX_LAG so that lag + 1 stays within
                // the filled array.
                while (lag < MAX_LAG && normalised[lag + 1] < normalised[lag])
                    lag++;
                double before = normalised[lag - 1], at = normalised[lag], after = normalised[lag + 1];
                double curve = before - 2 * at + after;
                // Vertex of the parabola: for 0.2, 0.1 and 0.16 around lag 100 the shift is 0.04 /
                // 0.32 = 0.125, giving 44100 / 100.125 ≈ 440.45 Hz.
                double shift = curve == 0 ? 0 : (before - after) / (2 * curve);
                return (float) (SAMPLE_RATE / (lag + shift));
            }
        }
        return Float.NaN;
    }
}
