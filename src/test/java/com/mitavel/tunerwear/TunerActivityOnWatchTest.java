/*
 * Robolectric tests of the watch tuner screen: its layout and window flag, and the microphone
 * permission flow. They also cover a pitch shown end to end from a simulated microphone, the idle
 * finish and the failure toast. The rest check what displayMessage, ReturnColor and dumpArray do
 * to the views, gauge, vibrator and files. Tests that listen go through listenUntil, which grants
 * the permission, starts the activity and polls the main looper until a condition holds.
 * clearMicrophone resets the simulated source after each test.
 */
package com.mitavel.tunerwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.TextView;

import com.mitavel.guitartunerwatchservices.CustomGauge;
import com.mitavel.guitartunerwatchservices.Note;
import com.mitavel.guitartunerwatchservices.SoundAnalyzerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TunerActivityOnWatchTest {
    private static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};

    private final ActivityController<TunerActivityOnWatch> controller =
            Robolectric.buildActivity(TunerActivityOnWatch.class);

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private int gaugeValue() {
        // CustomGauge has no getter, so its private value field is read reflectively; 112 is the
        // centre.
        return ReflectionHelpers.getField(controller.get().findViewById(R.id.graphGauge), "value");
    }

    /** Opens the tuner with the microphone granted, and waits until the screen shows what is wanted. */
    private void listenUntil(java.util.function.BooleanSupplier shown) throws InterruptedException {
        // Granted before setup so the permission is in place when the activity is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MICROPHONE);
        controller.setup();
        // Polls for up to 5 seconds, running the main looper each time so work posted to the UI
        // thread reaches the views.
        for (int i = 0; i < 500 && !shown.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.pause();
    }

    @After
    public void clearMicrophone() {
        // The source is set statically on ShadowAudioRecord, so without this a tone provider would
        // also feed later tests.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Runs with a round 280 dp watch configuration and checks the gauge type, the keep-screen-on
     * flag, the text size in pixels and the shared font.
     */
    @Test
    @Config(qualifiers = "w280dp-h280dp-round-watch")
    public void opensTheTunerScreen() {
        TunerActivityOnWatch activity = controller.setup().get();
        assertTrue(activity.findViewById(R.id.graphGauge) instanceof CustomGauge);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        TextView frequency = activity.findViewById(R.id.textFreq);
        assertEquals(20f, frequency.getTextSize(), 0.01);
        assertEquals("fonts/DS-DIGIT.TTF", shadowOf(frequency.getTypeface()).getFontDescription().getFamilyName());
        assertEquals(frequency.getTypeface(), ((TextView) activity.findViewById(R.id.textNote)).getTypeface());
    }

    @Test
    public void asksForTheMicrophoneAndListensOnceGranted() {
        TunerActivityOnWatch activity = controller.setup().pause().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request made during setup must use code 200, the code the result below is delivered
        // with.
        assertEquals(200, request.requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MICROPHONE);
        // The result is delivered by hand; the application grant above is what a later permission
        // check sees.
        activity.onRequestPermissionsResult(200, MICROPHONE, new int[] {PackageManager.PERMISSION_GRANTED});
        controller.resume();
        AudioRecord record = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "soundAnalyzer"), "audioRecord");
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
        controller.pause();
    }

    @Test
    public void aDenialMarkedForARationaleAsksAgain() {
        TunerActivityOnWatch activity = controller.setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // With the rationale flag set, a denial is expected to open a dialog whose positive button
        // requests the permission again, giving a new request object.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        activity.onRequestPermissionsResult(200, MICROPHONE, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void showsTheNoteOfATonePlayedToTheMicrophone() throws InterruptedException {
        // Each read returns a full buffer of a 110 Hz pluck, A2, and played carries the position
        // forward so the tone is continuous across reads.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int played;

            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                System.arraycopy(SoundAnalyzerTest.pluck(110, played, size), 0, samples, offset, size);
                played += size;
                return size;
            }
        });
        listenUntil(() -> text(R.id.textNote).equals("A"));
        assertEquals("2", text(R.id.textOctave));
        // The frequency text is parsed after removing its Hz suffix and may be off by half a
        // hertz.
        assertEquals(110, Float.parseFloat(text(R.id.textFreq).replace(" Hz", "")), 0.5);
    }

    @Test
    public void silenceFinishesTheActivity() throws InterruptedException {
        // No tone source is set, and the test waits for the activity to finish itself.
        listenUntil(() -> controller.get().isFinishing());
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Shadow that makes every AudioRecord report itself uninitialised, so the SoundAnalyzer
     * constructor throws.
     */
    @Implements(AudioRecord.class)
    public static class BrokenMicrophone {
        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Test
    @Config(shadows = BrokenMicrophone.class)
    public void aMicrophoneThatCannotOpenShowsAToast() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MICROPHONE);
        controller.setup();
        assertTrue(ShadowToast.showedToast("The are problems with your microphone :("));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void showsAReading() {
        TunerActivityOnWatch activity = controller.setup().get();
        // 435 Hz is nearest A4 but flat, so the percent text is negative and the gauge sits below
        // its centre.
        activity.displayMessage(435f);
        assertEquals("A", text(R.id.textNote));
        assertEquals("4", text(R.id.textOctave));
        assertEquals("440.00 Hz", text(R.id.textTargetFreq));
        assertTrue(text(R.id.textPerc).startsWith("-"));
        assertTrue(gaugeValue() < 112);
        // 277 Hz is C#4, and the sharp sign is shown with the octave, not with the note name.
        activity.displayMessage(277f);
        assertEquals("C", text(R.id.textNote));
        assertEquals("#4", text(R.id.textOctave));
    }

    @Test
    public void aReadingInTuneCentresTheGaugeAndVibrates() {
        TunerActivityOnWatch activity = controller.setup().get();
        // 440.3 Hz counts as in tune: the gauge is centred at 112 and the vibrator runs for 500
        // ms.
        activity.displayMessage(440.3f);
        assertEquals(112, gaugeValue());
        assertEquals(500, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void noReadingGreysTheScreen() {
        TunerActivityOnWatch activity = controller.setup().get();
        activity.displayMessage(300f);
        // After a NaN the screen is expected to show A at 440 Hz in grey with the gauge centred,
        // not keep the 300 Hz reading.
        activity.displayMessage(Float.NaN);
        assertEquals("440,00 Hz", text(R.id.textFreq));
        assertEquals("A", text(R.id.textNote));
        assertEquals(Color.GRAY, ((TextView) activity.findViewById(R.id.textNote)).getCurrentTextColor());
        assertEquals(112, gaugeValue());
    }

    @Test
    public void exactly440IsIdleAndARealReadingRestartsTheCount() {
        TunerActivityOnWatch activity = controller.setup().get();
        // Readings of exactly 440 count as idle; 60 of them is the same as the default of
        // ciclesInoperableToFinishActivity.
        for (int i = 0; i < 60; i++)
            activity.displayMessage(440f);
        // The 300 Hz reading must restart the idle count, so the activity is not finishing after
        // the first run and finishes only after the later run of idle readings.
        activity.displayMessage(300f);
        activity.displayMessage(440f);
        assertFalse(activity.isFinishing());
        for (int i = 0; i < 60; i++)
            activity.displayMessage(440f);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void colourIsGreenInTuneAndRedderFurtherOff() {
        TunerActivityOnWatch activity = controller.get();
        // A rate of 1 gives green, and 0.5 gives an orange with more red and less green.
        assertEquals(Color.rgb(120, 255, 0), activity.ReturnColor(1f));
        assertEquals(Color.rgb(255, 135, 0), activity.ReturnColor(0.5f));
    }

    @Test
    public void showsStatusTextsAndNoteDetails() {
        TunerActivityOnWatch activity = controller.setup().get();
        TextView message = activity.findViewById(R.id.mainMessage);
        activity.displayMessage("ready", true);
        assertEquals(Color.rgb(34, 139, 34), message.getCurrentTextColor());
        Note note = new Note();
        note.Ajust(441);
        activity.displayMessage(note, 441);
        // The note details are appended after the earlier text and a blank line, beginning with
        // the note name and octave.
        assertTrue(message.getText().toString().startsWith("ready\n\nNote: A4\n"));
        activity.displayMessage("failed", false);
        assertEquals(Color.rgb(255, 36, 0), message.getCurrentTextColor());
    }

    @Test
    public void dumpArrayWritesTheValuesToAChartFile() throws Exception {
        TunerActivityOnWatch activity = controller.setup().get();
        // A size of 2 limits the output to the first two values, one per line.
        activity.dumpArray(new double[] {1.5, 2.5, 3.5}, 2);
        String written = "";
        // Polls up to 5 seconds for a Chart_ file with the expected text, so a write that finishes
        // after dumpArray returns is still seen.
        for (int i = 0; i < 500 && !written.equals("1.5\n2.5\n"); i++) {
            Thread.sleep(10);
            for (File file : activity.getFilesDir().listFiles((dir, name) -> name.matches("Chart_\\d+\\.data")))
                written = new String(Files.readAllBytes(file.toPath()));
        }
        assertEquals("1.5\n2.5\n", written);
    }
}
