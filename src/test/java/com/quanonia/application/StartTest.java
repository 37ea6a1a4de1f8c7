/*
 * Checks a plain launch with an expansion file present: the intent extras become the nativeInit
 * arguments, init, the permission report and the data report reach the engine in that order, and
 * the permission report is true.
 */
package com.quanonia.application;

import android.content.Intent;

import com.quanonia.engine.Engine;
import com.quanonia.engine.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void launchWithExpansionFileReachesEngineInitPermissionsAndData() throws Exception
    {
        Launch.placeExpansionFile(RuntimeEnvironment.getApplication(), "readme.txt", new byte[] {1, 2, 3});
        Intent intent = Launch.launcherIntent().putExtra("level", "3");

        Launch.startGame(intent);

        assertArrayEquals(new String[] {"level", "3"}, (String[]) Engine.last("nativeInit").arg(0));
        List<String> order = Arrays.asList("nativeInit", "nativePermissionCheckedOk", "nativeDataOk");
        // Each name must appear at an index after the one found for the name before it. at stays
        // -1 when a name is missing, and since previous starts at -1, a missing first name also
        // fails the assert.
        int previous = -1;
        List<Engine.Call> calls = Engine.calls();
        for (String name : order)
        {
            int at = -1;
            for (int i = 0; i < calls.size(); i++)
                if (calls.get(i).name.equals(name) && i > previous) { at = i; break; }
            assertTrue(name + " after the one before it", at > previous);
            previous = at;
        }
        assertEquals(true, Engine.last("nativePermissionCheckedOk").arg(0));
    }
}
