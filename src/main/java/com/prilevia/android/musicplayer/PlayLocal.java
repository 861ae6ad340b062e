/*
 * Plays the current playlist entry, picked through MainActivity.playOrder at
 * MainActivity.currentIndex, on a SurfaceView with an overlay control panel, a watermark and
 * optional subtitles. onCreate reads the entry's header info and may offer a saved resume point;
 * initViews then registers the surface callback, and surfaceCreated builds the panel and starts a
 * MediaLoader. progressPoller polls the loader until it reports 100, and then startPlayback
 * prepares the MediaPlayer. Once prepared, three main-looper polls start: position (1 s),
 * screen-recorder check (3 s) and subtitles (100 ms). Play state, volume, duration and playlist
 * are shared through MainActivity statics. exitWithState releases everything, stores or clears the
 * resume point and returns the exit reason as the activity result.
 */
package com.prilevia.android.musicplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaTimestamp;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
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
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

import app.core.ActionCallback;
import app.core.ControlListener;
import app.core.LocalizedDialogs;
import app.core.ResultCallback;
import androidx.documentfile.provider.DocumentFile;
import subtitle.SubtitleParser;
import subtitle.SubtitleData;

public class PlayLocal extends Activity implements SurfaceHolder.Callback
{
	String tag="PlayLocal";
	/**
	 * Rebuilt by resetControlPanel on every surface or configuration change, because
	 * setupControlPanel picks its layout from the current orientation.
	 */
	public ControlPanel panel;
	/**
	 * Last value read from loader.getProgress(): -1 means a load error, 100 means loading is done,
	 * and anything else is shown as a percent.
	 */
	int percentage = 0;
	AudioManager am;
	SurfaceView sv;
	/**
	 * Set in surfaceCreated. progressPoller later passes it to startPlayback, so the holder must
	 * exist before loading completes.
	 */
	public static SurfaceHolder sh;
	MediaPlayer mp;
	boolean isVideo;
	/**
	 * Position in whole seconds: timestamps are divided by 1,000,000 and seeks multiply by 1000.
	 * It is also the value savePosition stores on exit.
	 */
	long playPosition;
	/**
	 * Raised by toggleSubtitles. While it is true, subtitleUpdater stops rescheduling itself. It
	 * is lowered again only when a subtitle track is selected, not when subtitles are switched
	 * off.
	 */
	boolean subtitleBusy = false;
	DisplayMetrics metrics;
	int screenWidth, screenHeight;
	String fileName;
	TextView loadingText;
	ProgressBar loadingBar;
	/**
	 * Set by the panel's pause and play callbacks. startPlayback reads it to choose between a
	 * plain start and a full setDataSource/prepareAsync.
	 */
	boolean paused;
	View controlView;
	List<MainActivity.SubtitleInfo> subtitlelist;
	DocumentFile currentItem;
	DocumentFile coverItem;
	Watermark watermark;
	TextView watermarkText;
	ImageView watermarkIcon;
	Context appContext;
	MediaLoader loader;
	LocalizedDialogs messages;
	PlayExitState state = PlayExitState.HOME; //用來記錄結束播放的原因
	/**
	 * Registered in onCreate only when header info was read, and unregistered in exitWithState.
	 */
	private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() //監控Home鍵之Broadcast Action
	{
		String extraKey = "reason";
		String homeKeyValue = "homekey";
		String recentAppsValue = "recentapps";

		@Override public void onReceive(Context context, Intent iObj)
		{
			String action = iObj.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
			{
				String reason = iObj.getStringExtra(extraKey);
				Log.d(tag, "mHomeKeyEventReceiver:" + reason);
				//讀取原因，如果是遇到home鍵，recentapps鍵則結束播放
				if (TextUtils.equals(reason, homeKeyValue) ||
						TextUtils.equals(reason, recentAppsValue))
				{
					Toast.makeText(getApplicationContext(),
								   messages.getMessage(74), Toast.LENGTH_LONG).show();
					// Only a playing player is stopped here; exitWithState stops and releases it
					// in any case.
					if (mp.isPlaying())
					{
						mp.stop();
						MainActivity.playState = MainActivity.PlayState.STOP;
					}
					exitWithState(PlayExitState.HOME);
				}
			}
		}
	};

