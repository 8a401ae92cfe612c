/*
 * Holds the AppCore instance in a public field, set from AppCore.getInstance() when the
 * application is created.
 */
package com.application.myapplication;

import android.app.Application;

import net.tortavia.core.AppCore;

public class ApplicationConfig extends Application {

    public AppCore core;

    @Override
    public void onCreate() {
        super.onCreate();

        core = AppCore.getInstance();
    }
}
