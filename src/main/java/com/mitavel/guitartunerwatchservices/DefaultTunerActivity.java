package com.mitavel.guitartunerwatchservices;

import android.app.Activity;
import android.widget.TextView;

/**
 * The tuner screen that a device's activity fills in: it holds the views and the reading state,
 * and listens while the activity is in front.
 */
public abstract class DefaultTunerActivity extends Activity {
    protected TextView mainMessage, textNote, textFrequency, textOctave, textPercent, textTargetFreq;
    protected CustomGauge graphGauge;
    protected Note note = new Note();
    protected boolean isWereable;
    protected int ciclesInoperableToFinishActivity = 60;
    protected UiController uiController;
    protected SoundAnalyzer soundAnalyzer;

    public abstract void dumpArray(double[] list, int size);

    public abstract void displayMessage(String text, boolean isSuccess);

    public abstract void displayMessage(Note note, double freq);

    public abstract void displayMessage(float freq);

    public abstract int ReturnColor(float rate);

    @Override
    protected void onResume() {
        super.onResume();
        if (soundAnalyzer != null)
            soundAnalyzer.start();
    }

    @Override
    protected void onPause() {
        if (soundAnalyzer != null)
            soundAnalyzer.stop();
        super.onPause();
    }
}
