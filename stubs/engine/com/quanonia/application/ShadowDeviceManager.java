// Engine stand-in: the GL queries of DeviceManager, answered with plain strings and recorded in
// the engine log.
package com.quanonia.application;

import com.quanonia.engine.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Gives the same fixed GL answers on every run, whatever the device, and records each query in the
 * engine log.
 */
@Implements(DeviceManager.class)
public class ShadowDeviceManager
{
    @Implementation
    protected static String nativeGetGLRenderer() { Engine.record("nativeGetGLRenderer"); return "Stand-in Renderer"; }

    @Implementation
    protected static String nativeGetGLVendor() { Engine.record("nativeGetGLVendor"); return "Stand-in Vendor"; }

    @Implementation
    protected static String nativeGetVersion() { Engine.record("nativeGetVersion"); return "OpenGL ES 2.0"; }

    @Implementation
    protected static String nativeGetGLExtensions() { Engine.record("nativeGetGLExtensions"); return "GL_OES_compressed_ETC1_RGB8_texture"; }

    @Implementation
    protected static boolean nativeCheckGL20Support() { Engine.record("nativeCheckGL20Support"); return true; }
}
