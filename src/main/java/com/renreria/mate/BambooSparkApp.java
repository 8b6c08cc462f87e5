/*
 * Application entry point that installs MultiDex when the base context attaches, then on creation
 * clears the export cache off the main thread and registers app-wide activity lifecycle callbacks.
 */
package com.renreria.mate;

import android.content.Context;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.renreria.mate.util.ExportUtils;

public class BambooSparkApp extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        this.cleanup();
        this.registerActivityLifecycleCallbacks(new AppTransitionStatus());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        MultiDex.install(this);
    }

    private void cleanup() {
        // Runs on AsyncTask's shared executor, so onCreate returns without waiting for the cache
        // deletion.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ExportUtils.clearCacheDir(BambooSparkApp.this);
            }
        });
    }

    public enum CleanupEvent {
        EXPORT_CACHE,
    }
}
