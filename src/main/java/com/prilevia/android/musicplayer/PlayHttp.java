/*
 * Plays one entry of MainActivity's playlist, picked through playOrder and currentIndex. It
 * streams the entry through a StreamingDataSource into a MediaPlayer drawn on a SurfaceView, and
 * reports how playback ended as a PLAYSTATE extra in the activity result. onCreate picks the
 * source and an optional resume point, and initViews builds the views and downloads subtitle
 * files. surfaceCreated then starts the source, whose progress callbacks show and hide the loading
 * indicator until hideLoadingTask calls startPlayback. Once the player is prepared, runnables
 * posted on the main looper poll the position, the subtitles, a recorder check and an optional
 * online status check, and each one that repeats stops once mediaPlayer is null. Every exit, from
 * keys, panel buttons, receivers, errors or the end of media, goes through exitWith, while
 * playState, volume, playbackRate and the options are shared through MainActivity's static fields.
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
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaTimestamp;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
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
import java.util.ArrayList;
import java.util.List;

import app.core.ActionCallback;
import app.core.ControlListener;
import app.core.LocalizedDialogs;
import app.core.ResultCallback;
import app.core.StatusListener;
import app.core.UuidCallback;
import androidx.documentfile.provider.DocumentFile;
import subtitle.SubtitleData;
import subtitle.SubtitleParser;

/**
 * Implements SurfaceHolder.Callback so that the creation of the surface, not onCreate, starts
 * loading the media. initViews registers this callback only after the resume question has been
 * answered.
 */
public class PlayHttp extends Activity implements SurfaceHolder.Callback {


	/**
	 * Set in initViews and again in surfaceCreated. hideLoadingTask passes it to startPlayback,
	 * which attaches the player's display to it.
	 */
	SurfaceHolder surfaceHolder;
	public String fileName;
	/**
	 * Holds only the subtitle files whose download succeeded. trackIndex selects one of them, and
	 * an index equal to the list's size means subtitles are off.
	 */
	public List<SubtitleTrack> subtitleTracks;
	/**
	 * Cues of the selected track, in the order loadCues built them. While this is null,
	 * subtitleTask draws nothing and stops reposting.
	 */
	public SubtitleCue[] cues;
	public String mediaUrl;
	public Uri mediaUri;
	/**
	 * Byte length of the media, handed to StreamingDataSource together with mediaUrl.
	 */
	public long mediaLength;

	public enum PlayRequest {
		STOP, NEXT, PREVIOUS, HOME, NONE, JUMP;
	}

	/**
	 * Static, so it outlives this activity. It is set just before each exit that a user or a
	 * receiver drives, to record which request ended playback.
	 */
	public static PlayRequest lastAction;

	public boolean isVideo;
	public ProgressBar loadingBar;
	public TextView loadingText, watermarkText, subtitleView;
	public SurfaceView surfaceView;
	public int loadingPercent = 0;
	public Context appContext;
	public Watermark overlay;
	public InfoFetcher streamLoader;
	/**
	 * exitWith releases the player and sets this to null. The repeating runnables and late
	 * callbacks test for null to stop.
	 */
	public MediaPlayer mediaPlayer;
	/**
	 * Static and replaced in surfaceCreated. Its state gates seeking, and hideLoadingTask reads it
	 * to choose between resuming the player and calling startPlayback.
	 */
	public static StreamingDataSource playbackController;
	public LocalizedDialogs messages;
	public BroadcastReceiver usbReceiver;
	/**
	 * Set by positionTask when the end is reached. It stops that task and makes exitWith clear the
	 * saved position instead of saving it.
	 */
	public boolean playEnded;
	/**
	 * Position in whole seconds, shared by the resume dialog, positionTask, the seek methods and
	 * forward/backward. exitWith saves it as the resume point.
	 */
	public long positionSec;
	public boolean prepared;

	public static enum ExitState {
		HOME, NEXT, PREVIOUS, ERROR
	}

	/**
	 * Recorded by exitWith and turned into the PLAYSTATE extra and the result code.
	 */
	public ExitState exitState = ExitState.HOME;

	public AudioManager audioManager;
	public View controlsView;
	public ControlPanel controls;
	public String subtitleUrl;
	public long subtitleSize;

	/**
	 * While true, positionTask neither updates nor reposts itself.
	 */
	public Boolean cancelled = false;

