// Engine stand-in: the native of TwitterUtils, recorded in the engine log.
package com.quanonia.social;

import com.quanonia.engine.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TwitterUtils.class)
public class ShadowTwitterUtils
{
    @Implementation
    protected static void nativePostMessageResult(boolean success, long id) { Engine.record("nativePostMessageResult", success, id); }
}
