/*
 * Plays a raw-resource video full-screen over the activity's content frame for native code, and
 * tells native code when playback ends through nativeVideoClosed. PlayVideo is called statically
 * and resolves the resource name. On the UI thread it builds a MyVideoView inside videoContainer
 * and adds that container to contentFrame; completion or error detaches both and clears videoView.
 * Sizing is split between the prepared listener, which records the video's dimensions, and
 * onMeasure, which letterboxes the view once prepared. startRequested lets whichever of the two
 * runs second do the layout, and isVideoPlaying turns false as soon as either teardown runs.
 */
package com.quanonia.application;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

public class VideoViewer
{
	MainActivity activity;
	int posX = 0;
	int posY = 0;
	int width = 0;
	int height = 0;
    MyVideoView videoView ;	
	/**
	 * Both flags are set by the video view's callbacks: prepared in onPrepared once the media is
	 * ready, and startRequested on the first measure pass.
	 */
	private boolean prepared = false;
    private boolean startRequested = false;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int scaledHeight = 0;
    private int scaledWidth = 0;
    /**
     * ARGB colour painted behind the video. It is read only when PlayVideo builds a new view, so
     * SetVideoColor must be called first to affect that video; the default 0 is fully transparent.
     */
    int backgroundColor = 0;

	class MyVideoView extends VideoView
	{
		public MyVideoView(Context context) 
		{			
			super(context);			
			setOnErrorListener(new MediaPlayer.OnErrorListener()
			{	
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) 
				{
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener; the teardown and the native notice happen here
					// instead.
					AppContext.ToastMsg("Error Playing Video!");
					activity.contentFrame.removeView(activity.videoContainer);
					// As on completion, so that the next PlayVideo finds no view and plays.
					activity.videoContainer.removeAllViews();
					videoView = null;
                    VideoViewer.nativeVideoClosed();
		            return true;
				}
			});

			setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {                    
                    prepared = true;
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                    // If a measure pass already ran before preparation, it used the raw spec size,
                    // so the layout has to be redone now with the real video dimensions.
                    if (startRequested)
                    {
                        layoutVideo();
                    }
                }
            });
			
			setOnInfoListener(new MediaPlayer.OnInfoListener() {				
					@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					return false;
				}
			});
		}
		
	    /**
	     * Fits the video inside the screen keeping its aspect ratio, and centres it by padding
	     * videoContainer. The ratio is height over width: a screen relatively taller than the
	     * video fills the width, otherwise the height. For example, a 1920x1080 video (ratio
	     * 0.5625) on a 1080x2340 screen gives 1080x608 with 866 top padding, and on a 2340x1080
	     * screen it gives 1920x1080 with 210 left padding.
	     */
	    private void layoutVideo() 
	    {
	        float ratio =  videoHeight * 1.0f / videoWidth;
	        
	        
	        // Refreshes AppContext.mWidth and mHeight before they are read, so the current screen
	        // size is used.
	        activity.updateScreenSize();
            int screenWidth = AppContext.mWidth;
            int screenHeight = AppContext.mHeight;

            int paddingLeft = 0;
            int paddingTop = 0;
            if (screenHeight * 1.0f / screenWidth > ratio) 
            {
                scaledWidth = screenWidth;
                scaledHeight = Math.round(screenWidth * ratio);
                paddingTop = Math.round((screenHeight - scaledHeight) / 2f);
            } 
            else 
            {
                scaledWidth = Math.round(screenHeight / ratio);
                scaledHeight = screenHeight;
                paddingLeft = Math.round((screenWidth - scaledWidth) / 2f);
            }
	        activity.videoContainer.setPadding(paddingLeft, paddingTop, 
	        		scaledWidth+paddingLeft*2, scaledHeight+paddingTop*2);
        }
	    

	    /**
	     * Measuring marks a start request. Once prepared, the view takes the letterboxed size;
	     * before that it takes whatever size the parent offers.
	     */
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        startRequested = true;
	        int width = 0;
	        int height = 0;
	        if (prepared) 
	        {
	            layoutVideo();
	            width = scaledWidth;
	            height = scaledHeight;
	        } 
	        else 
	        {	        	
	            width = MeasureSpec.getSize(widthMeasureSpec);
	            height = MeasureSpec.getSize(heightMeasureSpec);
	        }
	        setMeasuredDimension(width, height);
	    }
	}
	
	public VideoViewer(MainActivity _activity)
	{
		activity = _activity;
	}
	
	
    static native void nativeVideoClosed();

    private static void videoClosed()
    {
        nativeVideoClosed();
    }

    
	public static void PlayVideo(final String resName, int x, int y, int w, int h)
	{	        
		final VideoViewer viewer = AppContext.mOwnerActivity.videoViewer;

		viewer.posX = x;
		viewer.posY = y;
		viewer.width = w;
		viewer.height = h;		
		
		// getIdentifier returns 0 when no raw resource has that name, and in that case native code
		// is told at once that the video is over.
		int resId = viewer.activity.getApplicationContext()
				.getResources().getIdentifier(resName, "raw",  
						viewer.activity.getApplicationContext().getPackageName());

		if (resId == 0) 
		{
			nativeVideoClosed();
			return ;
		}

		try
		{
			// Only the posting is inside the try; exceptions raised inside run occur later on the
			// UI thread and do not reach this catch.
			viewer.activity.runOnUiThread(new Runnable() {
				public void run() {
					// The index is negative when videoView is null or was detached by completion
					// or error, so a new video starts only when none is showing; otherwise the
					// request is answered with nativeVideoClosed.
					if(viewer.activity.videoContainer.indexOfChild(viewer.videoView) < 0)
					{		    				
						viewer.videoView = viewer.new MyVideoView(viewer.activity.getApplicationContext());
		    	        
						viewer.videoView.setVideoURI(Uri.parse("android.resource://" + AppContext.mOwnerActivity
		   			            .getApplicationContext().getPackageName() + "/raw/" + resName));    	        	    	        
		   	        
							viewer.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {    	        		
								public void onCompletion(MediaPlayer mp) 
								{    		        	
                                    // Native code hears of completion first, and the view teardown
                                    // is posted to run afterwards on the UI thread.
                                    nativeVideoClosed();
		    					viewer.activity.runOnUiThread(new Runnable() {
		    				    	public void run()
		    						{
		    							viewer.activity.contentFrame.removeView(viewer.activity.videoContainer);
		    							viewer.activity.videoContainer.removeAllViews();
		    							viewer.videoView = null;            				          
		    						}		    				    	
		    				    });	    		            	    		            
								}
							});    	      
							viewer.activity.videoContainer.setBackgroundColor(viewer.backgroundColor);
							viewer.activity.videoContainer.addView(viewer.videoView);		    					
							viewer.activity.contentFrame.addView(viewer.activity.videoContainer);
			    		
							viewer.videoView.start();
							viewer.videoView.setZOrderOnTop(true);				    				
					}
		        	else
		        	{    
                        nativeVideoClosed();		    		
		        	}		    			
				}
			});
		} catch (Exception e)
		{
            nativeVideoClosed();
			e.printStackTrace();
        }
	}
		
	public static void SetVideoColor(int red, int green, int blue, int alpha)
	{
		// Color.argb packs the four 0-255 channels; for example, (255, 0, 0, 128) gives
		// half-transparent red.
		AppContext.mOwnerActivity.videoViewer.backgroundColor = Color.argb(alpha, red, green, blue);
	}
    static boolean isVideoPlaying()
    {
        // True only while videoView is a child of videoContainer; both teardown paths remove it
        // from there.
        return AppContext.mOwnerActivity.videoContainer.indexOfChild(AppContext.mOwnerActivity.videoViewer.videoView) >= 0;   
    }

    /**
     * Uses the same test as isVideoPlaying, since no separate paused state is tracked.
     */
    static boolean isVideoReproducing()
    {
        return isVideoPlaying();
    }

}
