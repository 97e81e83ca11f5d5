/*
 * Runs a tuner screen on a watch. onCreate binds the layout's views, then initSoundObserver asks
 * for microphone permission and registers a UiController as observer of a new SoundAnalyzer;
 * onRequestPermissionsResult calls initSoundObserver again once permission is granted. The
 * displayMessage overloads draw results: plain status text, appended note details, or a reading
 * turned into a closeness rate against the current note, which sets the gauge position, a color
 * from ReturnColor, the texts and a vibration. Idle readings count down an inherited field that
 * can finish the activity, and dumpArray writes a copy of a double array to a file on a background
 * thread.
 */
package com.mitavel.tunerwear;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mitavel.guitartunerwatchservices.DefaultTunerActivity;
import com.mitavel.guitartunerwatchservices.Note;
import com.mitavel.guitartunerwatchservices.SoundAnalyzer;
import com.mitavel.guitartunerwatchservices.UiController;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class TunerActivityOnWatch extends DefaultTunerActivity {
    public enum TrackerName {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
    }

    @Override
    public void dumpArray(final double[] list, final int size) {
        Log.d("GuitarTunerWatch", "Starting File writer thread...");
        // Only the first size entries are copied, so list must hold at least that many; the thread
        // writes this snapshot, so later changes the caller makes to list do not reach the file.
        final double[] arrayCop = new double[size];
        for (int i = 0; i < size; i++) {
            arrayCop[i] = list[i];
        }

        Thread td = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The name carries a random whole number from 0 to 999, for example
                    // Chart_417.data.
                    String fileName = "Chart_" + (int) (Math.random() * 1000) + ".data";
                    FileOutputStream stream = openFileOutput(fileName, Context.MODE_WORLD_READABLE);
                    try (OutputStreamWriter writer = new OutputStreamWriter(stream)) {
                        for (int i = 0; i < size; i++) {
                            writer.write(arrayCop[i] + "\n");
                        }
                        writer.flush();
                    }
                    Log.d("GuitarTunerWatch", "Successfully dumped array in file " + fileName);
                }
                catch (Exception ex) {
                    Log.e("GuitarTunerWatch", ex.getMessage());
                }
            }
        });
        td.start();
    }

    @Override
    public void displayMessage(String text, boolean isSuccess) {
        // Success text uses RGB (34, 139, 34) and failure text uses (255, 36, 0).
        int color = isSuccess ? Color.rgb(34, 139,34) : Color.rgb(255, 36, 0);
        mainMessage.setText(text);
        mainMessage.setTextColor(color);
    }

    @Override
    public void displayMessage(Note note, double freq)
    {
        // The note details are added after whatever mainMessage already shows, separated by a
        // blank line, so repeated calls keep growing the text.
        String text = mainMessage.getText() +
        "\n\n" +
        "Note: " + note.NoteName + note.Octave + "\n" +
        "Frequency: " + note.Frequency + "\n" +
        "MinRange: " + note.MinRange + "\n" +
        "MaxRange: " + note.MaxRange + "\n" +
        "Actual Frequency: " + freq;
        mainMessage.setText(text);
    }

    int[] targetColor = {160, 80, 40};
    int[] awayFromTargetColor = {160, 160, 160};

    @Override
    public int ReturnColor(float rate)
    {
        // Blue stays 0, so only red and green vary with rate.
        float red = 255, green = 255, blue = 0;

        if (rate >= 0.97)
        {
            // At or above 0.97, red falls as rate rises while green stays near full: rate 1 gives
            // (120, 255, 0) and rate 0.97 gives about (124, 248, 0).
            red = 255 - (rate * 135);

            green = 255 - ((1f - rate) * 221);
        }
        else
        {
            // Below 0.97 red stays at 255 because the factor is zero, and green falls linearly:
            // rate 0.5 gives (255, 135, 0) and rate 0 gives (255, 15, 0).
            red = 255 - ((1f - rate) * 0f);

            green = 255 - ((1f - rate) * 240f);
        }

        return Color.rgb((int)red, (int)green, (int)blue);
    }

    @Override
    public void displayMessage(float freq) {
        // Called before any of note's fields are read, so the checks below use the note's values
        // as they stand after this call.
        note.Ajust(freq);
        int color = Color.GRAY;
        int gaugePointValue = 0;
        float rate;

        // The rate measures closeness to the target on the side the reading falls: with MinRange
        // 430, Frequency 440 and freq 435 it is 0.5, and it reaches 1 at the target and 0 at the
        // range edge.
        if (freq < note.Frequency)
            rate = (freq - note.MinRange) / (note.Frequency - note.MinRange);
        else
            rate = (note.MaxRange - freq) / (note.MaxRange - note.Frequency);

        // A reading of exactly 440 or NaN counts as idle; any other reading resets the countdown
        // to 60, so from a reset the 61st idle call in a row finishes the activity, but only when
        // isWereable is set.
        if (freq == 440)
        {
            ciclesInoperableToFinishActivity--;
            if (ciclesInoperableToFinishActivity < 0 && isWereable)
            {
                finish();
            }
        }
        else if(Float.isNaN(freq))
        {
            ciclesInoperableToFinishActivity--;
            if (ciclesInoperableToFinishActivity < 0 && isWereable)
            {
                finish();
            }
        }
        else
        {
            ciclesInoperableToFinishActivity = 60;
            color = ReturnColor(rate);
        }

        // The gauge is centred on 112.5, moving left below the target and right above it: rate 0.5
        // gives 56 below and 168 above.
        if (!Float.isNaN(freq)) {
            if (freq < note.Frequency)
                gaugePointValue = (int) (112.5 - (112.5 * (1f - rate)));
            else
                gaugePointValue = (int) (112.5 + (112.5 * (1f - rate)));
        }

        // Within 3% of the target the pointer snaps to the centre value 112, and the watch
        // vibrates unless the reading is the idle 440.
        if (rate >= 0.97f)
        {
            if (freq != 440 && isWereable)
                TryVibrateDevice();

            gaugePointValue = 112;
        }


        //configuring percent text
        if (textPercent != null && !Float.isNaN(rate))
        {
            if (freq < note.Frequency)
            {
                // The sign shows the side of the target while the number is the closeness rate, so
                // 435 Hz against 440 Hz with MinRange 430 shows -50.00%.
                textPercent.setText("-" + String.format("%.2f", rate * 100) + "%");
            }
            else
            {
                textPercent.setText("+" + String.format("%.2f", rate * 100) + "%");
            }
        }
        else
        {
            textPercent.setText("100.00%");
        }

        //confuguring target frequency
        if (textTargetFreq != null && note.Frequency != 0)
            textTargetFreq.setText(String.format("%.2f", note.Frequency) + " Hz");
        else
            textTargetFreq.setText("440.00 Hz");

        //configuring gauge
        if (graphGauge != null && note.NoteName != null)
        {
            graphGauge.setPointSize(1f);
            graphGauge.setValue(gaugePointValue);
            graphGauge.setPointStartColor(color);
            graphGauge.setPointEndColor(color);
        }

        //configuring note text
        if (textNote != null && note.NoteName != null)
        {
            // A sharp name such as C# is split so the note text shows C and the octave text shows
            // #4.
            textNote.setText(note.NoteName.replace("#", ""));
            textNote.setTextColor(color);
        }
        else
            textNote.setText("A");

        if (textOctave != null && note.Octave != 0)
        {
            if (note.NoteName.indexOf("#") > 0)
                textOctave.setText("#" + note.Octave);
            else
                textOctave.setText("" + note.Octave);

            textOctave.setTextColor(color);
        }
        else
            textOctave.setText("4");

        //configuring frequency text
        if (textFrequency != null && note.NoteName != null)
        {
            textFrequency.setText(String.format("%.2f", freq) + " Hz");
            textFrequency.setTextColor(color);
            textPercent.setTextColor(color);
            textTargetFreq.setTextColor(color);
            mainMessage.setTextColor(color);
        }
        else
        {
            textFrequency.setText("440,00 Hz");
            textFrequency.setTextColor(Color.GRAY);
            textNote.setTextColor(Color.GRAY);
            textOctave.setTextColor(Color.GRAY);
            textPercent.setTextColor(Color.GRAY);
            textTargetFreq.setTextColor(Color.GRAY);
            graphGauge.setPointStartColor(Color.GRAY);
            graphGauge.setPointEndColor(Color.GRAY);
            graphGauge.setValue(112);
        }
    }

    private void TryVibrateDevice()
    {
        try
        {
            // Any failure to get the vibrator or to vibrate is swallowed, so a device without
            // vibration keeps tuning silently.
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(500);
        }
        catch(Exception ex)
        {
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("GuitarTunerWatch", "onCreate()");

        // The layout has to be set before the findViewById calls below, which look up views in it.
        setContentView(R.layout.activity_tuner);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mainMessage = findViewById(R.id.mainMessage);
        graphGauge = findViewById(R.id.graphGauge);
        textNote = findViewById(R.id.textNote);
        textFrequency = findViewById(R.id.textFreq);
        textOctave = findViewById(R.id.textOctave);
        textPercent = findViewById(R.id.textPerc);
        textTargetFreq = findViewById(R.id.textTargetFreq);

        // This flag enables both the idle auto-finish and the vibration in displayMessage(float).
        isWereable = true;

        //define a typeface for texts
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/DS-DIGIT.TTF");
        textFrequency.setTypeface(face);
        textNote.setTypeface(face);

        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // On displays whose width is 280 pixels or less, the frequency text is shrunk to size 20.
        if (size.x <= 280)
        {
            textFrequency.setTextSize(20);
        }

        // The controller must exist before initSoundObserver, which registers it as the analyzer's
        // observer.
        uiController = new UiController(this);
        initSoundObserver();
    }

    /**
     * starts observing the sounds
     */
    public void initSoundObserver()
    {
        if (ContextCompat.checkSelfPermission(TunerActivityOnWatch.this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            // Request code 200 is the value onRequestPermissionsResult matches to retry this
            // method.
            ActivityCompat.requestPermissions(TunerActivityOnWatch.this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    200);
        }
        else
        {
            try
            {
                soundAnalyzer = new SoundAnalyzer();
            }
            catch (Exception e)
            {
                Toast.makeText(this, "The are problems with your microphone :(", Toast.LENGTH_LONG).show();
                Log.e("GuitarTunerWatch", "Exception when instantiating SoundAnalyzer: " + e.getMessage());
                e.printStackTrace();
                // Returning here keeps addObserver from being called when the analyzer could not
                // be created.
                return;
            }
            try
            {
                soundAnalyzer.addObserver(uiController);
            }
            catch (Exception e)
            {
                Toast.makeText(this, "The are problems with ui :(", Toast.LENGTH_LONG).show();
                Log.e("GuitarTunerWatch", "Exception when instantiating SoundAnalyzer: " + e.getMessage());
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode){
            case 200:
                // A grant reruns initSoundObserver, which now passes the permission check and
                // starts the analyzer.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    //reinit the meter
                    initSoundObserver();
                }
                else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    // When Android says a rationale is due, it is shown, and OK requests the permission again.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(TunerActivityOnWatch.this, Manifest.permission.RECORD_AUDIO))
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder(TunerActivityOnWatch.this);
                        alert.setMessage("This permission is important to tuner works.")
                                .setTitle("Important permission required");

                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(TunerActivityOnWatch.this,
                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                        200);
                            }
                        });
                        // If the system asks for no rationale, a denial does nothing further and
                        // the tuner stays without sound input.
                        alert.show();

                    }
                }
                break;
        }
    }

}
