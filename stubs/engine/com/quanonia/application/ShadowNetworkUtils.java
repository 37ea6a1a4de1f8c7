// Engine stand-in: the native of NetworkUtils, recorded in the engine log.
package com.quanonia.application;

import com.quanonia.engine.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NetworkUtils.class)
public class ShadowNetworkUtils
{
    @Implementation
    protected static void nativeSendConnectionType(int type) { Engine.record("nativeSendConnectionType", type); }
}
