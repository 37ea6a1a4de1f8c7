package com.quanonia.application;

/**
 * Activity lifecycle and resize callbacks; KrmListeners.RegisterListener adds implementers to
 * mActivityListeners.
 */
public interface IActivityListener
{
    void onPause();

    void onResume();

    void onResize(int w, int h);
}
