/*
 * An Application subclass that adds nothing to default startup.
 */
package com.lantavio.app.brokenscreen;

import android.app.Application;

public class CrackedScreen extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
