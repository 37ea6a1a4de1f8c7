/*
 * Robolectric tests of web views laid over the game and of video playback. WebManager's static
 * calls add views to activity.overlayFrame, and open() takes the newest child as the view. Each
 * web view reports to the engine through nativeURLCallback, recorded by Engine with (view id, url)
 * as arguments. The tests check the order of those reports on load, back key, link navigation and
 * close. VideoViewer plays a raw resource inside activity.videoContainer and calls
 * nativeVideoClosed when a clip ends, fails or has no resource.
 */
package com.quanonia.application;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.VideoView;

import com.quanonia.engine.Engine;
import com.quanonia.engine.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebVideoTest
{
    /**
     * Set fresh before each test by start().
     */
    MainActivity activity;
    /**
     * The id of the most recently opened web view, overwritten by each open() call.
     */
    int id;

    @Before
    public void start() throws Exception
    {
        activity = Launch.startGame().get();
    }

    private WebView open(String url)
    {
        id = WebManager.OpenWebManager(url, false);
        // Advances the main looper by 300 ms, so work the open call posted, including delayed work
        // due in that window, has run before the child is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The newest view is the last child of the overlay frame. Older views keep their lower
        // indexes.
        return (WebView) activity.overlayFrame.getChildAt(activity.overlayFrame.getChildCount() - 1);
    }

    private Object[] lastUrlCallback()
    {
        // Arguments of the newest nativeURLCallback: index 0 is the view id, index 1 the url.
        return Engine.last("nativeURLCallback").args;
    }

    @Test
    public void webViewOpensSizesReportsHtmlAndClosesWithFinish()
    {
        // The trailing newline is stripped before the url is loaded.
        WebView view = open("https://example.com/news\n");
        assertEquals("https://example.com/news", shadowOf(view).getLastLoadedUrl());

        // The arguments read as id, x, y, width, height: the view gets width 300 and is placed at
        // y = 20.
        WebManager.SetSizeWebManager(id, 10, 20, 300, 200);
        assertEquals(300, view.getLayoutParams().width);
        assertEquals(20f, view.getY(), 0f);

        ((WebManager.MyJavaScriptInterface) shadowOf(view).getJavascriptInterface("HTMLOUT")).processHTML("<head><title>News</title></head>");
        assertArrayEquals(new Object[] {id, "krm://_on_load"}, lastUrlCallback());
        assertEquals("<head><title>News</title></head>", WebManager.GetHTML(id));

        WebManager.CloseWebManager(id);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] {id, "krm://_on_finish"}, lastUrlCallback());
        assertEquals(-1, activity.contentFrame.indexOfChild(activity.overlayFrame));
    }

    @Test
    public void externalUrlGoesToTheBrowser()
    {
        // With the second argument true, the url goes to an ACTION_VIEW intent for an outside
        // browser rather than to an overlay view.
        NetworkUtils.OpenURL("https://example.com/store", true);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/store"), started.getData());
    }

    @Test
    public void backKeyClosesTheOpenWebView()
    {
        open("https://example.com/help");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("krm://close", "krm://_on_finish"), urls());
        assertEquals(0, activity.overlayFrame.getChildCount());
    }

    @Test
    public void backClosesTheNewestClosableView()
    {
        WebView older = open("https://example.com/older");
        WebView newer = open("https://example.com/newer");
        // No view holds focus, so the choice of which view to close does not depend on focus.
        assertNull(activity.overlayFrame.findFocus());
        // Only the newest view closes: it leaves the overlay, while the older view stays at index
        // 0.
        activity.webManager.handleBackKey();
        assertArrayEquals(new Object[] {id, "krm://_on_finish"}, lastUrlCallback());
        assertEquals(-1, activity.overlayFrame.indexOfChild(newer));
        assertEquals(0, activity.overlayFrame.indexOfChild(older));
    }

    private List<Object> urls()
    {
        // Collects the url argument of every recorded nativeURLCallback, in call order.
        List<Object> urls = new ArrayList<>();
        for (Engine.Call call : Engine.calls("nativeURLCallback"))
            urls.add(call.arg(1));
        return urls;
    }

    @Test
    public void backSkipsViewsThatStayOnBackAndNavigationFollowsTheEngine()
    {
        // With no view open, back is not consumed.
        assertFalse(activity.webManager.handleBackKey());
        WebView view = open("https://example.com/a");
        WebManager.WebManagerCloseWithBackButton(id, false);
        // After WebManagerCloseWithBackButton(id, false), back leaves the view open, returns false
        // and reports nothing.
        assertFalse(activity.webManager.handleBackKey());
        assertTrue(urls().isEmpty());

        // LOAD: the cleaned link is loaded; SKIP: nothing is loaded; CLOSE: the view goes.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/b\r\n"));
        // The CR LF is stripped before loading, and the link is reported to the engine.
        assertEquals("https://example.com/b", shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "krm://buy"));
        assertEquals("https://example.com/b", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "krm://close");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("https://example.com/b", "krm://buy", "krm://close", "krm://_on_finish"), urls());
        // Once the view is closed, its client returns false and no longer takes over navigation.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/c"));
    }

    @Test
    public void introPlaysOnTheChosenColourAndItsEndClosesIt()
    {
        VideoViewer.PlayVideo("credits", 0, 0, 640, 360);
        // "credits" has no raw resource, so the engine is told at once that the clip closed.
        assertEquals("no such clip", 1, Engine.count("nativeVideoClosed"));

        // Arguments are red, green, blue, alpha. The container's background becomes argb(128, 255,
        // 0, 0).
        VideoViewer.SetVideoColor(255, 0, 0, 128);
        VideoViewer.PlayVideo("intro", 0, 0, 640, 360);
        shadowOf(Looper.getMainLooper()).idle();
        VideoView view = activity.videoViewer.videoView;
        assertEquals(view, activity.videoContainer.getChildAt(0));
        assertEquals(Color.argb(128, 255, 0, 0), ((ColorDrawable) activity.videoContainer.getBackground()).getColor());
        assertEquals("android.resource://" + activity.getPackageName() + "/raw/intro", shadowOf(view).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());

        // Completion closes the clip: the count rises to 2, the container leaves the content frame
        // and videoView is cleared.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Engine.count("nativeVideoClosed"));
        assertEquals(-1, activity.contentFrame.indexOfChild(activity.videoContainer));
        assertNull(activity.videoViewer.videoView);

        // a clip that fails to play closes too, and the next one plays
        VideoViewer.PlayVideo("intro", 0, 0, 640, 360);
        shadowOf(Looper.getMainLooper()).idle();
        // An error closes the clip the same way as completion.
        shadowOf(activity.videoViewer.videoView).getOnErrorListener().onError(null, 1, 0);
        assertEquals(3, Engine.count("nativeVideoClosed"));
        VideoViewer.PlayVideo("intro", 0, 0, 640, 360);
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at 3, so the new clip plays and is not closed.
        assertEquals(3, Engine.count("nativeVideoClosed"));
        assertEquals(ShadowVideoView.START, shadowOf(activity.videoViewer.videoView).getCurrentVideoState());
    }
}
