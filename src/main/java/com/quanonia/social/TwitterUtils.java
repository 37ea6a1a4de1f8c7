/*
 * Shares a message by opening the web tweet-intent URL in a viewer activity, then reports the
 * outcome to native code under the caller's id.
 */
package com.quanonia.social;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.quanonia.application.AppContext;
import com.quanonia.shared_module.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TwitterUtils {

	public static native void nativePostMessageResult(boolean success, long id);
	
	public static void PostMessage(String message, long id) {
		
			// The id is only handed back to the native caller through nativePostMessageResult().
			try {
				// URLEncoder makes the text safe for a query string, e.g. "hi there!" becomes
				// "hi+there%21".
				final String tweetIt  = String.format("https://twitter.com/intent/tweet?text=%s", URLEncoder.encode( message, "UTF-8" ) );
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetIt));
				AppContext.mOwnerActivity.startActivity(intent);
				// Success here means the viewer was launched, not that anything was posted.
				nativePostMessageResult(true, id);
			} catch (UnsupportedEncodingException e) {
				Log.d(BuildConfig.JAVA_LOG_TAG, "TwitterUtils - PostMessage | ERROR: " + e.getMessage());
				nativePostMessageResult(false, id);
				return;
			}
	}
}