	/**
	 * Toggles the panel only for video. It returns false, so the touch event is not consumed and
	 * still reaches other handlers.
	 */
	private class ControlTouchListener implements View.OnTouchListener
	{
		@Override public boolean onTouch(View v, MotionEvent event)
		{
			Log.d("Control Panel ", " onTouch Listener event action = " + event.getAction());
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (isVideo)
				{
					if (panel.isVisible())
					{
						panel.hide();
					}
					else
					{
						panel.show();
					}
				}
			}
			return false;
		}
	}

	/**
	 * One parsed subtitle entry. Times are media milliseconds, and index is the cue's position in
	 * the subtitles array.
	 */
	public static class SubtitleCue
	{
		public int index;
		public int startMs;
		public int endMs;
		public String text;
	}
	
	/**
	 * subtitleUpdater's stride search compares startMs values, so it relies on the cues being in
	 * ascending start order. null means no subtitles are active.
	 */
	SubtitleCue[] subtitles;
	/**
	 * errorCode and exitCode are the message ids that errorDialogTask shows. listDialogTask
	 * overwrites errorCode with its own id.
	 */
	int errorCode;
	int exitCode;
	String listText;
	/**
	 * Set when positionUpdater sees the player neither playing nor paused. exitWithState then
	 * clears the resume point instead of saving it.
	 */
	public boolean playEnded = false;
	
	/**
	 * Runs on the main looper every 100 ms until the loader reports -1 or 100 or the loader is
	 * gone. Only the 100 case continues into startPlayback.
	 */
	private final Runnable progressPoller = new Runnable()
	{
		@Override
		public void run()
		{
			if (loader == null) return; // the player has exited while loading
			percentage = loader.getProgress();
			if (percentage == -1)
			{
				Log.d(tag, "Error = " + loader.errorMessage);
				if (isVideo)
				{
					// Video and audio use different message ids. In both cases the callback pauses
					// a playing player and then exits with HOME.
					messages.showMessageDialogWithCallback(51,6,new ActionCallback<String>() 
												{ @Override public void onAction() 
													{ if (MainActivity.playState == MainActivity.PlayState.PLAYING){ mp.pause(); MainActivity.playState = MainActivity.PlayState.PAUSE; }
														  exitWithState(state = PlayExitState.HOME); } });
				}
				else
				{
					messages.showMessageDialogWithCallback(51,5,new ActionCallback<String>() 
													{ @Override public void onAction() 
													  {
														  if (MainActivity.playState == MainActivity.PlayState.PLAYING){ mp.pause();  MainActivity.playState = MainActivity.PlayState.PAUSE; }
														  exitWithState(state = PlayExitState.HOME);
													  } });
				}
			}
			else	
			{
				if (percentage == 100)
				{
					Log.d(tag, "loading_completed();");
					// Loading is finished, so the progress views are hidden before playback starts
					// on the holder saved by surfaceCreated.
					loadingText.setVisibility(View.INVISIBLE);
					loadingBar.setVisibility(View.INVISIBLE);
					startPlayback(sh);
				}
				else
				{
					Log.d(tag, "mPercentage = " + percentage);
					loadingText.setText(percentage + "%");
					// Reposts itself. This is the only thing that keeps the poll alive between
					// progress values.
					new Handler(Looper.getMainLooper()).postDelayed(progressPoller, 100);
				}
			}
		}
	};

	/**
	 * Posted by startPlayback 3 s after authorization fails. It shows the errorCode/exitCode pair
	 * chosen there and exits with HOME.
	 */
	private final Runnable errorDialogTask = new Runnable()
	{
		@Override
		public void run()
		{
			messages.showMessageDialogWithCallback(errorCode,exitCode, new ActionCallback<String>() { @Override public void onAction()
					{ exitWithState(state = PlayExitState.HOME); } });
		}
	};
	
	/**
	 * Shows the numbered list of detected recorder apps. Confirm and cancel both end playback with
	 * ERROR, so the dialog cannot be dismissed back into playback.
	 */
	private final Runnable listDialogTask = new Runnable()
	{
		@Override
		public void run()
		{
			errorCode = 59;
			messages.showConfirmTextDialog(errorCode, listText, new ResultCallback<String>()
							{ @Override public void onCancel() { exitWithState(PlayExitState.ERROR); }
								@Override public void onConfirm() { exitWithState(PlayExitState.ERROR); } } );
		}
	};
	
	/**
	 * Every 3 s it asks ScreenRecorderDetector which MainActivity.blockedApps are running. A null
	 * result counts as none found and the check is reposted. Any returned list pauses playback,
	 * builds the dialog text and ends the polling, because no repost happens on that path.
	 */
	private final Runnable listChecker = new Runnable()
	{
		public void run()
		{
			if (mp == null) return; // the player has exited: the check ends with it
			ScreenRecorderDetector detector = new ScreenRecorderDetector(appContext, MainActivity.blockedApps);
			List<String> apps = detector.getRunningRecorders();
			if (apps != null)
			{
				if (MainActivity.playState == MainActivity.PlayState.PLAYING)
				{
					mp.pause();
					MainActivity.playState = MainActivity.PlayState.PAUSE;
				}
				panel.refreshPlayButton();
				String list = "";
				for(int i=0;i<apps.size();++i)
				{
					// Each app becomes one numbered CRLF-terminated line, e.g. two apps A and B
					// give "(1) A\r\n(2) B\r\n".
					list = list + "(" + (i+1) + ") " + apps.get(i) + "\r\n";
				}
				listText = list;
				new Handler(Looper.getMainLooper()).postDelayed(listDialogTask, 1000);
			}
			else
			{
				new Handler(Looper.getMainLooper()).postDelayed(listChecker, 3000);
			}
		}
	};
	
	/**
	 * Every second it refreshes the panel's time and progress while playing, and keeps polling
	 * while paused. Any other player state is treated as the end of the track, which exits with
	 * NEXT so MainActivity can move on.
	 */
	private final Runnable positionUpdater = new Runnable() 
	{
		@Override
		public void run() 
		{
			if (mp != null)
			{
				MediaTimestamp timestamp = mp.getTimestamp();
				// Anchor media time is in microseconds, so integer division gives whole seconds. A
				// null timestamp keeps the previous position.
				if (timestamp != null) playPosition = timestamp.getAnchorMediaTimeUs() / 1_000_000;
				if (mp.isPlaying())
				{
					if (MainActivity.mediaDuration == 0)
					{
						// With no known duration the percent cannot be computed. Returning without
						// a repost ends position updates for this playback.
						return;
					}
					else
					{
						panel.setTimeProgress((int)playPosition, (int)MainActivity.mediaDuration);
						// Integer percent of the duration, e.g. 90 s of 360 s gives 90*100/360 =
						// 25.
						int relativePosition = (int)(playPosition * 100 / (int)MainActivity.mediaDuration);
						panel.setPlayProgress(relativePosition);
						new Handler(Looper.getMainLooper()).postDelayed(positionUpdater, 1000);
					}
				}
				else if (MainActivity.playState == MainActivity.PlayState.PAUSE)
				{
					new Handler(Looper.getMainLooper()).postDelayed(positionUpdater, 1000);
				}
				else
				{
					// Reaching here means the player stopped on its own: not playing and not in
					// the PAUSE state set by the controls.
					playEnded = true;  //  設為歌曲已結束播放
					Log.d(tag, "playend = true");
					exitWithState(state = PlayExitState.NEXT);
				}
			}
		}
	};

	/**
	 * Index of the cue currently on screen, or -1 before any cue has been shown. It avoids
	 * resetting the same text every 100 ms.
	 */
	int lastSubtitleIndex = -1;
	/**
	 * Which entry of subtitlelist is loaded. A value equal to subtitlelist.size() means subtitles
	 * are switched off.
	 */
	int subtitleIndex = 0;

	/**
	 * Every 100 ms, finds the cue that covers the current media time and shows its text. It
	 * reschedules itself while playing or paused, while cues are loaded and while no subtitle switch
	 * is in progress, so a resume finds it running. Once stopped, it must be posted again from
	 * elsewhere.
	 */
	private final Runnable subtitleUpdater = new Runnable()
	{
		// Returns one less than the number of decimal digits in value, but at least 1. Examples: 5
		// and 50 give 1, 150 gives 2, 1500 gives 3. The result is used as the exponent of the
		// first search stride.
		private int digitCount(int value)
		{
			int div = value;
			int count = 1;
			while ((div = div / 10) >= 10)
			{
				count += 1;
			}
			return count;
		}

		// A stride search rather than a halving one. It walks from fromIndex in steps of 10^digits
		// until time lies between the start times of cues[last] and cues[next], then repeats
		// inside that window with a ten-times smaller stride. At stride 1 it returns last only if
		// that cue's start..end covers time, and -1 when time falls in a gap. Example with starts
		// 0, 5000, 9000, cue 1 ending 8000 and time 6000 at stride 1: cue 0 to 1 does not bracket
		// it, cue 1 to 2 does, and 6000 <= 8000 returns 1.
		private int binarySearchCue(SubtitleCue[] cues,int fromIndex, int toIndex, int digits, int time)
		{
			int step = (int) Math.pow(10, digits);
			int last = fromIndex;
			while (last <= toIndex)
			{
				int next = last + step;
				if (next <= toIndex && next < cues.length)
				{
					// Advance while time is before this window's first start or after its last
					// start, i.e. not bracketed by cues[last] and cues[next].
					if ((time < cues[last].startMs) || (time > cues[next].startMs))
					{
						last = next;
						continue;
					}
					if (digits == 0)
					{
						if ((time >= cues[last].startMs) && (time <= cues[last].endMs))
						{
							return last;
						}
						else
						{
							return -1;
						}
					}
					else
					{
						return binarySearchCue(cues, last, next, (digits - 1), time);
					}
				}
				else
				{
					if (digits == 0)
					{
						// toIndex may equal cues.length, so last is bounds-checked before the
						// final cover test.
						return ((last < cues.length) && (time >= cues[last].startMs) && (time <= cues[last].endMs)) ? last : -1;
					}
					else
					{
						// When the next stride runs past the range, the remaining tail, up to the
						// same end, is searched with a smaller stride.
						return binarySearchCue(cues, last, toIndex, (digits - 1), time);
					}
				}
			}
			return -1;
		}

		@Override	public void run()
		{
			// Runs only with a live player that is playing or paused, no subtitle switch in
			// progress and cues loaded. Failing any of these skips the repost below and ends the
			// chain.
			if (mp != null && (mp.isPlaying() || MainActivity.playState == MainActivity.PlayState.PAUSE) && !subtitleBusy && subtitles != null)
			{
				MediaTimestamp timestamp = mp.getTimestamp();
				if (timestamp != null)
				{
					// Microseconds to milliseconds, the unit of SubtitleCue.startMs/endMs.
					long currentTime = timestamp.getAnchorMediaTimeUs() / 1_000;
					// For example 150 cues give 2, so the search starts with a stride of 100 cues.
					int digits = digitCount(subtitles.length);
					int cueIndex = binarySearchCue(subtitles, 0,subtitles.length, digits,(int)currentTime);
					if (cueIndex >= 0)
					{
						if (lastSubtitleIndex != cueIndex)
						{
							lastSubtitleIndex = cueIndex;
							subtitleView.setVisibility(View.VISIBLE);
							subtitleView.setText(subtitles[cueIndex].text);
						}
					}
					else
					{
						// No cue covers the current time, so the text is hidden once any cue has
						// been shown before.
						if (lastSubtitleIndex != cueIndex)
						{
							subtitleView.setVisibility(View.INVISIBLE);
						}
					}
				}
				new Handler(Looper.getMainLooper()).postDelayed(subtitleUpdater, 100);
			}
		}
	};
	
	TextView subtitleView;

	/**
	 * Removes the resume record written by savePosition, so loadSavedPosition returns 0 next time.
	 */
	void clearSavedPosition()
	{
		File file = new File(getCacheDir().getPath() + "/pos.tmp");
		if (file.exists())
		{
			file.delete();
		}
	}

	/**
	 * Decodes a readable document through the content resolver. Otherwise it copies a bundled
	 * placeholder, chosen by whether the name ends in .mp4, to cache/cover.png and recurses on
	 * that copy. It returns null if the copy is unreadable or the stream cannot be opened.
	 */
	private Drawable loadCover(DocumentFile cover)
	{
		BitmapDrawable b = null;
		if (cover.canRead())
		{
			Uri uri = cover.getUri();
			InputStream is;
			try
			{
				is = getContentResolver().openInputStream(uri);
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				b = new BitmapDrawable(getResources(), bitmap);
			}
			catch (FileNotFoundException e){ e.printStackTrace();}
		}
		else
		{
			InputStream in = null;
			if (cover.getName().toLowerCase().endsWith(".mp4"))
			{
				in = getResources().openRawResource(R.raw.typemp4);
			}
			else
			{
				in = getResources().openRawResource(R.raw.typemp3);
			}
			String p = getCacheDir().getPath() + "/cover.png";
			copyStream(in, new File(p));
			DocumentFile c = DocumentFile.fromFile(new File(p));
			if (c.canRead())
			{
				return loadCover(c);
			}
		}
		return b;
	}

	private long loadSavedPosition(String path)
	{
		File file = new File(getCacheDir().getPath() + "/pos.tmp");
		if (file.exists())
		{
			try
			{
				FileInputStream stream = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				String fileName = reader.readLine();
				if (fileName.equals(path))
				{
					long position = 0;
					String text = reader.readLine();
					if (text == null)
					{
						position = 0;
					}
					else
					{
						position = Long.parseLong(text);
					}
					Log.i(tag, "GetMemoryPlayTime: " + position);
					return position;
				}
				else
				{
					stream.close();
					reader.close();
				}
			}
			catch (FileNotFoundException e) { e.printStackTrace(); }
			catch (IOException e)
			{
				e.printStackTrace();
				// An I/O error is reported in a dialog and playback starts from 0.
				messages.showTextDialog(49, e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * Returns null when subtitles are disabled or the document is unreadable. The previous cue
	 * array is dropped first. Cues are numbered in the iteration order of the parser's entries
	 * map, and a parse exception is only logged.
	 */
	private SubtitleCue[] loadSubtitleCues(DocumentFile item)
	{
		SubtitleCue[] result  = null;
		if (MainActivity.appOptions.subtitleEnabled)
		{
			if (subtitles != null)
			{
				for(int i=0;i<subtitles.length;i++)
				{
					subtitles[i] = null;
				}
				subtitles = null;
			}
			try
			{
				if (item.canRead())
				{
					SubtitleParser parser = new SubtitleParser();
					SubtitleData track = parser.parse(getBaseContext(), item.getUri());
					result = new SubtitleCue[track.entries.size()];
					int count = 0;
					for(Integer key : track.entries.keySet())
					{
						result[count] = new SubtitleCue();
						result[count].index = count;
						result[count].startMs = track.entries.get(key).start.getMillis();
						result[count].endMs = track.entries.get(key).end.getMillis();
						result[count++].text = track.entries.get(key).text;
					}
				}
			}
			catch (Exception e)
			{
				Log.d(tag, "SRT Exception: " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * The panel's layout depends on orientation, so the old panel is dismissed and a new one is
	 * built and shown, with the subtitle button matching subtitleEnabled.
	 */
	private void resetControlPanel()
	{
		System.out.println("ResetControlPanel()");
		if (panel != null)
		{
			panel.dismissPanel();
			panel = null;
		}
		setupControlPanel();
		panel.show();
		panel.setCcVisible(MainActivity.appOptions.subtitleEnabled);
	}

	/**
	 * Sizes the surface to the video's aspect ratio, defaulting to 16:9 when the player reports 0.
	 * In portrait the width is kept: a 1080 px wide screen and a 1920x1080 video give a height of
	 * 1080*1080/1920 = 607. In landscape the height is kept: 1080 px tall gives a width of 1920.
	 */
	private void resetDisplayArea()
	{
		System.out.println("ResetDisplayArea()");
		metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		int videowidth = mp.getVideoWidth();
		int videoheight = mp.getVideoHeight();
		FrameLayout.LayoutParams Params = null;
		int tempheight ;
		int tempwidth;
		if (videowidth == 0) videowidth = 16;
		if (videoheight == 0) videoheight = 9;
		if (screenHeight > screenWidth)
		{
			tempheight = screenWidth * videoheight / videowidth;
			Params = new FrameLayout.LayoutParams(screenWidth, tempheight);
			if (MainActivity.appOptions.subtitleEnabled)
			{
				// Lifts the subtitle by half the unused vertical space plus 15 px, e.g. (1920 -
				// 607)/2 + 15 = 671 on a 1920 px tall screen.
				int padding = (screenHeight - tempheight) / 2 + 15;
				subtitleView.setPadding(0, 0, 0, padding);
			}
		}
		else
		{
			int offsetheight = 0;
			// The status bar height is looked up only for the log line below; it does not change
			// the layout.
			int iIDimen = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (iIDimen > 0)
			{
				offsetheight = getResources().getDimensionPixelSize(iIDimen);
			}
			tempwidth = (screenHeight * videowidth / videoheight);
			Params = new FrameLayout.LayoutParams(tempwidth, screenHeight);
			if (MainActivity.appOptions.subtitleEnabled)
			{
				subtitleView.setPadding(0, 0, 0, 15);
			}
			Log.d(tag, "ResetDisplayArea()--> W:" + tempwidth + ", H:" + screenHeight + ", statusBarHeight:" + offsetheight);
		}
		Params.gravity = Gravity.CENTER;
		sv.setLayoutParams(Params);
	}

	/**
	 * Overwrites the single resume record: the path, then the position in seconds, each followed
	 * by CRLF. This is the format loadSavedPosition parses.
	 */
	private void savePosition(String path, long position)
	{
		File file = new File(getCacheDir().getPath() + "/pos.tmp");
		try
		{
			FileOutputStream stream = new FileOutputStream(file);
			stream.write(path.getBytes());
			stream.write("\r\n".getBytes());
			stream.write(Long.toString(position).getBytes());
			stream.write("\r\n".getBytes());
			stream.close();
			Log.i(tag, "SetMemoryPlayTime: " + position);
		}
		catch (IOException e){ messages.showTextDialog(49, e.getMessage()); }
	}

	/**
	 * Inflates the screen and chooses the watermark source. watermarkDoc is tried first, then a custom
	 * pending path, then the user id. Subtitles are enabled exactly when the current entry has
	 * subtitle files, and the first one is loaded. The surface callback is registered last,
	 * because surfaceCreated needs the views and subtitle state set up here.
	 */
	private void initViews()
	{
		metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		setContentView(R.layout.screen);
		sv = findViewById(R.id.surfaceView);
		loadingText = findViewById(R.id.playloading);
		loadingBar = findViewById(R.id.playprogressBar);
		loadingText.setVisibility(View.INVISIBLE);
		loadingBar.setVisibility(View.INVISIBLE);
		// Only one watermark source is used. An image document is shown as an icon; otherwise a
		// Watermark text is built from either the custom path or the user id.
		if (MainActivity.settings.watermarkEnabled)
		{
			watermarkText = findViewById(R.id.watermarktext);
			if (MainActivity.watermarkDoc != null)
			{
				watermarkIcon = findViewById(R.id.watermarkicon);
				Drawable drawable = loadCover(MainActivity.watermarkDoc);
				watermarkIcon.setImageDrawable(drawable);
			}
			else if (MainActivity.settings.customWatermark && MainActivity.pendingPath != null)
			{
				watermark = new Watermark(watermarkText, MainActivity.pendingPath, screenWidth, screenHeight);
			}
			else if (MainActivity.userInfo != null)
			{
				watermark = new Watermark(watermarkText, MainActivity.userInfo.userId, screenWidth, screenHeight);
			}
		}
		subtitleView = findViewById(R.id.textView_subtitle);
		int currentIndex = MainActivity.currentIndex;
		int orderpos = MainActivity.playOrder.get(currentIndex);
		subtitlelist = MainActivity.playlist.get(orderpos).subtitles;
		if (subtitlelist.size() > 0)
		{
			MainActivity.appOptions.subtitleEnabled = true;
			subtitleIndex = 0;
			// The first subtitle file is preloaded, matching subtitleIndex 0.
			subtitles = loadSubtitleCues(subtitlelist.get(0).file);
			if (subtitles != null)
			{
				// Text size 20 with 15 px padding in landscape, and 14 with 150 px padding in
				// portrait. onConfigurationChanged applies the same sizes.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					subtitleView.setTextSize(20);
					subtitleView.setPadding(0, 0, 0, 15);
				}
				else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					subtitleView.setTextSize(14);
					subtitleView.setPadding(0, 0, 0, 150);
				}
			}
		}
		else
		{
			MainActivity.appOptions.subtitleEnabled = false;
		}
		sv.getHolder().addCallback(this);
	}

	/**
	 * Copies in 1 KB chunks until read returns no bytes, then closes both streams. Errors are only
	 * printed, so a failed copy leaves a partial or missing file.
	 */
	private void copyStream(InputStream in, File file)
	{
		OutputStream out = null;
		try
		{
			try
			{
				out = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) { out.write(buf, 0, len); }
			}
			catch (Exception e) { e.printStackTrace(); }
			finally
			{
				if (out != null)
				{
					out.close();
				}
				in.close();
			}
		}
		catch (IOException e) { e.printStackTrace(); }
	}
	
	/**
	 * Releases the player and the loader, saves or clears the resume point, and returns the
	 * result of exitState to MainActivity.
	 */
	public void exitWithState(PlayExitState exitState)
	{
		state = exitState;
		if (mp != null)
		{
			Log.d(tag, "mp.stop()");
			mp.stop();
			mp.release();
			mp = null;
		}
		// The loader may never have been created, for example when the surface was not yet built.
		// Any exception from closing it is only logged.
		try
		{
			loader.close();
			loader = null;
		}
		catch (Exception e)
		{
			Log.d(tag, e.getMessage());
		}
		unregisterReceiver(homeKeyReceiver);
		// The resume point is keyed by the current entry's URI path and saved only when autoPlay
		// is on and the track did not finish.
		if (MainActivity.appOptions.autoPlay && !playEnded)
		{
			savePosition(MainActivity.playlist.get(MainActivity.playOrder.get(MainActivity.currentIndex)).file.getUri().getPath(), playPosition);
		}
		else
		{
			clearSavedPosition();
		}
		if (MainActivity.settings.watermarkEnabled && watermark != null)
		{
			watermark.stop();
		}
		if (panel != null)
		{
			panel.dismissPanel();
		}
		// Marks the shared state as stopped so a later surfaceCreated would start a fresh load
		// instead of reattaching.
		MainActivity.playState = MainActivity.PlayState.STOP;
		Log.i(tag, "PLAYBACK 播放結束! 返回MainActivity");
		Context context = getBaseContext();
		Intent intent = new Intent(context, MainActivity.class);
		// the result follows the recorded exit reason
		switch(state)
		{
			// HOME, NEXT and PREVIOUS return RESULT_OK, NOTENCRYPTED returns RESULT_CANCELED and
			// ERROR returns RESULT_FIRST_USER. Each carries the state name in the PLAYSTATE extra.
			case HOME:
				intent.putExtra("PLAYSTATE", "HOME");
				setResult(Activity.RESULT_OK, intent);
				break;
			case NEXT:
				intent.putExtra("PLAYSTATE", "NEXT");
				setResult(Activity.RESULT_OK, intent);
				break;
			case PREVIOUS:
				intent.putExtra("PLAYSTATE", "PREVIOUS");
				setResult(Activity.RESULT_OK, intent);
				break;
			case NOTENCRYPTED:
				intent.putExtra("PLAYSTATE", "NOTENCRYPTED");
				setResult(Activity.RESULT_CANCELED, intent);
				break;
			case ERROR:
				intent.putExtra("PLAYSTATE", "ERROR");
				setResult(Activity.RESULT_FIRST_USER, intent);
				finish();
				break;
		}
		finish();
	}

	/**
	 * Toggles fullscreen for the new orientation, resizes the watermark and subtitle text, then
	 * rebuilds the panel before resizing the surface. The watermark gets (width, height) in
	 * landscape but (height, width) in portrait.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			Log.d(tag, "onConfigurationChanged()-->landscape");
			if (MainActivity.settings.watermarkEnabled && watermark != null)
			{
				watermark.setSize(width, height);
			}
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			Log.d(tag, "onConfigurationChanged()-->portrait");
			if (MainActivity.settings.watermarkEnabled && watermark != null)
			{
				watermark.setSize(height, width);
			}
		}
		if (MainActivity.appOptions.subtitleEnabled)
		{
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				subtitleView.setTextSize(20);
			}
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				subtitleView.setTextSize(14);
			}
		}
		resetControlPanel();
		resetDisplayArea();
	}

	@Override protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持螢幕常亮
		// FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// volume holds the current music volume and maxVolume holds its maximum. The volume
		// handling below scales between these and a 0..100 panel value.
		MainActivity.volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		MainActivity.maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Playback speed always starts at 1.0, which is where changeSpeed's cycle begins.
		MainActivity.playbackRate = MainActivity.PlaybackRate.RATE_10;
		appContext = getBaseContext();
		messages = new LocalizedDialogs(this);
		int currentIndex = MainActivity.currentIndex;
		int orderpos = MainActivity.playOrder.get(currentIndex);
		currentItem = MainActivity.playlist.get(orderpos).file;
		// A null header means the file cannot be played. The activity then finishes with
		// NOTENCRYPTED directly, without registering the receiver or creating a player.
		MainActivity.headerInfo = MainActivity.readHeaderInfo(currentItem);
		if (MainActivity.headerInfo != null)
		{
			coverItem = MainActivity.playlist.get(orderpos).cover;
			mp = new MediaPlayer();
			paused = false;
			Uri uri = MainActivity.playlist.get(MainActivity.playOrder.get(MainActivity.currentIndex)).file.getUri();
			// Video is recognised only by an .mp4 suffix on the URI, compared case-insensitively.
			// Every other file is treated as audio.
			if (uri.toString().toLowerCase().endsWith(".mp4"))
			{
				isVideo = true;
			}
			registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			playPosition = loadSavedPosition(uri.getPath());
			// A stored position prompts a resume dialog. Cancel restarts from 0, and both choices
			// then call initViews, so surface setup waits for the answer.
			if (playPosition != 0)
			{
				messages.showConfirmDialog(49, 50, new ResultCallback<String>() 
			                                    { @Override public void onCancel() { playPosition = 0; initViews(); } 
														@Override public void onConfirm(){ initViews(); } } );
			}
			else
			{
				initViews();
			}
		}
		else
		{
			state = PlayExitState.NOTENCRYPTED;
			setResult(RESULT_CANCELED, new Intent(getBaseContext(), MainActivity.class).putExtra("PLAYSTATE", "NOTENCRYPTED"));
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		Log.d(tag, "onDestroy()");
		super.onDestroy();
	}

	/**
	 * Volume keys step the stream by maxVolume/20 with clamping, and show the result on the panel
	 * as a percent. With maxVolume 40 the step is 2, so 20 becomes 22, shown as 22*100/40 = 55.
	 * Back and Menu pause and ask for confirmation. The method returns false for every key.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
		{
			Log.d(tag, "KEYCODE_DPAD_UP");
			panel.show();
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			MainActivity.volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			MainActivity.volume -= MainActivity.maxVolume / 20;
			if (MainActivity.volume <= 0)
			{
				MainActivity.volume = 0;
			}
			am.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.volume, 0);
			panel.setVolumeProgress(MainActivity.volume * 100 / MainActivity.maxVolume);
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			MainActivity.volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			MainActivity.volume += MainActivity.maxVolume / 20;
			if (MainActivity.volume >= MainActivity.maxVolume)
			{
				MainActivity.volume = MainActivity.maxVolume;
			}
			am.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.volume, 0);
			panel.setVolumeProgress(MainActivity.volume * 100 / MainActivity.maxVolume);
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				Log.d(tag, "监控返回键");
			}
			else
			{
				Log.d(tag, "监控菜单键");
			}
			if (MainActivity.playState == MainActivity.PlayState.PLAYING)
			{
				mp.pause();
				MainActivity.playState = MainActivity.PlayState.PAUSE;
			}
			messages.showConfirmDialog(14, 83, new ResultCallback<String>() 
							{  @Override public void onCancel() { if (MainActivity.playState != MainActivity.PlayState.PLAYING){ mp.start();  MainActivity.playState = MainActivity.PlayState.PLAYING; }
										getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }  
									 @Override public void onConfirm()	{ exitWithState(PlayExitState.HOME); } } );
		}
		return false;
	}

	@Override protected void onPause()
	{
		Log.d(tag, "onPause()");
		super.onPause();
	}

	@Override protected void onResume()
	{
		Log.d(tag, "onResume()");
		super.onResume();
	}

	/**
	 * Unlike ControlTouchListener, a touch on the activity toggles the panel for audio as well as
	 * video.
	 */
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		Log.d(tag, " onTouch event action = " + event.getAction());
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				Log.d(tag, "onTouch event action = " + event.getAction() + "[ACTION_DOWN]");
				if (panel.isVisible())
				{
					panel.hide();
				}
				else
				{
					panel.show();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				Log.d(tag, "onTouch event action = " + event.getAction() + "[ACTION_MOVE]");
				break;
			case MotionEvent.ACTION_UP:
				Log.d(tag, "onTouch event action = " + event.getAction() + "[ACTION_UP]");
				break;
			default:
				break;
		}
		return super.onTouchEvent(event);
	}
	
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.d("onWindowFocusChanged", "hasFocus= " + hasFocus);
		if (loader != null && mp != null)
		{
			// The panel is toggled on regaining focus only while a non-mp4 load is playing.
			if (hasFocus && !loader.isMp4 && mp.isPlaying())
			{
				if (panel.isVisible())
				{
					panel.hide();
				}
				else
				{
					panel.show();
				}
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Inflates the portrait or landscape controller layout and wires every panel callback to the
	 * player. It then shows the file name, with the selected subtitle language when one is active,
	 * and sets album art for audio.
	 */
	public void setupControlPanel()
	{
		metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		if (screenHeight > screenWidth )
		{
			controlView = getLayoutInflater().inflate(R.layout.controler2, null);
		}
		else
		{
			controlView = getLayoutInflater().inflate(R.layout.controler, null);
		}
		controlView.setOnTouchListener(new ControlTouchListener());
		panel = new ControlPanel(sv, controlView, appContext, new ControlListener()
                    { 
						// Skips 15 s forward only if the result stays below mediaDuration; near
						// the end nothing happens.
						@Override public void forward(){ if (playPosition + 15 < MainActivity.mediaDuration) { playPosition = playPosition + 15; mp.seekTo((int)playPosition * 1000); } } 
						// Home, next and previous share one pattern: pause, ask for confirmation,
						// resume on cancel, and on confirm exit with HOME, NEXT or PREVIOUS
						// respectively.
						@Override public void home()
							   { if (MainActivity.playState == MainActivity.PlayState.PLAYING){ mp.pause();  MainActivity.playState = MainActivity.PlayState.PAUSE; }
								messages.showConfirmDialog(14, 83, new ResultCallback<String>() { public void onCancel(){ if (MainActivity.playState != MainActivity.PlayState.PLAYING){ mp.start();  MainActivity.playState = MainActivity.PlayState.PLAYING; }
										getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }  
									 public void onConfirm() { exitWithState(state = PlayExitState.HOME); } } ); } 
						@Override public void play()
							{ 
								Log.d("mControlPanel", "onPlay()"); 
								paused = false; 
								if (MainActivity.playState != MainActivity.PlayState.PLAYING) { mp.start(); MainActivity.playState = MainActivity.PlayState.PLAYING; }
								getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							} 
						@Override public void seekTo(int value) { seekToPercent(value); } 
						@Override public void next()
							   { if (MainActivity.playState == MainActivity.PlayState.PLAYING){ mp.pause();  MainActivity.playState = MainActivity.PlayState.PAUSE; }
								messages.showConfirmDialog(14, 83, new ResultCallback<String>() { public void onCancel(){ if (MainActivity.playState != MainActivity.PlayState.PLAYING){ mp.start();  MainActivity.playState = MainActivity.PlayState.PLAYING; }
										getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }  
									 public void onConfirm() { exitWithState(state = PlayExitState.NEXT); } } ); } 
						@Override public void setVolume(int value)
								{ 
									MainActivity.soundState = MainActivity.OnOffState.ON;
									// Maps the panel's 0..100 value onto the stream range, e.g. 50
									// with maxVolume 15 gives 7.
									MainActivity.volume = value * MainActivity.maxVolume / 100;
									am.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.volume, 0);
								}
						@Override public void pause(){ Log.d("mControlPanel", "onPause()"); paused = true; if (MainActivity.playState == MainActivity.PlayState.PLAYING){ mp.pause();  MainActivity.playState = MainActivity.PlayState.PAUSE; } }
						// Cycles subtitleIndex through every track and then the off position. With
						// two tracks it goes 0, 1, 2 (off), 0. Switching off clears the text and
						// leaves subtitleBusy raised, which stops subtitleUpdater. Choosing a
						// track loads it, lowers the flag and posts the updater again.
						@Override public void toggleSubtitles()
						{ 
							subtitleBusy = true;
							subtitleIndex += 1;
							if (subtitleIndex > subtitlelist.size()) subtitleIndex = 0;
							if (subtitleIndex >= subtitlelist.size() || subtitlelist.size() <= 0)
							{
								subtitleView.setText("");
								panel.setFileName(fileName);
							}
							else
							{
								subtitles = loadSubtitleCues(subtitlelist.get(subtitleIndex).file);
								panel.setFileName(fileName + "【" + subtitlelist.get(subtitleIndex).language + ".srt】");
								subtitleBusy = false;
								new Handler(Looper.getMainLooper()).postDelayed(subtitleUpdater, 100);
							}
						} //播放字幕
						// Cycles the speed 1.0, 1.2, 1.5, 2.0, 0.5, 0.8 and back to 1.0, applying
						// it through the player's playback params.
						@Override public void changeSpeed()
							{
								float f = 0;
								switch (MainActivity.playbackRate)
								{
									case RATE_05:
										MainActivity.playbackRate = MainActivity.PlaybackRate.RATE_08;
										f = (float)0.8;
										break;
									case RATE_08:
										MainActivity.playbackRate = MainActivity.PlaybackRate.RATE_10;
										f = 1;
										break;
									case RATE_10:
										MainActivity.playbackRate = MainActivity.PlaybackRate.RATE_12;
										f = (float)1.2;
										break;
									case RATE_12:
										MainActivity.playbackRate = MainActivity.PlaybackRate.RATE_15;
										f = (float)1.5;
										break;
									case RATE_15:
										MainActivity.playbackRate = MainActivity.PlaybackRate.RATE_20;
										f = 2;
										break;
									case RATE_20:
										MainActivity.playbackRate = MainActivity.PlaybackRate.RATE_05;
										f = (float)0.5;
										break;
								}
								mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(f));
							} //播放速度
						@Override public void onPanelHidden() { sv.setFocusable(true); sv.requestFocus(); } 
						@Override public void previous()
							{ if (MainActivity.playState == MainActivity.PlayState.PLAYING){ mp.pause();  MainActivity.playState = MainActivity.PlayState.PAUSE; }
								messages.showConfirmDialog(14, 83, new ResultCallback<String>() 
							                            { public void onCancel(){ if (MainActivity.playState != MainActivity.PlayState.PLAYING){ mp.start();  MainActivity.playState = MainActivity.PlayState.PLAYING; }
										getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
														 public void onConfirm() { exitWithState(state = PlayExitState.PREVIOUS); } } ); }
						@Override public void mute(){ MainActivity.soundState = MainActivity.OnOffState.OFF; am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0); }
						@Override
						public void backward()
						{
							// Clamps at the start, e.g. 10 s minus 15 gives 0.
							if (playPosition - 15 > 0) { playPosition = playPosition - 15; } else { playPosition = 0; }
							mp.seekTo((int)playPosition * 1000);
						} //倒退15秒
                    });
		Uri uri = MainActivity.playlist.get(MainActivity.playOrder.get(MainActivity.currentIndex)).file.getUri();
		File file = new File(uri.getPath());
		if ((MainActivity.settings.usbVersion == 16) ||
				(MainActivity.settings.usbVersion == 5) ||
				(MainActivity.settings.usbVersion == 7))
		{
			// For these usbVersion values the shown name keeps only the text after the last ':',
			// e.g. "x:song.mp3" becomes "song.mp3".
			fileName = file.getName().substring(file.getName().lastIndexOf(':') + 1);
		}
		else
		{
			fileName = file.getName();
		}
		if (fileName != null)
		{
			if (subtitleIndex < subtitlelist.size())
			{
				panel.setFileName(fileName + "【" + subtitlelist.get(subtitleIndex).language + ".srt】");
			}
			else
			{
				panel.setFileName(fileName);
			}
			panel.setAutoHide(isVideo);
			panel.setSeekHidden(false);
			panel.refreshRepeatButton();
			panel.setVolumeProgress(MainActivity.volume * 100 / MainActivity.maxVolume);
			panel.refreshVolumeButton();
			panel.refreshPlayButton();
			if (!isVideo)
			{
				// With no cover in the playlist entry, the bundled mp3 placeholder is copied to
				// cache/cover.png and used instead.
				if (coverItem == null)
				{
					InputStream in = getResources().openRawResource(R.raw.typemp3);
					String p = getCacheDir().getPath() + "/cover.png";
					copyStream(in, new File(p));
					coverItem = DocumentFile.fromFile(new File(p));
				}
				Drawable cover = loadCover(coverItem);
				if (cover != null)
				{
					panel.setAlbumArt(cover);
				}
			}
		}
	}

	/**
	 * Called after creation and on each resize. The panel is rebuilt and the surface resized to
	 * the video's aspect ratio.
	 */
	@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		System.out.println("surface changed -----------------");
		resetControlPanel();
		resetDisplayArea();
	}

	/**
	 * On first creation, while the state is neither PLAYING nor PAUSE, a MediaLoader starts for
	 * the current entry and progressPoller watches it. Otherwise the existing player is simply
	 * attached to the new surface. The poll is posted before startProgress, but it runs on the
	 * main looper only after this method returns.
	 */
	@Override public void surfaceCreated(SurfaceHolder holder)
	{
		System.out.println("surface created -----------------");
		setupControlPanel();
		panel.setCcVisible(MainActivity.appOptions.subtitleEnabled);
		sh = holder;
		try
		{
			if ((MainActivity.playState == MainActivity.PlayState.PLAYING) || (MainActivity.playState == MainActivity.PlayState.PAUSE))
			{
				mp.setDisplay(holder);
			}
			else
			{
				loader = new MediaLoader(MainActivity.playlist.get(MainActivity.playOrder.get(MainActivity.currentIndex)).file, appContext);
				new Handler(Looper.getMainLooper()).postDelayed(progressPoller, 100);
				loader.startProgress();
			}
		}
		catch (Exception e) { Log.d(tag, e.getMessage()); }
	}

	@Override public void surfaceDestroyed(SurfaceHolder holder)
	{
		System.out.println("surface destroyed -----------------");
	}

	public void startPlayback(SurfaceHolder holder)
	{
		// Authorization is checked against the header read in onCreate. On failure the state
		// becomes STOP and an error dialog follows 3 s later, with different message ids for video
		// and audio.
		if (MainActivity.isFileAuthorized(MainActivity.headerInfo))
		{
			Log.d(tag, "影音解碼開始");
			MainActivity.playState = MainActivity.PlayState.PLAYING;
			mp.setDisplay(holder);
			if (!paused)
			{
				// The loader is the data source. Preparation is asynchronous, and playback,
				// resizing, seeking and the three polls all start from onPrepared.
				mp.setDataSource(loader);
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
					{
						@Override
						public void onPrepared(MediaPlayer player)  
						{
							player.start();
							resetDisplayArea();
							if (playPosition != 0)
							{
								// The saved seconds go through a whole percent, so the resume
								// point is approximate. For example 95 s of 360 s gives 26 %,
								// which seeks to 93 s.
								seekToPercent((int)(playPosition * 100 / MainActivity.mediaDuration));
							}
							new Handler(Looper.getMainLooper()).postDelayed(positionUpdater, 1000);
							new Handler(Looper.getMainLooper()).postDelayed(listChecker, 3000);
							if (MainActivity.appOptions.subtitleEnabled)
							{
								new Handler(Looper.getMainLooper()).postDelayed(subtitleUpdater, 100);
							}
						}
					});
				mp.prepareAsync();
			}
			else
			{
				// The paused path restarts the already-prepared player without preparing again,
				// and starts the same polls.
				mp.start();
				if (playPosition != 0)
				{
					seekToPercent((int)(playPosition * 100 / MainActivity.mediaDuration));
				}
				new Handler(Looper.getMainLooper()).postDelayed(positionUpdater, 1000);
				new Handler(Looper.getMainLooper()).postDelayed(listChecker, 3000);
				if (MainActivity.appOptions.subtitleEnabled)
				{
					new Handler(Looper.getMainLooper()).postDelayed(subtitleUpdater, 100);
				}
			}
			paused = false;
		}
		else
		{
			MainActivity.playState = MainActivity.PlayState.STOP;
			if (isVideo)
			{
				exitCode = 25;
				errorCode = 6;
			}
			else
			{
				exitCode = 24;
				errorCode = 5;
			}
			new Handler(Looper.getMainLooper()).postDelayed(errorDialogTask, 3000);
			Log.d(tag, "結束播放: " + messages.getMessage(exitCode));
		}
	}

	/**
	 * Converts a percent of mediaDuration to seconds and seeks in milliseconds. Example: 25 % of 360
	 * s gives 90 s, which is 90000 ms. It also marks the state as PLAYING while the player plays, so
	 * a seek while paused stays paused.
	 */
	public void seekToPercent(int value)
	{
		playPosition = (int)MainActivity.mediaDuration * value / 100;
		mp.seekTo((int)playPosition * 1000);
		if (mp.isPlaying()) MainActivity.playState = MainActivity.PlayState.PLAYING;
	}

	/**
	 * Exit reasons that exitWithState turns into the activity result and its PLAYSTATE extra.
	 */
	enum PlayExitState
	{
		HOME, NEXT, PREVIOUS, NOTENCRYPTED, ERROR
	} 
}
