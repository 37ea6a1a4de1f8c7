/*
 * Robolectric tests of Play Games sign-in driven through GooglePlusWrapper's static calls, checked
 * against the engine log and the cancellation count in GAMEHELPER_SHARED_PREFS. Each test seeds
 * three cancellations before start, and then answers a requested sign-in screen through the
 * ShadowActivity. The first test walks cancel, success once an account exists, and logout. The
 * second asks while the activity is stopped and expects the screen only after it returns.
 */
package com.quanonia.social.googleplay;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.quanonia.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    @Test
    public void cancelledSignInFailsThenAddedAccountSignsInAndOut() throws Exception
    {
        // No account, and the player declined the automatic prompt three times: no prompt on start.
        RuntimeEnvironment.getApplication().getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0).edit().putInt("KEY_SIGN_IN_CANCELLATIONS", 3).commit();
        Activity activity = PlayGames.start(null);
        ShadowActivity screen = shadowOf(activity);
        assertNull(screen.peekNextStartedActivityForResult());
        // Asked to sign in, the resolution shows; the player cancels it.
        GooglePlusWrapper.LogIntoGooglePlus();
        // The screen may not be started yet when LogIntoGooglePlus returns, so the test waits for
        // it.
        PlayGames.await(() -> screen.peekNextStartedActivityForResult() != null);
        // getNextStartedActivityForResult removes the request, so the peek below sees only the
        // second prompt.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The arguments are result, loginName and loginId, so a cancel gives false with empty
        // strings.
        assertArrayEquals(new Object[] {false, "", ""}, Engine.last("nativeLoginResult").args);
        // The seeded 3 became 1, so a user-asked cancel resets the count rather than adding to it.
        assertEquals(1, activity.getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0).getInt("KEY_SIGN_IN_CANCELLATIONS", 0));

        // Asked again, the player adds the account.
        GooglePlusWrapper.LogIntoGooglePlus();
        PlayGames.await(() -> screen.peekNextStartedActivityForResult() != null);
        // The account exists before the OK result arrives, which lets this attempt succeed.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ada@example.com", "com.google"));
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Waits for a second nativeLoginResult; the first was the cancelled attempt.
        assertArrayEquals(new Object[] {true, "ada", "ada@example.com"}, PlayGames.await("nativeLoginResult", 2).args);

        GooglePlusWrapper.LogOutFromGooglePlus();
        assertEquals(true, Engine.last("nativeLogoutResult").arg(0));
    }

    @Test
    public void signInAskedWhileStoppedPromptsOnReturn() throws Exception
    {
        // Seeded as in the first test, so the only prompt comes from the request below.
        RuntimeEnvironment.getApplication().getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0).edit().putInt("KEY_SIGN_IN_CANCELLATIONS", 3).commit();
        ShadowActivity screen = shadowOf(PlayGames.start(null));
        PlayGames.game.pause().stop();
        GooglePlusWrapper.LogIntoGooglePlus();
        // Reaches the wrapper's GameHelper through its private static _instance field.
        GameHelper helper = ((GooglePlusWrapper) ReflectionHelpers.getStaticField(GooglePlusWrapper.class, "_instance")).gameHelper;
        // The flag shows the request was taken, yet no screen opens while stopped.
        PlayGames.await(() -> helper.userInitiatedSignIn);
        assertNull(screen.peekNextStartedActivityForResult());

        // Back in the foreground, the pending request opens its screen.
        PlayGames.game.restart().resume();
        PlayGames.await(() -> screen.peekNextStartedActivityForResult() != null);
    }
}
