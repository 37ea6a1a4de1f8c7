/*
 * Builds a b on the Robolectric application and main looper with empty client settings, then
 * checks the descriptor it reports and how createServiceInterface maps binders.
 */
package com.google.android.gms.c.b;

import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthClientTest
{
    @Test
    public void serviceDescriptorAndInterfaceForBinder()
    {
        b client = new b(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), new com.google.android.gms.common.internal.ClientSettings(null, new HashMap<>()), null, null, null);
        String descriptor = client.getServiceDescriptor();
        assertEquals("com.google.android.gms.auth.api.internal.IAuthService", descriptor);

        Binder local = new Binder();
        // A binder with an interface attached under the same descriptor is expected to give back
        // that very object, not a wrapper.
        c service = () -> local;
        local.attachInterface(service, descriptor);
        assertSame(service, client.createServiceInterface(local));
        IBinder remote = new Binder();
        // A bare binder is expected to be wrapped in a d whose asBinder returns it, and null gives
        // null.
        assertTrue(client.createServiceInterface(remote) instanceof d);
        assertSame(remote, client.createServiceInterface(remote).asBinder());
        assertNull(client.createServiceInterface(null));
    }
}
