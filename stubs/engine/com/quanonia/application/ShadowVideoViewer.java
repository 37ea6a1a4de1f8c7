// Engine stand-in: the native of VideoViewer, recorded in the engine log.
package com.quanonia.application;

import com.quanonia.engine.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoViewer.class)
public class ShadowVideoViewer
{
    @Implementation
    protected static void nativeVideoClosed() { Engine.record("nativeVideoClosed"); }
}
