/*
 * Binds a SharedPreferences change listener to a Lifecycle. Each public constructor takes the
 * device or account preferences and passes on their SharedPreferences. The private constructor
 * then adds the subscriber as an observer. onStart registers the same listener and onStop
 * unregisters it, so changes reach it only between start and stop.
 */
package com.renreria.mate.preferences.utils;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.InkSpaceAccountPreferences;

/**
 * Registers a preference listener on a preferences object while the lifecycle is started.
 */
public class SharedPreferencesSubscriber implements DefaultLifecycleObserver {

    /**
     * This field holds the listener strongly because SharedPreferences keeps its listeners only
     * weakly, and without it the listener could be collected while registered.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener;
    private final SharedPreferences sharedPreferences;

    public SharedPreferencesSubscriber(SharedPreferences.OnSharedPreferenceChangeListener listener,
                                       DevicePreferences preferences, Lifecycle lifecycle) {
        this(listener, preferences.getSharedPreferences(), lifecycle);
    }

    public SharedPreferencesSubscriber(SharedPreferences.OnSharedPreferenceChangeListener listener,
                                       InkSpaceAccountPreferences preferences, Lifecycle lifecycle) {
        this(listener, preferences.getSharedPreferences(), lifecycle);
    }

    private SharedPreferencesSubscriber(SharedPreferences.OnSharedPreferenceChangeListener listener,
                                        SharedPreferences sharedPreferences, Lifecycle lifecycle) {
        this.listener = listener;
        this.sharedPreferences = sharedPreferences;
        // Lifecycle brings a newly added observer up to the current state, so a lifecycle that is
        // already started calls onStart at once and the listener is registered with no further
        // call.
        lifecycle.addObserver(this);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
