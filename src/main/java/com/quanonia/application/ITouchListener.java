/*
 * Touch callback; RegisterListener adds implementers to mTouchListeners.
 */
package com.quanonia.application;

import android.view.MotionEvent;

interface ITouchListener
{
    boolean onTouch (final MotionEvent event);
}
