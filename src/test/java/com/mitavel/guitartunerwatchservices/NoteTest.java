/*
 * Tests that Note.Ajust picks the nearest equal-tempered note, gives it a range of half a semitone
 * each side, numbers octaves from C, and clears everything on NaN.
 */
package com.mitavel.guitartunerwatchservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NoteTest {
    private final Note note = new Note();

    private String ajust(float freq) {
        note.Ajust(freq);
        return note.NoteName + note.Octave;
    }

    @Test
    public void picksTheNearestNoteWithItsRangeAndChangesOctaveAtC() {
        assertEquals("A4", ajust(441));
        assertEquals(440f, note.Frequency, 0.001);
        // The range is 440 × 2^(∓1/24), about 427.47 and 452.89 Hz.
        assertEquals(427.47f, note.MinRange, 0.01);
        assertEquals(452.89f, note.MaxRange, 0.01);
        assertEquals("C#4", ajust(277));
        assertEquals("C4", ajust(261.7f));
        // 246.8 Hz is nearest B, one semitone under C4, so the octave number drops to 3.
        assertEquals("B3", ajust(246.8f));
        assertEquals("E2", ajust(82.5f));
    }

    @Test
    public void notANumberClearsTheNote() {
        ajust(441);
        ajust(Float.NaN);
        assertNull(note.NoteName);
        assertEquals(0, note.Octave);
        assertEquals(0f, note.Frequency + note.MinRange + note.MaxRange, 0);
    }
}
