/*
 * Plays a video full screen from the content Uri given as the "URI" extra and sizes the
 * SurfaceView to the video's aspect ratio. The surface lifecycle drives the player: surfaceCreated
 * opens the file descriptor and prepares a MediaPlayer asynchronously. onPrepared starts playback
 * and a once-a-second timer that finishes the activity with RESULT_OK once the player is not
 * playing. surfaceDestroyed cancels the timer, releases the player and closes the descriptor;
 * sizing is redone on surface and video size changes.
 */
package com.prilevia.android.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PlayInitial extends Activity implements SurfaceHolder.Callback{
	private String tag="PlayInitial";
	private Uri videoUri;
	SurfaceView surfaceView;
	private MediaPlayer mediaPlayer;
	private Timer playTimer;
	/**
	 * Stays open while the player reads from it and is closed when the surface goes.
	 */
	private ParcelFileDescriptor fcd;
    /**
     * Portrait keeps full width and derives the height, e.g. 1080 wide with 1920x1080 video gives
     * 1080*1080/1920 = 607. Landscape keeps full height and derives the width, e.g. 1080 high
     * gives 1920; the status bar height is only logged.
     */
    private void resetDisplayArea() {
	    int actualWidth, actualHeight;
	    int frameW,frameH;
	    int sbH;
    	System.out.println("ResetDisplayArea()");
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    frameW=metrics.widthPixels;
	    frameH=metrics.heightPixels;
	    actualWidth=mediaPlayer.getVideoWidth();
	    actualHeight=mediaPlayer.getVideoHeight();
    	// Before the size is known the player reports 0, so 16:9 is assumed to avoid dividing by
    	// zero.
    	actualWidth=actualWidth==0?16:actualWidth;
    	actualHeight=actualHeight==0?9:actualHeight;
	    if (frameH>frameW)
	    	{
	    	frameH=frameW*actualHeight/actualWidth;
	    	FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(frameW,frameH);
	        layoutParams.gravity=Gravity.CENTER;
	 	    surfaceView.setLayoutParams(layoutParams);
	    	}
	    	else {
		    	actualWidth=frameH*actualWidth/actualHeight;
	            sbH = 0;
	            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	            if (resourceId > 0) {
	                sbH = getResources().getDimensionPixelSize(resourceId);
	            }
		    	FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(actualWidth,frameH);
		        layoutParams.gravity=Gravity.CENTER;
		 	    surfaceView.setLayoutParams(layoutParams);
		    	Log.d(tag,"ResetDisplayArea()--> W:"+actualWidth+", H:"+frameH+", statusBarHeight:"+sbH);
	    	}
	    }
	/**
	 * The timer runs on its own thread and checks once a second, starting after one second; any
	 * state that is not playing, including a pause, ends the activity.
	 */
	private void startPlaybackWatcher() {
		playTimer=new Timer();
		playTimer.schedule(new TimerTask() {
		    public void run() {
		    	if (!mediaPlayer.isPlaying()) {
		    		if (playTimer!=null) {
		    			playTimer.cancel();
						MainActivity.playState=MainActivity.PlayState.STOP;
				    	Log.i(tag,"PLAYBACK 播放結束! 返回MainActivity");
				        Intent returnIntent = new Intent(getBaseContext(),MainActivity.class);
				        returnIntent.putExtra("PLAYSTATE", "HOME");
				    	setResult(RESULT_OK, returnIntent);
				    	finish();
		    		}
		    	}
		    }
		}, 1000,1000);
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        videoUri =Uri.parse(getIntent().getStringExtra("URI"));
        setContentView(R.layout.screen);
        surfaceView=findViewById(R.id.surfaceView);
        // Playback starts only once the surface exists.
        surfaceView.getHolder().addCallback(this);
        TextView playloading=findViewById(R.id.playloading);
        ProgressBar playprogress=findViewById(R.id.playprogressBar);  
        TextView watermarktext=findViewById(R.id.watermarktext);
        ImageView watermarkicon=findViewById(R.id.watermarkicon);
        playloading.setVisibility(View.INVISIBLE);
        playprogress.setVisibility(View.INVISIBLE); 
        watermarktext.setVisibility(View.INVISIBLE);
        watermarkicon.setVisibility(View.INVISIBLE);
    }
    
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	System.out.println("surface changed -----------------");
    	// Before surfaceCreated builds the player there is nothing to size.
    	if (mediaPlayer != null) resetDisplayArea();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
		    fcd = this.getBaseContext().getContentResolver().openFileDescriptor(videoUri, "r");
		    // With no descriptor nothing plays and the watcher never starts.
		    if (fcd==null) Log.i(tag,"fcd == null");
		    else {
			    FileDescriptor fd = fcd.getFileDescriptor();
			    mediaPlayer=new MediaPlayer();
				mediaPlayer.setDisplay(holder);
				mediaPlayer.setDataSource(fd);
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
						player.start();
						// judged only once it plays: a slow preparation is not the end
						startPlaybackWatcher();
					}
			    });
				// Resizes once the real video size is reported.
				mediaPlayer.setOnVideoSizeChangedListener((player, width, height) -> resetDisplayArea());
				// Returns at once; onPrepared runs when the player is ready.
				mediaPlayer.prepareAsync();
		    }
	    		    System.out.println("surface created -----------------");
		} catch (Exception e) {
		    // Errors are only logged; the activity stays open without playback.
		    Log.d(tag, e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
    	System.out.println("surface destroyed -----------------");
		// the next surface opens the video again, so this one's player, file and watcher go
		if (playTimer != null) playTimer.cancel();
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = null;
		try {
			if (fcd != null) fcd.close();
		} catch (IOException e) {
			Log.d(tag, e.getMessage(), e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() 
    {
    	super.onPause();
    }
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
     // 按鍵按下
	@Override   
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Returns false for every key without handling it here.
	return false;
	}

	// 螢幕觸摸事件
	@Override   
	public boolean onTouchEvent(MotionEvent event) {   
	return super.onTouchEvent(event);   
	}  
	
}