	/**
	 * Acts only on the home and recent-apps reasons, and only while the loading text is visible,
	 * that is while the source is still buffering. It then shows a toast, stops the source and the
	 * player, and exits HOME; at any other time, playback is left as it is.
	 */
	private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
		String reasonKey = "reason";
		String homeKeyValue = "homekey";
		String recentAppsValue = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(reasonKey);
				Log.d(logTag, "mHomeKeyEventReceiver:" + reason);
				if (TextUtils.equals(reason, homeKeyValue) || TextUtils.equals(reason, recentAppsValue)) {
					if (loadingText != null && loadingText.getVisibility() == View.VISIBLE) {
						Toast.makeText(getApplicationContext(), messages.getMessage(74), Toast.LENGTH_LONG).show();
						playbackController.stop();
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
							MainActivity.playState = MainActivity.PlayState.STOP;
						}
						lastAction = PlayRequest.STOP;
						exitWith(ExitState.HOME);
					}
				}
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int W = dm.widthPixels;
		int H = dm.heightPixels;

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			Log.d(logTag, "onConfigurationChanged()-->landscape");
			if (MainActivity.settings.watermarkEnabled && overlay != null) {
				overlay.setSize(W, H);
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			Log.d(logTag, "onConfigurationChanged()-->portrait");
			if (MainActivity.settings.watermarkEnabled && overlay != null) {
				overlay.setSize(H, W);
			}
		}

		if (MainActivity.appOptions.subtitleEnabled) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				subtitleView.setTextSize(20.0f);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				subtitleView.setTextSize(14.0f);
			}
		}
		rebuildControls();
		resizeSurface();
	}

	String logTag = "PlayHttp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fresh player for each activity; exitWith releases it, and nothing here reuses it
		// afterwards.
		mediaPlayer = new MediaPlayer();
		prepared = false;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// FLAG_SECURE keeps the window's content out of screenshots and off displays that are not
		// secure.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Current and maximum music volume are held in MainActivity.volume and maxVolume; the
		// volume keys and the control panel step relative to these two values.
		MainActivity.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		MainActivity.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Each new activity starts at normal speed, and changeSpeed steps onward from this value.
		MainActivity.playbackRate = MainActivity.PlaybackRate.RATE_10;

		appContext = getBaseContext();

		// playOrder maps the position being played to an index into mediaFiles.
		int current = MainActivity.playOrder.get(MainActivity.currentIndex);
		// Debug mode uses the 480 variant's URL and size in place of the file path and size. The
		// header is read here, before any view exists, because startPlayback refuses to play when
		// MainActivity.isFileAuthorized rejects it.
		if (MainActivity.appOptions.debugMode) {
			mediaUrl = MainActivity.mediaFiles.get(current).fileUrl480;
			mediaUri = Uri.parse(MainActivity.mediaFiles.get(current).fileUrl480);
			mediaLength = MainActivity.mediaFiles.get(current).fileSize480;
			MainActivity.headerInfo = MainActivity.readHeaderInfoFromUrl(MainActivity.mediaFiles.get(current).fileUrl480, MainActivity.mediaFiles.get(current).fileSize480);
		} else {
			mediaUrl = MainActivity.mediaFiles.get(current).filePath;
			mediaUri = Uri.parse(MainActivity.mediaFiles.get(current).filePath);
			mediaLength = MainActivity.mediaFiles.get(current).fileSize;
			MainActivity.headerInfo = MainActivity.readHeaderInfoFromUrl(MainActivity.mediaFiles.get(current).filePath, MainActivity.mediaFiles.get(current).fileSize);
		}
		// The entry's cover URL and size are kept in subtitleUrl and subtitleSize, and
		// createControls downloads them as album art for audio.
		subtitleUrl = MainActivity.mediaFiles.get(current).coverUrl;
		subtitleSize = MainActivity.mediaFiles.get(current).coverSize;
		// Only a .mp4 ending counts as video. This flag decides album art, panel auto-hide and
		// whether a touch on the panel toggles it.
		isVideo = mediaUrl.toLowerCase().endsWith(".mp4");

		messages = new LocalizedDialogs(this);

		// Registered only under this condition, and exitWith unregisters under the same one,
		// because unregisterReceiver throws for a receiver that was never registered.
		if (MainActivity.appOptions.needsUsbRoot && !MainActivity.appOptions.loginRequired) {
			usbReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// On detaching a USB device, it stops the source and the player, then shows a
					// dialog whose action exits with ERROR.
					if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
						Log.d("MainActivity", "ACTION_USB_DEVICE_DETACHED()");
						LocalizedDialogs messages = new LocalizedDialogs(context);
						playbackController.stop();
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
							MainActivity.playState = MainActivity.PlayState.STOP;
						}
						messages.showMessageDialogWithCallback(14, 3, new ActionCallback<String>() {
							@Override
							public void onAction() {
								lastAction = PlayRequest.STOP;
								exitWith(ExitState.ERROR);
							}
						});
					}
				}
			};

			IntentFilter DeviceFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
			registerReceiver(usbReceiver, DeviceFilter);
		}
		registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		// The saved position is keyed by the media path. A nonzero value asks the user first:
		// onCancel restarts from 0, onConfirm resumes. initViews is held back until the answer,
		// so the surface and playback do not start before it.
		positionSec = readSavedPosition(mediaUri.getPath());

		if (positionSec != 0) {
			messages.showConfirmDialog(49, 50, new ResultCallback<String>() {
				@Override
				public void onCancel() {
					positionSec = 0;
					initViews();
				}

				@Override
				public void onConfirm() {
					initViews();
				}
			});
		} else {
			initViews();
		}
	}

	// Steps through the cues in strides of 10^digits, narrowing the stride on each recursion
	private int findCueIndex(SubtitleCue[] cues, int start, int end, int digits, int videoSec) {
		int factor = (int) Math.pow(10, digits);
		// Within start..end, it moves start forward by the stride until the time lies between the
		// start times of cues start and start+stride. It then searches that span with a stride ten
		// times smaller. At stride 1 it returns start only if that cue's start..end covers the
		// time, so a time between two cues gives -1. With 250 cues, stride 100 first picks the
		// span 0..100, then stride 10 picks for example 40..50, and stride 1 picks the single cue.
		// The search relies on the cues being ordered by start time.
		while (start <= end) {
			int middle = start + factor;
			if (middle <= end && middle < cues.length) {
				if (videoSec >= cues[start].startMs && videoSec <= cues[middle].startMs) {
					if (digits == 0) {
						if (videoSec >= cues[start].startMs && videoSec <= cues[start].endMs) {
							return start;
						} else {
							return -1;
						}
					}
					return findCueIndex(cues, start, middle, digits - 1, videoSec);
				}
				start = middle;
			} else {
				// When the next stride would pass end or the array, the remaining tail is searched
				// with a smaller stride. At stride 1 only start itself can match, and start <
				// cues.length guards the index.
				if (digits == 0) {
					return (start < cues.length && videoSec >= cues[start].startMs && videoSec <= cues[start].endMs) ? start : -1;
				}
				return findCueIndex(cues, start, end, digits - 1, videoSec); // the tail, up to the same end
			}
		}
		return -1;
	}

	/**
	 * Counts the digits of i/10, but never returns less than 1: 5 and 99 give 1, 250 gives 2 and
	 * 1000 gives 3. subtitleTask uses the result as the first stride exponent, so 250 cues start
	 * with strides of 100.
	 */
	private int countDigits(int i) {
		int digits = 1;
		int d = i;
		d /= 10;
		while (d >= 10) {
			digits++;
			d /= 10;
		}
		return digits;
	}

	/**
	 * Index of the last cue found. The subtitle view changes only when a search result differs
	 * from it.
	 */
	int cueIndex = -1;
	/**
	 * True while toggleSubtitles swaps tracks. It also stays true while subtitles are toggled off,
	 * which keeps subtitleTask from reposting.
	 */
	boolean subtitleSeeking = false;
	int trackIndex = 0;

	/**
	 * Reposts itself every 100 ms while the player runs or is paused, cues are loaded and no track
	 * switch is in progress, so a resume finds it running. Once stopped, it must be posted again
	 * from one of its start points.
	 */
	private final Runnable subtitleTask = new Runnable() {
		@Override
		public void run() {
			if (mediaPlayer != null && (mediaPlayer.isPlaying() || MainActivity.playState == MainActivity.PlayState.PAUSE) && !subtitleSeeking && cues != null) {
				// The timestamp's anchor media time is in microseconds, and dividing by 1000 gives
				// milliseconds to compare with the cue times.
				MediaTimestamp ts = mediaPlayer.getTimestamp();
				if (ts != null) {
					long timeUs = ts.getAnchorMediaTimeUs();
					long timeMs = timeUs / 1000;

					int digits = countDigits(cues.length);

					int found = findCueIndex(cues, 0, cues.length, digits, (int) timeMs);

					if (found >= 0 && cueIndex != found) {
						cueIndex = found;
						subtitleView.setVisibility(View.VISIBLE);
						subtitleView.setText(cues[cueIndex].text);
					} else {
						if (cueIndex != found) {
							subtitleView.setVisibility(View.INVISIBLE);
						}
					}
				}
				Handler stHandler = new Handler(Looper.getMainLooper());
				stHandler.postDelayed(subtitleTask, 100);
			}
		}
	};

	/**
	 * pollCount counts the status results of 2 that statusPollTask has seen.
	 */
	public int pollCount = 0;
	public int maxPolls = 10;

	/**
	 * Builds a fresh InfoFetcher on every run. A status of 0 starts the player and checks again
	 * after 1 s. A result of 0 checks again after 60 s; 1 pauses and lets the user exit or retry
	 * the login; 2 retries every second until pollCount passes maxPolls, then exits home.
	 */
	private final Runnable statusPollTask = new Runnable() {
		@Override
		public void run() {
			if (mediaPlayer == null) return; // the player has exited: the check ends with it
			String url2 = getString(R.string.v16_url);
			// The fetcher is kept in streamLoader, so that the login dialog can call writeUuid on
			// it and exitWith can call finishUuid.
			streamLoader = new InfoFetcher(url2, MainActivity.selectedPath, MainActivity.deviceId, MainActivity.pendingPath, appContext, new UuidCallback() {
				@Override
				public void onWriteResult(int source) {
					switch (source) {
						// onWriteResult follows writeUuid, which only the confirm button of the
						// dialog in case 1 starts. A result of 0 resumes the player that case 1
						// paused and restarts the checks, and any other value ends at home.
						case 0:
							mediaPlayer.start();
							if (MainActivity.appOptions.onlineCheck) {
								Handler statusHandler = new Handler(Looper.getMainLooper());
								statusHandler.postDelayed(statusPollTask, 1 * 1000);
							}
							break;
						default:
							messages.showMessageDialogWithCallback(67, 70, new ActionCallback<String>() {
								@Override
								public void onAction() {
									lastAction = PlayRequest.HOME;
									exitWith(ExitState.HOME);
								}
							});
							break;
					}
				}

				@Override
				public void onFinishResult(int source) {
				}

				@Override
				public void onCheckResult(int source) {
					switch (source) {
						case 0:
							if (MainActivity.appOptions.onlineCheck) {
								Handler statusHandler = new Handler(Looper.getMainLooper());
								statusHandler.postDelayed(statusPollTask, 60 * 1000);
							}
							break;
						case 1:
							mediaPlayer.pause();

							messages.showConfirmDialog(67, 68, new ResultCallback<String>() {
								@Override
								public void onCancel() {
									lastAction = PlayRequest.HOME;
									exitWith(ExitState.HOME);
								}
								@Override
								public void onConfirm() {
									streamLoader.writeUuid();
								}
							});

							break;
						// With pollCount starting at 0 and maxPolls at 10, the eleventh result of
						// 2 pauses playback and exits; earlier results retry after 1 s.
						case 2:
							pollCount++;
							if (pollCount > maxPolls) {
								mediaPlayer.pause();
								messages.showMessageDialogWithCallback(67, 69, new ActionCallback<String>() {
									@Override
									public void onAction() {
										lastAction = PlayRequest.HOME;
										exitWith(ExitState.HOME);
									}
								});
							} else {
								if (MainActivity.appOptions.onlineCheck) {
									Handler statusHandler = new Handler(Looper.getMainLooper());
									statusHandler.postDelayed(statusPollTask, 1 * 1000);
								}
							}
							break;
					}
				}
			});
			streamLoader.checkUuid();
		}
	};

	/**
	 * Shows message 59 with the list built by pollPlaylistTask. Both answers exit with ERROR, so
	 * this dialog never returns to playback.
	 */
	private final Runnable playlistErrorTask = new Runnable() {
		@Override
		public void run() {
			errorCode = 59;
			messages.showConfirmTextDialog(errorCode, playlistText, new ResultCallback<String>() {
				@Override
				public void onCancel() {
					exitWith(ExitState.ERROR);
				}
				@Override
				public void onConfirm() {
					exitWith(ExitState.ERROR);
				}
			});
		}
	};

	/**
	 * The numbered list of detected apps, built by pollPlaylistTask and read by playlistErrorTask.
	 */
	String playlistText;

	private final Runnable pollPlaylistTask = new Runnable() {
		@Override
		public void run() {
			if (mediaPlayer == null) return; // the player has exited: the check ends with it
			// Only a null result counts as none found, and the check is then repeated after 3 s.
			// Any list, even an empty one, pauses playback, refreshes the play button and ends the
			// check with playlistErrorTask after 1 s.
			ScreenRecorderDetector detector = new ScreenRecorderDetector(appContext, MainActivity.blockedApps);
			List<String> found = detector.getRunningRecorders();
			if (found != null) {
				if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
					mediaPlayer.pause();
					MainActivity.playState = MainActivity.PlayState.PAUSE;
				}
				controls.refreshPlayButton();
				String items = "";
				int number = 0;
				while (number < found.size()) {
					// Each entry becomes a line such as (1) name, followed by CR LF.
					items += "(" + (number + 1) + ") " + found.get(number) + "\r\n";
					number++;
				}
				playlistText = items;
				Handler checkHandler = new Handler(Looper.getMainLooper());
				checkHandler.postDelayed(playlistErrorTask, 1 * 1000);
			} else {
				Handler checkHandler = new Handler(Looper.getMainLooper());
				checkHandler.postDelayed(pollPlaylistTask, 3 * 1000);
			}
		}
	};


	/**
	 * errorCode, errorTextId and errorDetail are set by the code that posts returnHomeTask,
	 * errorDetailTask or playlistErrorTask, and are read when the dialog shows.
	 */
	int errorCode;
	int errorTextId;
	String errorDetail;

	private final Runnable returnHomeTask = new Runnable() {
		@Override
		public void run() {
			// Shows the message that startPlayback chose for a file it refused, then exits HOME.
			messages.showMessageDialogWithCallback(errorCode, errorTextId, () -> goHome());
		}

		private void goHome() {
			exitWith(ExitState.HOME);
		}
	};

	private final Runnable errorDetailTask = new Runnable() {
		@Override
		public void run() {
			errorCode = 58;
			messages.showTextDialogWithCallback(errorCode, errorDetail, new ActionCallback<String>() {
				@Override
				public void onAction() {
					exitWith(ExitState.HOME);
				}
			});
		}
	};

	/**
	 * Posted on each onProgress from the source. It shows the percentage and disables play, CC,
	 * speed, skip and the seek bar, so nothing seeks or changes speed while buffering. For audio,
	 * the album art is hidden meanwhile.
	 */
	public Runnable showLoadingTask = new Runnable() {
		@Override
		public void run() {
			loadingText.setText(loadingPercent + "%");
			loadingText.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.VISIBLE);
			controls.playButton.setEnabled(false);
			controls.ccButton.setEnabled(false);
			controls.speedButton.setEnabled(false);
			controls.forwardButton.setEnabled(false);
			controls.backwardButton.setEnabled(false);
			controls.playBar.setEnabled(false);
			if (!isVideo) {
				controls.albumArtButton.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Posted when the source reports onCancelled, it re-enables play, the skip buttons and the
	 * seek bar. The first time, it calls startPlayback, which prepares the player; after that, or
	 * when the source is stopped, it only resumes the player.
	 */
	public Runnable hideLoadingTask = new Runnable() {
		@Override
		public void run() {
			if (mediaPlayer == null) return; // the player has exited: its source reports too late
			loadingText.setText("");
			loadingText.setVisibility(View.INVISIBLE);
			loadingBar.setVisibility(View.INVISIBLE);
			controls.playButton.setEnabled(true);
			controls.forwardButton.setEnabled(true);
			controls.backwardButton.setEnabled(true);
			controls.playBar.setEnabled(true);
			Log.d(logTag, "loading_completed();");
			if (!isVideo) {
				controls.albumArtButton.setVisibility(View.VISIBLE);
			}
			if (firstLoadDone || playbackController.state == StreamingDataSource.State.STOP) {
				mediaPlayer.start();
			} else {
				startPlayback(surfaceHolder);
				firstLoadDone = true;
			}
		}
	};

	public boolean failed = false;

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		System.out.println("surface created -----------------");
		// After a buffering error has set failed, a recreated surface is left unused.
		if (failed) {
			return;
		}
		surfaceHolder = holder;
		appContext.getString(R.string.vendorname).trim().getBytes();
		try {
			// A new source is created and starts loading only when the state is neither PLAYING
			// nor PAUSE. createControls marks the state PLAYING, so a surface recreated after the
			// first surfaceChanged only reattaches the display to the existing player.
			if (MainActivity.playState != MainActivity.PlayState.PLAYING && MainActivity.playState != MainActivity.PlayState.PAUSE) {

				playbackController = new StreamingDataSource(getBaseContext(), mediaUrl, mediaLength, new StatusListener<String>() {
					@Override
					public void onProgress(int percent) {
						// Each callback posts its work to the main looper so that the view changes
						// run on the UI thread.
						loadingPercent = percent;
						Handler newHandler = new Handler(Looper.getMainLooper());
						newHandler.postDelayed(showLoadingTask, 100);
					}

					@Override
					public void onCancelled() {
						Handler newHandler = new Handler(Looper.getMainLooper());
						newHandler.postDelayed(hideLoadingTask, 100);
					}

					@Override
					public void onError(int errorCode) {
						mediaPlayer.pause();
					}

					@Override
					public void onTextReady(String text) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
						}
						failed = true;
						Log.d(logTag, "緩衝錯誤 callback error: " + text);
						MainActivity.playState = MainActivity.PlayState.STOP;

						errorDetail = messages.getMessage(73) + text;
						Handler errorHandler = new Handler(Looper.getMainLooper());
						errorHandler.postDelayed(errorDetailTask, 1 * 1000);

					}

					@Override
					public void onConfirmed() {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
						}
					}

				});

				playbackController.startLoading();
			} else {
				Log.d(logTag, "mp.setDisplay(myholder)");
				mediaPlayer.setDisplay(surfaceHolder);
			}
		} catch (Exception e) {
			Log.d(logTag, e.getMessage());
		}
	}

	public int endCounter = 0;

	/**
	 * Updates time and progress once a second. A mediaDuration of 0 ends the loop. Playback counts
	 * as finished when the player is not running, the position is within 2 s of the end, and more
	 * than 3 such ticks have passed; the activity then exits with NEXT.
	 */
	private final Runnable positionTask = new Runnable() {
		@Override
		public void run() {
			if (!cancelled) {
				if (!playEnded) {
					if (mediaPlayer != null) {
						MediaTimestamp ts = mediaPlayer.getTimestamp();
						if (ts != null) {
							long timeUs = ts.getAnchorMediaTimeUs();
							positionSec = timeUs / 1000000;
							Handler trackHandler;
							if (mediaPlayer.isPlaying()) {
								if (MainActivity.mediaDuration == 0) {
									return;
								}
								controls.setTimeProgress((int) positionSec, (int) MainActivity.mediaDuration);
								// Integer percent for the progress bar: 90 s of 300 gives 30.
								int realPercent = (int) (positionSec * 100 / (int) MainActivity.mediaDuration);
								controls.setPlayProgress(realPercent);
								trackHandler = new Handler(Looper.getMainLooper());
							} else {
								// With mediaDuration 300, positions of 298 and above qualify.
								if (positionSec >= (MainActivity.mediaDuration - 2) && endCounter > 3) {
									playEnded = true;
									Log.d(logTag, "playend = " + playEnded);
									exitWith(ExitState.NEXT);
									return;
								}
								endCounter++;
								trackHandler = new Handler(Looper.getMainLooper());
							}
							trackHandler.postDelayed(positionTask, 1 * 1000);
						}
					}
				}
			}
		}
	};

	@Override
	protected void onResume() {
		Log.d(logTag, "onResume()");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(logTag, "onPause()");
		super.onPause();
	}

	/**
	 * Becomes true after the first hideLoadingTask, so that later loading ends only resume the
	 * player.
	 */
	private boolean firstLoadDone = false;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		String msg = "";
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				msg = "监控返回键";
				// the back key shares the menu key handling
			case KeyEvent.KEYCODE_MENU:
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					msg = "监控菜单键";
				}
				Log.d(logTag, msg);
				if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						MainActivity.playState = MainActivity.PlayState.PAUSE;
					}
				}
				messages.showConfirmDialog(14, 83, new ResultCallback<String>() {
					@Override
					public void onCancel() {
						if (MainActivity.playState != MainActivity.PlayState.PLAYING) {
							mediaPlayer.start();
							MainActivity.playState = MainActivity.PlayState.PLAYING;
						}
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}

					@Override
					public void onConfirm() {
						lastAction = PlayRequest.HOME;
						exitWith(ExitState.HOME);
					}
				});
				return false;
			case KeyEvent.KEYCODE_DPAD_UP:
				controls.show();
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN: {
				MainActivity.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Steps by a twentieth of maxVolume from the current stream volume, clamped to
				// 0..maxVolume. With maxVolume 40 and volume 10, one press down gives 8 and a
				// volume bar of 20%.
				MainActivity.volume = MainActivity.volume - MainActivity.maxVolume / 20;
				if (MainActivity.volume <= 0) {
					MainActivity.volume = 0;
				}
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.volume, 0);
				controls.setVolumeProgress(MainActivity.volume * 100 / MainActivity.maxVolume);
				break;
			}
			case KeyEvent.KEYCODE_VOLUME_UP: {
				MainActivity.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				MainActivity.volume = MainActivity.volume + MainActivity.maxVolume / 20;
				if (MainActivity.volume >= MainActivity.maxVolume) {
					MainActivity.volume = MainActivity.maxVolume;
				}
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.volume, 0);
				controls.setVolumeProgress(MainActivity.volume * 100 / MainActivity.maxVolume);
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				Log.d(logTag, " onTouch event action = " + event.getAction() + "[ACTION_DOWN]");
				if (controls.isVisible()) {
					controls.hide();
				} else {
					controls.show();
				}
			}
			break;
			case MotionEvent.ACTION_MOVE: {
				Log.d(logTag, " onTouch event action = " + event.getAction() + "[ACTION_MOVE]");
			}
			break;
			case MotionEvent.ACTION_UP: {
				Log.d(logTag, " onTouch event action = " + event.getAction() + "[ACTION_UP]");
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d("onWindowFocusChanged", "hasFocus= " + hasFocus);
		// On regaining focus while playing a source that is not MP4, the panel is toggled.
		if (mediaPlayer != null && playbackController != null && hasFocus && !playbackController.isMp4) {
			if (mediaPlayer.isPlaying()) {
				if (controls.isVisible()) {
					controls.hide();
				} else {
					controls.show();
				}
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}


	@Override
	protected void onDestroy() {
		Log.d(logTag, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		System.out.println("surface changed -----------------");
		rebuildControls();
		resizeSurface();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		System.out.println("surface destroyed -----------------");
	}

	/**
	 * Deletes the single resume file, so the next start of any entry does not ask to resume.
	 */
	private void clearSavedPosition() {
		File tmp = new File(getCacheDir().getPath() + "/pos.tmp");
		if (tmp.exists()) {
			tmp.delete();
		}
	}

	/**
	 * Tears down in order: remember the state, end the online check, unregister the receivers,
	 * stop the source, and release the player. Then it saves or clears the position and finishes
	 * with a result. Setting mediaPlayer to null is what stops the repeating runnables.
	 */
	private void exitWith(ExitState state) {
		if (isFinishing()) return; // left already, and a late dialog or check asks again
		exitState = state;
		if (streamLoader != null) {
			streamLoader.finishUuid();
		}

		if (MainActivity.appOptions.needsUsbRoot && !MainActivity.appOptions.loginRequired) {
			unregisterReceiver(usbReceiver);
		}
		unregisterReceiver(homeKeyReceiver);

		playbackController.stop();
		if (mediaPlayer != null) {
			Log.d(logTag, "mp.stop()");
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// The position is saved only when autoPlay is set and playback did not reach its end;
		// otherwise the resume file is removed.
		if (MainActivity.appOptions.autoPlay && !playEnded) {
			savePosition(mediaUri.getPath(), positionSec);
		} else {
			clearSavedPosition();
		}
		if (MainActivity.settings.watermarkEnabled) {
			if (overlay != null) {
				overlay.stop();
			}
		}
		controls.dismissPanel();
		MainActivity.playState = MainActivity.PlayState.STOP;

		Context context = this.getBaseContext();
		Class<?> cls = MainActivity.class;
		Intent intent = new Intent(context, cls);

		// ERROR returns result code 1 and the other states return RESULT_OK. Each result carries
		// the state as the PLAYSTATE extra.
		switch (exitState) {
			case ERROR:
				intent.putExtra("PLAYSTATE", "ERROR");
				setResult(1, intent);
				finish();
				break;
			case NEXT:
				intent.putExtra("PLAYSTATE", "NEXT");
				setResult(RESULT_OK, intent);
				finish();
				break;
			case PREVIOUS:
				intent.putExtra("PLAYSTATE", "PREVIOUS");
				setResult(RESULT_OK, intent);
				finish();
				break;
			default:
				intent.putExtra("PLAYSTATE", "HOME");
				setResult(RESULT_OK, intent);
				finish();
				break;
		}
		Log.i(logTag, "PLAYBACK 播放結束! 返回MainActivity, PLAYSTATE:" + exitState);
	}

	public void startPlayback(SurfaceHolder holder) {

		// Plays only when MainActivity.isFileAuthorized accepts the header read in onCreate.
		// Otherwise it picks the audio or video message and posts returnHomeTask after 3 s, which
		// exits home.
		boolean authorized = MainActivity.isFileAuthorized(MainActivity.headerInfo);
		if (authorized) {
			Log.d(logTag, "影音解碼開始");
			MainActivity.playState = MainActivity.PlayState.PLAYING;
			mediaPlayer.setDisplay(holder);

			// On first use, the player reads from playbackController and prepares asynchronously.
			// onPrepared starts it, seeks to any saved position, and posts the repeating tasks.
			if (!prepared) {
				mediaPlayer.setDataSource(playbackController);
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
						if (positionSec != 0) {
							// The saved seconds pass through a percent: 125 s of 600 gives 20,
							// which seekToPercent turns back into 120 s.
							int realPercent = (int) (positionSec * 100 / MainActivity.mediaDuration);
							seekToPercent(realPercent);
						}

						// Timers: the position after 1 s, the recorder check after 3 s, the online
						// check after 1 s when enabled, and subtitles after 100 ms when enabled.
						Handler trackHandler = new Handler(Looper.getMainLooper());
						trackHandler.postDelayed(positionTask, 1 * 1000);

						Handler checkHandler = new Handler(Looper.getMainLooper());
						checkHandler.postDelayed(pollPlaylistTask, 3 * 1000);

						if (MainActivity.appOptions.onlineCheck) {
							Handler statusHandler = new Handler(Looper.getMainLooper());
							statusHandler.postDelayed(statusPollTask, 1 * 1000);
						}

						if (MainActivity.appOptions.subtitleEnabled) {
							controls.setFileName(fileName + "【" + subtitleTracks.get(trackIndex).label + ".srt】");
							Handler stHandler = new Handler(Looper.getMainLooper());
							stHandler.postDelayed(subtitleTask, 100);
						} else {
							controls.setFileName(fileName);
						}
					}
				});
				mediaPlayer.prepareAsync();
			} else {

				// Same start sequence as onPrepared, for a player already marked prepared.
				mediaPlayer.start();

				Handler trackHandler = new Handler(Looper.getMainLooper());
				trackHandler.postDelayed(positionTask, 1 * 1000);

				Handler checkHandler = new Handler(Looper.getMainLooper());
				checkHandler.postDelayed(pollPlaylistTask, 3 * 1000);

				if (MainActivity.appOptions.onlineCheck) {
					Handler statusHandler = new Handler(Looper.getMainLooper());
					statusHandler.postDelayed(statusPollTask, 1 * 1000);
				}

				if (MainActivity.appOptions.subtitleEnabled) {
					controls.setFileName(fileName + "【" + subtitleTracks.get(trackIndex).label + ".srt】");
					Handler stHandler = new Handler(Looper.getMainLooper());
					stHandler.postDelayed(subtitleTask, 100);
				} else {
					controls.setFileName(fileName);
				}
			}
			prepared = false;
		} else {
			MainActivity.playState = MainActivity.PlayState.STOP;
			if (isVideo) {
				errorTextId = 25;
				errorCode = 6;
			} else {
				errorTextId = 24;
				errorCode = 5;
			}
			Handler returnHandler = new Handler(Looper.getMainLooper());
			returnHandler.postDelayed(returnHomeTask, 3 * 1000);
			Log.d(logTag, "結束播放: " + messages.getMessage(errorTextId));
		}
	}

	/**
	 * Clears the current cues, then parses the SRT file at subtitlePath and copies each entry into
	 * a new array, in the key order of subtitleData.entries. Any parse error gives null, as does a
	 * call while subtitles are disabled. The caller assigns the result to the cues field.
	 */
	private SubtitleCue[] loadCues(String subtitlePath) {
		if (MainActivity.appOptions.subtitleEnabled) {
			if (cues != null) {
				for (int i = 0; i < cues.length; i++) {
					cues[i] = null;
				}
				cues = null;
			}

			SubtitleCue[] cues = null;

			try {
				Uri subtitleUri = Uri.fromFile(new File(subtitlePath));
				SubtitleParser subtitleParser = new SubtitleParser();

				SubtitleData subtitleData = subtitleParser.parse(getBaseContext(), subtitleUri);
				cues = new SubtitleCue[subtitleData.entries.size()];

				int index = 0;
				for (Integer key : subtitleData.entries.keySet()) {
					cues[index] = new SubtitleCue();
					cues[index].index = index;
					cues[index].startMs = subtitleData.entries.get(key).start.getMillis();
					cues[index].endMs = subtitleData.entries.get(key).end.getMillis();
					cues[index].text = subtitleData.entries.get(key).text;
					index++;
				}
			} catch (Exception e) {
				Log.d(logTag, "SRT Exception: " + e.getMessage());
				cues = null;
			}
			return cues;
		}

		return null;
	}

	private void rebuildControls() {

		// The panel is replaced rather than reused, because createControls picks its layout by the
		// current orientation.
		if (controls != null) {
			controls.dismissPanel();
			controls = null;
		}

		createControls();
		controls.setCcVisible(MainActivity.appOptions.subtitleEnabled);
		controls.show();
	}

	// Fits the surface to the screen while keeping the video's aspect ratio
	private void resizeSurface() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int W = dm.widthPixels;
		int H = dm.heightPixels;
		if (mediaPlayer != null) {
			int videoWidth = mediaPlayer.getVideoWidth();
			int videoHeight = mediaPlayer.getVideoHeight();
			// A player that has no video size yet is treated as 16:9.
			if (videoWidth == 0) {
				videoWidth = 16;
			}
			if (videoHeight == 0) {
				videoHeight = 9;
			}
			FrameLayout.LayoutParams params;
			// Portrait fills the width. A 1280x720 video on a 1080x1920 screen gives a height of
			// 720*1080/1280 = 607 and a subtitle bottom padding of (1920-607)/2+15 = 671, which
			// puts the text just under the picture.
			if (H > W) {
				int height = videoHeight * W / videoWidth;
				params = new FrameLayout.LayoutParams(W, height);
				if (MainActivity.appOptions.subtitleEnabled) {
					int bottomPadding = (H - height) / 2 + 15;
					subtitleView.setPadding(0, 0, 0, bottomPadding);
				}
			} else {
				// Landscape fills the height, and the status bar height is only logged. The 16:9
				// fallback on a 1920x1080 screen gives a width of 1920.
				int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
				Log.e("ResetDisplayArea()",
						"statusBarHeight:" + (resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0));
				int width = videoWidth * H / videoHeight;
				params = new FrameLayout.LayoutParams(width, H);
				if (MainActivity.appOptions.subtitleEnabled) {
					subtitleView.setPadding(0, 0, 0, 15);
				}
				Log.d(logTag, "ResetDisplayArea()--> W:" + width + ", H:" + H);
			}
			params.gravity = Gravity.CENTER;
			surfaceView.setLayoutParams(params);
		}
	}

	/**
	 * Runs SubtitleSaver on its own thread but waits for it with join, so the caller blocks until
	 * the file is written. It returns the local path, or null when the download failed; it also
	 * fetches cover images.
	 */
	private String downloadSubtitle(String srtUrl, long length) {
		SubtitleSaver srtSaver = new SubtitleSaver();
		srtSaver.prepare(srtUrl, length);
		Thread srtThread = new Thread(srtSaver);

		srtThread.start();
		try {
			srtThread.join();
			return srtSaver.getOutputPath();
		} catch (Exception e) {
			Log.d(logTag, "subtitle_files.add() ERROR!" + e.getMessage());
			return null;
		}
	}

	class SubtitleSaver implements Runnable {

		private String sourceUrl;
		private String outputPath;
		private long fileSize;

		public String getOutputPath() {
			return outputPath;
		}

		/**
		 * The output file is the cache directory plus mp4 plus everything after the first dot of
		 * the URL's last segment. For example, a.en.srt gives mp4en.srt and cover.png gives
		 * mp4png.
		 */
		public void prepare(String url, long length) {
			sourceUrl = url;
			fileSize = length;
			String fn = url.substring(url.lastIndexOf("/") + 1);
			String ext = fn.substring(fn.indexOf(".") + 1);
			outputPath = PlayHttp.this.getBaseContext().getCacheDir().getPath() + "/mp4" + ext;
		}

		@Override
		public void run() {
			File f = new File(outputPath);
			Log.d(logTag, "Save srt as:" + outputPath);
			if (f.exists()) {
				f.delete();
			}
			OutputStream output = null;
			try {
				output = new FileOutputStream(f);
			} catch (Exception fne) {
				outputPath = null;
				Log.d("HttpPdfActivity", fne.getMessage());
				return;
			}

			try {
				long f2 = 0;
				long t2 = fileSize - 1;
				// The whole file is read as one range, bytes 0 to fileSize-1, into a buffer of
				// fileSize bytes; a 2048-byte file asks for 0..2047. A null response from
				// fetchRange means success, and anything else leaves outputPath null.
				byte[] buf = new byte[(int) fileSize];
				String response = MainActivity.fetchRange(sourceUrl, f2, t2, buf);
				if (response == null) {
					output.write(buf, 0, (int) fileSize);
					loadingPercent = 100;
					output.flush();
					output.close();
				} else {
					outputPath = null;
				}
			} catch (Exception e) {
				outputPath = null;
				Log.d("HttpPdfActivity", e.getMessage());
			}
		}
	}

	/**
	 * path ends up as the downloaded local file. delayMs holds the size of the subtitle entry,
	 * which initViews passes as the download length, and label comes from the file name.
	 */
	public static class SubtitleTrack {
		public String path;
		public String label;
		public long delayMs;
	}


	/**
	 * startMs and endMs are milliseconds from the parser, and findCueIndex compares them with the
	 * player time.
	 */
	public static class SubtitleCue {
		public int index;
		public int startMs;
		public int endMs;
		public String text;
	}

	/**
	 * Runs only after the resume question. It downloads every subtitle file on the calling thread
	 * before adding the surface callback, so loading starts only once the subtitles are in place.
	 */
	private void initViews() {
		setContentView(R.layout.screen);
		surfaceView = findViewById(R.id.surfaceView);
		loadingText = findViewById(R.id.playloading);
		loadingBar = findViewById(R.id.playprogressBar);
		watermarkText = findViewById(R.id.watermarktext);
		watermarkText.setVisibility(View.INVISIBLE);

		subtitleView = findViewById(R.id.textView_subtitle);

		if (MainActivity.settings.watermarkEnabled) {

			String watermark = null;
			// A custom watermark shows pendingPath, and otherwise the user id is shown; with
			// neither, no overlay is created.
			if (MainActivity.settings.customWatermark && MainActivity.pendingPath != null) {
				watermark = MainActivity.pendingPath;
			} else {
				if (MainActivity.userInfo != null) {
					watermark = MainActivity.userInfo.userId;
				}
			}

			if (watermark != null) {
				DisplayMetrics dm = getResources().getDisplayMetrics();
				int W = dm.widthPixels;
				int H = dm.heightPixels;
				overlay = new Watermark(watermarkText, watermark, W, H);
			}
		}

		int intIndex = MainActivity.playOrder.get(MainActivity.currentIndex);
		int subTrackCount = MainActivity.mediaFiles.get(intIndex).subtitles.size();
		if (subTrackCount > 0) {
			// subtitleEnabled is set from whether this entry lists any subtitles, before any of
			// them is downloaded.
			MainActivity.appOptions.subtitleEnabled = true;

			subtitleTracks = new ArrayList<SubtitleTrack>();
			for (int subIndex = 0; subIndex < subTrackCount; subIndex++) {

				SubtitleTrack trackInfo = new SubtitleTrack();
				trackInfo.path = MainActivity.mediaFiles.get(intIndex).subtitles.get(subIndex).url;
				trackInfo.delayMs = MainActivity.mediaFiles.get(intIndex).subtitles.get(subIndex).size;
				trackInfo.path = downloadSubtitle(trackInfo.path, trackInfo.delayMs);
				if (trackInfo.path != null) {
					// Label from the dot-separated name: movie.srt gives an empty label,
					// movie.en.srt gives en, and movie.1.en.srt gives en. Any other part count
					// leaves the label null.
					String[] pathNameParts = MainActivity.mediaFiles.get(intIndex).subtitles.get(subIndex).url.substring(MainActivity.mediaFiles.get(intIndex).subtitles.get(subIndex).url.lastIndexOf("/") + 1).split("\\.");
					switch (pathNameParts.length) {
						case 2:
							trackInfo.label = "";
							break;
						case 3:
							trackInfo.label = pathNameParts[1];
							break;
						case 4:
							// the second part is the track's number when it is one
							int number = pathNameParts[1].matches("\\d+") ? Integer.parseInt(pathNameParts[1]) : -1;
							trackInfo.label = pathNameParts[2];
							break;
					}
					subtitleTracks.add(trackInfo);
					Log.d(logTag, "subtitle_files.add(" + trackInfo.path + ")");
				}
			}
			if (subtitleTracks.size() > 0) {
				// The first track is loaded, and its text size and bottom padding follow the
				// orientation.
				trackIndex = 0;
				cues = loadCues(subtitleTracks.get(trackIndex).path);
				if (cues != null) {
					int orientation = getResources().getConfiguration().orientation;
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						subtitleView.setTextSize(20.0f);
						subtitleView.setPadding(0, 0, 0, 15);
					} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						subtitleView.setTextSize(14.0f);
						subtitleView.setPadding(0, 0, 0, 150);
					}
				}
			}
		} else {
			MainActivity.appOptions.subtitleEnabled = false;
		}

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);

	}

	/**
	 * Writes one record, the path line then the seconds line, each ending in CR LF. A later save
	 * for another file replaces it.
	 */
	private void savePosition(String mediaPath, long timeSec) {
		File tmp = new File(getCacheDir().getPath() + "/pos.tmp");
		try {
			FileOutputStream os = new FileOutputStream(tmp);
			os.write(mediaPath.getBytes());
			os.write("\r\n".getBytes());
			os.write(Long.toString(timeSec).getBytes());
			os.write("\r\n".getBytes());
			os.close();
			Log.i(logTag, "SetMemoryPlayTime: " + timeSec);
		} catch (IOException e) {
			messages.showTextDialog(49, e.getMessage());
		}
	}

	/**
	 * Returns the saved seconds only when the first line equals filePath. For a file holding
	 * /x/a.mp4 and 125, it gives 125 for that path and 0 for any other; a missing second line also
	 * gives 0.
	 */
	private long readSavedPosition(String filePath) {
		long timeSec = 0;
		File tmp = new File(getCacheDir().getPath() + "/pos.tmp");
		if (tmp.exists()) {
			try {
				FileInputStream is = new FileInputStream(tmp);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String value = reader.readLine();
				if (value.equals(filePath)) {
					value = reader.readLine();
					if (value == null) {
						timeSec = 0;
					} else {
						timeSec = Long.parseLong(value);
					}
					Log.i(logTag, "GetMemoryPlayTime: " + timeSec);
				} else {
					is.close();
					reader.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				messages.showTextDialog(49, e.getMessage());
			}
		}
		return timeSec;
	}

	/**
	 * Copies in 1 KB chunks until read returns 0 or less, then closes both streams even after a
	 * failure. Errors are only printed.
	 */
	private void copyToFile(InputStream inputStream, File file) {
		OutputStream out = null;

		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = inputStream.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the document through the content resolver and decodes it into a drawable; a missing
	 * file gives null.
	 */
	private Drawable loadArtwork(DocumentFile pdfDocument) {
		Uri imageUri = pdfDocument.getUri();
		InputStream in = null;
		Bitmap bitmap = null;
		BitmapDrawable image = null;
		try {
			in = getContentResolver().openInputStream(imageUri);
			bitmap = BitmapFactory.decodeStream(in);
			image = new BitmapDrawable(getResources(), bitmap);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Refuses with a toast while the source is still INITIAL. Otherwise positionSec becomes that
	 * percent of mediaDuration, so 25% of 600 s is 150 s. The player seeks only when the source's
	 * jump accepts it, and positionSec is updated even when the jump is refused.
	 */
	public void seekToPercent(int realPercent) {
		if (playbackController.state == StreamingDataSource.State.INITIAL) {
			Toast.makeText(this, messages.getMessage(66), Toast.LENGTH_SHORT).show();
		} else {
			positionSec = MainActivity.mediaDuration * realPercent / 100;

			if (playbackController.jump(realPercent)) {
				Log.d(logTag, "seekto(" + realPercent + ")");
				mediaPlayer.seekTo((int) positionSec * 1000);
			}
		}
	}

	/**
	 * The source skips ahead first, then the player seeks to timeSec converted to milliseconds.
	 * forward calls this with positionSec plus 15.
	 */
	public void seekForward(long timeSec) {
		if (playbackController.state == StreamingDataSource.State.INITIAL) {
			Toast.makeText(this, messages.getMessage(66), Toast.LENGTH_SHORT).show();

		} else {
			Log.d(logTag, "forward15(" + timeSec + ")");
			playbackController.forward15();
			{
				mediaPlayer.seekTo((int) timeSec * 1000);
			}
		}
	}

	/**
	 * Inflates the portrait or landscape panel and wires its callbacks to the player, the volume
	 * and the exits. It also sets fileName and the panel's initial state, loads album art for
	 * audio, and marks playState PLAYING.
	 */
	private void createControls() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int W = dm.widthPixels;
		int H = dm.heightPixels;
		boolean bPortrait = H > W;
		if (bPortrait) {
			LayoutInflater controlInflater = getLayoutInflater();
			controlsView = controlInflater.inflate(R.layout.controler2, null);
		} else {
			LayoutInflater controlInflater = getLayoutInflater();
			controlsView = controlInflater.inflate(R.layout.controler, null);
		}
		controlsView.setOnTouchListener(new ControlsTouchListener());
		controls = new ControlPanel(surfaceView, controlsView, appContext, new ControlListener() {
			@Override
			public void mute() {
				MainActivity.soundState = MainActivity.OnOffState.OFF;
				//音量为零
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			}

			@Override
			public void setVolume(int percent) {
				MainActivity.soundState = MainActivity.OnOffState.ON;
				//音量调到传入参数的大小
				int val = percent * MainActivity.maxVolume / 100;
				MainActivity.volume = val;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val, 0);
			}

			@Override
			public void home() {
				// home, next and previous share one pattern: pause, ask, resume on cancel, and
				// exit with the matching state on confirm.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					MainActivity.playState = MainActivity.PlayState.PAUSE;
				}

				messages.showConfirmDialog(14, 83, new ResultCallback<String>() {
					@Override
					public void onCancel() {
						if (MainActivity.playState != MainActivity.PlayState.PLAYING) {
							mediaPlayer.start();
							MainActivity.playState = MainActivity.PlayState.PLAYING;
						}
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}

					@Override
					public void onConfirm() {
						lastAction = PlayRequest.HOME;
						exitWith(ExitState.HOME);
					}
				});
			}

			@Override
			public void seekTo(int value) {
				// Seeks from the bar are refused while the loading text is visible.
				if (loadingText.getVisibility() == View.VISIBLE) {
					Toast.makeText(getBaseContext(), messages.getMessage(66), Toast.LENGTH_SHORT).show();
				} else {
					seekToPercent(value);
				}
			}

			@Override
			public void next() {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					MainActivity.playState = MainActivity.PlayState.PAUSE;
				}

				messages.showConfirmDialog(14, 83, new ResultCallback<String>() {
					@Override
					public void onCancel() {
						if (MainActivity.playState != MainActivity.PlayState.PLAYING) {
							mediaPlayer.start();
							MainActivity.playState = MainActivity.PlayState.PLAYING;
						}
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}

					@Override
					public void onConfirm() {
						lastAction = PlayRequest.NEXT;
						exitWith(ExitState.NEXT);
					}
				});
			}

			@Override
			public void play() {
				// 播放
				if (MainActivity.playState != MainActivity.PlayState.PLAYING) {
					mediaPlayer.start();
					MainActivity.playState = MainActivity.PlayState.PLAYING;
				}
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			@Override
			public void pause() {
				if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
					mediaPlayer.pause();
					MainActivity.playState = MainActivity.PlayState.PAUSE;

				}
			}

			@Override
			public void forward() {
				// Jumps 15 s only when that stays before the end; at 100 s of 110, nothing
				// happens.
				long current = positionSec;
				if (current + 15 < MainActivity.mediaDuration)  // 如果不是，随便快进只要不超过最大值
				{
					current = current + 15;
					positionSec = current;
					seekForward(current);
				}
			}

			@Override
			public void backward() {
				{

					// Pauses, moves back 15 s clamped at 0, and resumes only when the source
					// already has the block for the new second. Without that block, the player
					// seeks but stays paused.
					mediaPlayer.pause();

					long current = positionSec;
					if (current - 15 > 0)
					{
						positionSec = current - 15;
					} else
					{
						positionSec = 0;
					}

					if (playbackController.isBlockReady((int) positionSec)) {
						mediaPlayer.start();
					}
					mediaPlayer.seekTo((int) positionSec * 1000);

				}
			}

			@Override
			public void toggleSubtitles() {
				subtitleSeeking = true;
				// Cycles through the tracks plus one extra off state: with two tracks, 0, 1, 2
				// (off), 0. In the off state subtitleSeeking stays true, which stops subtitleTask
				// until a track is chosen again and the task is reposted.
				trackIndex++;
				if (trackIndex > subtitleTracks.size()) {
					trackIndex = 0;
				}

				if (trackIndex < subtitleTracks.size()) {
					cues = loadCues(subtitleTracks.get(trackIndex).path);
					controls.setFileName(fileName + "【" + subtitleTracks.get(trackIndex).label + ".srt】");
					subtitleSeeking = false;
					Handler stHandler = new Handler(Looper.getMainLooper());
					stHandler.postDelayed(subtitleTask, 100);
				} else {
					subtitleView.setText("");
					controls.setFileName(fileName);
				}
			}

			@Override
			public void changeSpeed() {
				PlaybackParams params;
				float rate = 0.0f;

				// Cycles 0.5, 0.8, 1.0, 1.2, 1.5, 2.0 and back to 0.5, applying the new speed
				// through PlaybackParams.
				switch (MainActivity.playbackRate) {
					case RATE_20:
						MainActivity.playbackRate = MainActivity.PlaybackRate.RATE_05;
						rate = 0.5f;
						break;
					case RATE_15:
						MainActivity.playbackRate = MainActivity.PlaybackRate.RATE_20;
						rate = 2.0f;
						break;
					case RATE_12:
						MainActivity.playbackRate = MainActivity.PlaybackRate.RATE_15;
						rate = 1.5f;
						break;
					case RATE_10:
						MainActivity.playbackRate = MainActivity.PlaybackRate.RATE_12;
						rate = 1.2f;
						break;
					case RATE_08:
						MainActivity.playbackRate = MainActivity.PlaybackRate.RATE_10;
						rate = 1.0f;
						break;
					case RATE_05:
						MainActivity.playbackRate = MainActivity.PlaybackRate.RATE_08;
						rate = 0.8f;
						break;
				}
				params = mediaPlayer.getPlaybackParams().setSpeed(rate);
				mediaPlayer.setPlaybackParams(params);
			}

			@Override
			public void previous() {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					MainActivity.playState = MainActivity.PlayState.PAUSE;
				}

				messages.showConfirmDialog(14, 83, new ResultCallback<String>() {
					@Override
					public void onCancel() {
						if (MainActivity.playState != MainActivity.PlayState.PLAYING) {
							mediaPlayer.start();
							MainActivity.playState = MainActivity.PlayState.PLAYING;
						}
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}

					@Override
					public void onConfirm() {
						lastAction = PlayRequest.PREVIOUS;
						exitWith(ExitState.PREVIOUS);
					}
				});
			}

			@Override
			public void onPanelHidden() {
				// When the panel hides, focus returns to the surface.
				surfaceView.setFocusable(true);
				surfaceView.requestFocus();
			}
		});

		fileName = new File(mediaUri.getPath()).getName();

		if (fileName != null) {
			if (MainActivity.appOptions.subtitleEnabled && trackIndex < subtitleTracks.size()) {
				controls.setFileName(fileName + "【" + subtitleTracks.get(trackIndex).label + ".srt】");
			} else {
				controls.setFileName(fileName);
			}
			controls.setFileName(fileName);
			controls.setAutoHide(isVideo);
			controls.setSeekHidden(false);

			controls.refreshRepeatButton();
			controls.setVolumeProgress(MainActivity.volume * 100 / MainActivity.maxVolume);
			controls.refreshVolumeButton();
			controls.refreshPlayButton();
			MainActivity.playState = MainActivity.PlayState.PLAYING;

			// For audio, album art comes from the downloaded cover when subtitleUrl is set, and
			// otherwise from a bundled raw image copied to cover.png in the cache. It is shown
			// only when the resulting file exists.
			if (!isVideo) {
				String srtUrl = subtitleUrl;
				DocumentFile artworkFile;
				if (srtUrl != null) {
					String downloaded = downloadSubtitle(srtUrl, subtitleSize);
					File coverFile = new File(downloaded == null ? "" : downloaded); // no cover when its download failed
					artworkFile = DocumentFile.fromFile(coverFile);
				} else {
					InputStream inputStream = null;
					if (mediaUri.toString().toLowerCase().endsWith(".mp4")) {
						inputStream = getResources().openRawResource(R.raw.typemp4);
					} else {
						inputStream = getResources().openRawResource(R.raw.typemp3);
					}
					String imagePath = getCacheDir().getPath() + "/cover.png";
					copyToFile(inputStream, new File(imagePath));

					File coverFile = new File(imagePath);
					artworkFile = DocumentFile.fromFile(coverFile);
				}
				if (artworkFile.exists()) {
					Drawable artwork = loadArtwork(artworkFile);
					controls.setAlbumArt(artwork);
				}
			}

		}
	}

	/**
	 * A press on the panel toggles it only for video. Returning false lets the touch continue to
	 * other handlers.
	 */
	private class ControlsTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					Log.d(logTag, " onTouch Listener event action = " + event.getAction() + "[ACTION_DOWN]");
					if (isVideo) {
						if (controls.isVisible()) {
							controls.hide();
						} else {
							controls.show();
						}
					}
				}
				break;
				case MotionEvent.ACTION_MOVE: {
					Log.d(logTag, " onTouch Listener event action = " + event.getAction() + "[ACTION_MOVE]");
				}
				break;
				case MotionEvent.ACTION_UP: {
					Log.d(logTag, " onTouch Listener event action = " + event.getAction() + "[ACTION_UP]");
				}
				break;

			}
			return false;
		}
	}


}
