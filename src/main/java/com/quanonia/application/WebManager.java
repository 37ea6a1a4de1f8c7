/*
 * Hosts in-app web views that native code opens, sizes, reads and closes by integer id, each
 * stacked on an overlay frame above the content. showWebView registers a WebViewData and returns
 * its id at once, while the WebView itself is built on the UI thread and loads its URL after a
 * short delay. As the WebViewClient for every view, the manager routes each navigation through
 * AppContext.nativeURLCallback, whose answer (SKIP, LOAD or CLOSE) decides what happens. It also
 * captures each finished page's HTML through a JavaScript bridge for GetHTML. Back key and touch
 * events arrive through the listener interfaces registered at construction and go to the topmost
 * matching view.
 */
package com.quanonia.application;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Vector;

public class WebManager extends WebViewClient implements IKeyListener, ITouchListener
{
	/**
	 * Codes returned by nativeURLCallback: LOAD lets a navigation proceed, CLOSE closes the view,
	 * and SKIP or any other value ignores it.
	 */
	static class NavigationResponse
	{
		public static int SKIP = 0;
		private static int LOAD = 1;
		private static int CLOSE = 2;

		private NavigationResponse()
		{
		}
	}
	
	MainActivity activity = null;	
	
	/**
	 * Entries in opening order, so the last one is treated as topmost by onTouch and
	 * handleBackKey. Entries are added on the caller's thread and removed on the UI thread.
	 */
	private Vector<WebViewData> webViews = null;
	/**
	 * Next id to hand out. It starts at 1000 and is shared by embedded views and external browser
	 * launches.
	 */
	private int nextId = 1000;
	private boolean loading = false;
	
	class WebViewData
	{
		public int id = -1;
		private WebView view = null;
		private int x = 0;
		private int y = 0;
		private int width = 0;
		private int height = 0;
		private String url = "";
		private String html = "";
		/**
		 * Whether the back key may close this view; set with WebManagerCloseWithBackButton.
		 */
		private boolean closeOnBack = true;

		private WebViewData()
		{
		}
	}
		
	public WebManager(MainActivity _activity) 
	{		
		activity = _activity;
		KrmListeners.RegisterListener(this);
		webViews = new Vector<WebManager.WebViewData>(); 		
	}

