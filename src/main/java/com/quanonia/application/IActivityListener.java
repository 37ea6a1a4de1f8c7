package com.quanonia.application;

/**
 * Activity lifecycle and activity-result callbacks; KrmListeners.RegisterListener adds implementers
 * to mActivityListeners.
 */
public interface IActivityListener
{
    void onStart();

    void onStop();

    void onActivityResult(int requestCode, int resultCode);
}
