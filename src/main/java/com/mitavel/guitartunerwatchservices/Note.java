package com.mitavel.guitartunerwatchservices;

/**
 * An equal-tempered note (A4 = 440 Hz) with the range that belongs to it: half a semitone below
 * and above its frequency.
 */
public class Note {
    private static final String[] NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    public String NoteName;
    public int Octave;
    public float Frequency;
    public float MinRange;
    public float MaxRange;

    /** Becomes the note nearest to freq; NaN clears it. */
    public void Ajust(float freq) {
        if (Float.isNaN(freq)) {
            NoteName = null;
            Octave = 0;
            Frequency = MinRange = MaxRange = 0;
            return;
        }
        // Semitones from C0; A4 is 57 of them above it.
        int semitones = (int) Math.round(12 * Math.log(freq / 440.0) / Math.log(2)) + 57;
        NoteName = NAMES[Math.floorMod(semitones, 12)];
        Octave = Math.floorDiv(semitones, 12);
        double exact = 440.0 * Math.pow(2, (semitones - 57) / 12.0);
        Frequency = (float) exact;
        MinRange = (float) (exact * Math.pow(2, -1 / 24.0));
        MaxRange = (float) (exact * Math.pow(2, 1 / 24.0));
    }
}
