package com.quanonia.social.googleplay;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;

import com.quanonia.application.KrmListeners;
import com.quanonia.application.MainActivity;
import com.quanonia.engine.Engine;
import com.quanonia.engine.Launch;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the game for a Play Games test as a new process would, and waits on the wrapper's threads. */
final class PlayGames
{
    static ActivityController<MainActivity> game;

    /** Adds the device's Google account (none for null), starts the game and calls InitGooglePlus. */
    static Activity start(String accountName) throws Exception
    {
        if (KrmListeners.mActivityListeners != null)
            KrmListeners.mActivityListeners.removeIf(listener -> listener instanceof GooglePlusWrapper);
        ReflectionHelpers.setStaticField(GooglePlusWrapper.class, "_instance", null);
        GooglePlusWrapper.sActivity = null;
        if (accountName != null)
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(accountName, "com.google"));
        game = Launch.startGame();
        Activity activity = game.get();
        GooglePlusWrapper.InitGooglePlus();
        idle();
        return activity;
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the engine's count-th call of that name and returns it. */
    static Engine.Call await(String name, int count) throws InterruptedException
    {
        await(() -> Engine.count(name) >= count);
        return Engine.calls(name).get(count - 1);
    }
}
