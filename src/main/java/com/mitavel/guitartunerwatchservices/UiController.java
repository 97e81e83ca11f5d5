package com.mitavel.guitartunerwatchservices;

import java.util.Observable;
import java.util.Observer;

/** Hands each reading of the analyzer to the tuner screen, on its UI thread. */
public class UiController implements Observer {
    private final DefaultTunerActivity activity;

    public UiController(DefaultTunerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void update(Observable analyzer, final Object reading) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.displayMessage((Float) reading);
            }
        });
    }
}