	/**
	 * External URLs go to whatever app handles ACTION_VIEW and still consume an id, though nothing
	 * is stored under it, so later calls with that id find no entry. A return of -1 means the
	 * launch threw, for example when no app can handle the URI. Otherwise an embedded view is
	 * created and its id returned.
	 */
	public static int OpenWebManager(String url, boolean external)
	{
		if (external)
		{			
			try
			{			
				Uri uri = Uri.parse(url);
				AppContext.mOwnerActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));				
				
				AppContext.mOwnerActivity.webManager.nextId++;
				return AppContext.mOwnerActivity.webManager.nextId-1;
			}
			catch(Exception e)
			{ 
				return -1;
			}
						
		}
	
		return AppContext.mOwnerActivity.webManager.showWebView(url);
	}
	
	/**
	 * Geometry is stored even when the view does not exist yet, because showWebView's UI task
	 * reads it when building the view; sizes given right after opening therefore still apply.
	 */
	public static void SetSizeWebManager(int id, int x, int y, int w, int h)
	{		
		final WebManager manager = AppContext.mOwnerActivity.webManager;
		final WebViewData data = manager.findById(id);
		
		if (data != null) 
		{	
			data.x = x;
			data.y = y;
			data.width  = w;
			data.height = h;				
		}
		else
			return;
		
		if (data.view == null)
			return;
		
		manager.activity.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				
				DisplayMetrics metrics = manager.activity.getResources().getDisplayMetrics();
				
				// A zero width or height means the full display dimension; for example, w=0 on a
				// 1080-pixel-wide display gives 1080.
				if (data.width == 0)
					data.width = metrics.widthPixels;
		
				if (data.height== 0)
					data.height= metrics.heightPixels;
						
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				manager.activity.overlayFrame.setLayoutParams(params);
				params = new FrameLayout.LayoutParams(data.width, data.height);
				data.view.setX(data.x); 
				data.view.setY(data.y);					
				data.view.setLayoutParams(params);					
			}
		});			
	}
	
	public static void WebManagerCloseWithBackButton(int id, boolean on) 
	{	
		WebViewData data = AppContext.mOwnerActivity.webManager.findById(id);
		
		if (data != null)
			data.closeOnBack= on;
	}

	public static void CloseWebManager(final int id)
	{		
		// closeWebView touches views, so it is always posted to the UI thread rather than run on
		// the calling thread.
		AppContext.mOwnerActivity.runOnUiThread(new Runnable() { public final void run()
			{
				AppContext.mOwnerActivity.webManager.closeWebView(id);
			}
		});
	}
	
	public static String GetHTML(int id)
	{
		WebViewData data = AppContext.mOwnerActivity.webManager.findById(id);
		if (data != null)
			return data.html;
		
		return "";
		
	}

	private WebViewData findByView(WebView view)
	{
		for (int i = 0; i < webViews.size(); i++)
		{
			if (webViews.get(i).view == view)
				return webViews.get(i); 
		} 	
		return null;		
	}
	/**
	 * Returns false for an unknown id or for a view no longer in the overlay. Focus is moved off
	 * the view before it is removed and destroyed, and then native code gets _on_finish. The
	 * overlay leaves contentFrame once no views remain, and showWebView adds it back.
	 */
	private boolean closeWebView(int id)
	{
		WebViewData data = findById(id);
		
		if (data == null)
			return false;
				
		if (activity.overlayFrame.indexOfChild(data.view) < 0)
			return false;
		
		data.view.requestFocus(View.FOCUS_UP);
		activity.overlayFrame.removeView(data.view);					
		webViews.remove(data);
		data.view.destroy();
		
		AppContext.nativeURLCallback(data.id, "krm://_on_finish");
		
		if (webViews.isEmpty())
		{	
			if (activity.contentFrame.indexOfChild(activity.overlayFrame) >= 0)
				activity.contentFrame.removeView(activity.overlayFrame);
		}
		return true;
	}
	
	private WebViewData findById(int id)
	{
		// Native threads look up views while the UI thread closes them: the walk holds the list.
		synchronized (webViews)
		{
			for (int i = 0; i < webViews.size(); i++)
			{
				if (webViews.get(i).id == id)
					return webViews.get(i); 
			} 
		}
		
		return null;
	}

	/**
	 * Returns true when the key was consumed, even if native code declines the close.
	 */
	final boolean handleBackKey() 
	{	
		WebView view = null;
		
		try			
		{	
			// findFocus may return a child that is not a WebView; the cast then throws and the key
			// is left unhandled.
			view = (WebView) activity.overlayFrame.findFocus();
		}
		catch (java.lang.ClassCastException e)
		{
			e.printStackTrace();
			return false;
		}
		
		WebViewData data = findByView(view);

		if (data != null)
		{
			if (!data.closeOnBack)
				data = null;
		}
		// When the focused view may not close on back, the newest closable view takes the key
		// instead.
		if (data == null)
		{	
			for(int i = webViews.size() - 1; i >= 0; i--)		
			{				
				if (webViews.get(i).closeOnBack)
				{
					// the newest closable view
					data = webViews.get(i);
					break;
				}
			}
		}
		
		if (data == null)		
			return false;		
				
		if (AppContext.nativeURLCallback(data.id, "krm://close") == NavigationResponse.CLOSE)
			closeWebView(data.id);

		return true;
	}

	@Override
	final public boolean onTouch(MotionEvent event) 
	{
		// Walks from newest to oldest so the topmost view under the point gets the touch, using
		// half-open bounds. The event is moved into view-local coordinates, so x=150 on a view at
		// x=100 arrives as 50; the caller's event is changed in place.
		for (int i = webViews.size()-1; i >= 0; i--)
		{			
			WebViewData data = webViews.get(i);
			
			if (event.getX() >= data.x && event.getX() < data.x+data.width &&
				event.getY() >= data.y && event.getY() < data.y+data.height)
			{
				event.setLocation(event.getX() - data.x, event.getY() - data.y);
				return data.view.dispatchTouchEvent(event);				
			}
		}
		return false;
	}

	// callbacks
	@Override
	public void 
		onLoadResource(WebView view, String url)
	{						
		// While loading is set, either form of the placeholder page URL tears that view down with
		// steps that mirror closeWebView, including the _on_finish report.
		if (url.compareTo("data:text/html;null,%3Chtml%3E%3Cbody%3E%3Ch1%3ELoading...%3C/h1%3E%3C/body%3E%3C/html%3E") == 0 ||
			url.compareTo("data:text/html,<html><body><h1>Loading...</h1></body></html>") == 0)
		{
			if (loading)
			{	
				if (activity.overlayFrame.indexOfChild(view) >= 0)
				{
					view.requestFocus(View.FOCUS_UP);
					view.loadData("<html></html>", "text/html", null);	
					activity.overlayFrame.removeView(view);
					WebViewData data = findByView(view);
					
					if (data != null)
					{
						AppContext.nativeURLCallback(data.id, "krm://_on_finish");
						webViews.remove(data);
					}
					
					if (webViews.isEmpty())
					{	
						if (activity.contentFrame.indexOfChild(activity.overlayFrame) >= 0)
							activity.contentFrame.removeView(activity.overlayFrame);
					}
				}
			}
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) 
	{
		// Sends the loaded document's markup, wrapped in head tags, to the HTMLOUT bridge
		// registered in showWebView, which stores it for GetHTML.
		view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	{
		// Exceptions from each step are ignored so the error page below is still loaded.
		try
		{
			view.stopLoading();
		} 
		catch (Exception e)
		{
		}
		
		try
		{
			view.clearView();
		} 
		catch (Exception e)
		{
		}
		
		view.loadData(Uri.encode(
					"<html>"
					+ "<div>Could not connect to the server.</div>"
					+ "</html>"), "text/html", "UTF-8");		
	
	}
	
	@Override
	public boolean 
		shouldOverrideUrlLoading(WebView view, String url)
	{
		// Line breaks are stripped before the URL is shown to native code or loaded.
		String cleanUrl = url.replaceAll("(\\r|\\n)", "");
		
		WebViewData data = findByView(view);
		
		// Views not created by this manager keep the WebView's default loading.
		if (data == null)
			return false;
				
		int response = AppContext.nativeURLCallback(data.id, cleanUrl);
		
		if (response == NavigationResponse.LOAD)
		{
			data.url = cleanUrl;			
			view.loadUrl(cleanUrl);
		}
		else if (response == NavigationResponse.CLOSE)
		{
			// Closing is posted to the UI thread because it removes views.
			activity.runOnUiThread(new Runnable() { public void run() { closeWebView(data.id); }});
		}

		// Returning true stops the WebView's own navigation, so a page loads only through the
		// loadUrl above.
		return true;
	}

	class MyJavaScriptInterface
	{
		WebViewData data = null;
		
		MyJavaScriptInterface(WebViewData _data)
		{
			data = _data;
		}		
		
		/**
		 * Called by the page's script on the WebView's bridge thread rather than the UI thread.
		 * Empty or placeholder documents are dropped, so GetHTML keeps the last real page and
		 * native code gets _on_load only for a real one.
		 */
		@JavascriptInterface
		public void processHTML(String html)
		{			
			if (html.compareTo("<head><head></head><body></body></head>")== 0 ||
				html.compareTo("<head></head>") == 0 || 
				html.compareTo("<head><head></head><body><h1>Loading...</h1></body></head>") == 0)
				return;
			
			data.html = html;
			AppContext.nativeURLCallback(data.id, "krm://_on_load");
		}
		
	}
	
	/**
	 * The entry and its id exist as soon as this returns, while view creation runs later on the UI
	 * thread; until then data.view is null, which SetSizeWebManager handles. For example, with
	 * nextId at 1000 the view gets id 1000, 1000 is returned and nextId becomes 1001.
	 */
	@JavascriptInterface
	public int showWebView(final String url)
	{
		WebViewData data = new WebViewData();
		
		webViews.addElement(data); 				
		data.html = "";
		data.url = url.replaceAll("(\\r|\\n)", "");
		data.id = nextId;
		final WebManager listener = this;
			
		activity.runOnUiThread(new Runnable() 
		{ 
			@SuppressLint("SetJavaScriptEnabled")
			public void run() {
				
				
				final WebView view = new WebView(activity);
				
				data.view = view;
				
				view.setWebViewClient(listener);			
				// The bridge name HTMLOUT must match the script injected in onPageFinished.
				view.addJavascriptInterface(new MyJavaScriptInterface(data), "HTMLOUT");
	
				WebSettings webSettings = view.getSettings();
				webSettings.setJavaScriptEnabled(true);			
				webSettings.setDomStorageEnabled(true);
				
				view.requestFocus(View.FOCUS_DOWN);
				
				DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				
				if (data.width == 0)
					data.width = metrics.widthPixels;
		
				if (data.height== 0)
					data.height= metrics.heightPixels;
						
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				activity.overlayFrame.setLayoutParams(params);
				params = new FrameLayout.LayoutParams(data.width, data.height);
				data.view.setX(data.x); 
				data.view.setY(data.y);					
				data.view.setLayoutParams(params);
						
				loading = false;
				
				// The overlay is re-added to contentFrame if the last close removed it, and is
				// then raised above the content.
				if (activity.overlayFrame.indexOfChild(view) < 0)
				{	
					if (activity.contentFrame.indexOfChild(activity.overlayFrame) < 0)
					{	
						activity.contentFrame.addView(activity.overlayFrame);
					}
	
					activity.overlayFrame.addView(view);					
					
					activity.overlayFrame.setVisibility(View.VISIBLE);
					activity.overlayFrame.bringToFront();		
				}
				
				Handler handler = new Handler();    
				
				// The URL is loaded 250 ms after the view is attached rather than immediately.
				handler.postDelayed(new Runnable() {
					
					public void run() 
					{				
						view.setWebViewClient(listener);
											
						view.loadUrl(data.url);
					} 
				}, 250);
			} 
		});
						
		nextId++;
		return nextId-1;		
	}	
}
