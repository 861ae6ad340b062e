package com.prilevia.android.musicplayer;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.core.ActionCallback;
import app.core.CredentialCipher;
import app.core.LocalizedDialogs;
import app.core.ResultCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

	static String logTag = "MainActivity";

	/**
	 * Set to the base context in onCreate; the static header reader and the request-51 picker
	 * handler resolve documents through it, so they depend on onCreate having already run.
	 */
	public static Context appContext;

	/**
	 * How request 47 uses these values: ONE replays the current item, OFF returns to file
	 * selection, and DIR moves through playOrder, wrapping at either end.
	 */
	public enum RepeatMode{ONE, OFF, DIR};
	public enum OnOffState{ON, OFF};
	public enum PlaybackRate{RATE_05, RATE_08, RATE_10, RATE_12, RATE_15, RATE_20};
	public enum PlayState{PLAYING, STOP, PAUSE};

	/**
	 * Filled in away from this class; verifyUser compares vendor, model and userId with the first
	 * three comma-separated fields of each decrypted option-file line, and request 44 reads
	 * verified.
	 */
	public static class UserInfo{
		public boolean verified = false;
		public String vendor;
		public String model;
		public String userId;
		public String token;
		public int loginCount;
	}

	/**
	 * Parsed from a file trailer by readHeaderInfo or readHeaderInfoFromUrl; only one of md5 and
	 * uuid is set, chosen by settings.deviceIdType, and the other stays null.
	 */
	public static class FileHeaderInfo{
		public long fileSize;
		public String vendor;
		public String agent;
		public String md5;
		public String uuid;
	}

	/**
	 * For usbVersion 16 outside local mode, PLAYBACK_START indexes this list through playOrder and
	 * checks filePath for a .pdf ending.
	 */
	public static class MediaFileInfo{
		public long offset;
		public long fileSize;
		public String fileUuid;
		public String filePath;
		public String vendorName;
		public String agentName;
		public String md5Hash;
		public String mimeType;
		public long duration;
		public List<SubtitleInfo> subtitles = new ArrayList<>();
		public String fileUrl480;
		public long fileSize480;
		public String id;
		public String name;
		public String titleId;
		public String coverUrl;
		public long coverSize;
	}

	/**
	 * Built by the request-51 picker handler; subtitles gets every picked .srt whose name begins
	 * with this file's base name followed by a dot.
	 */
	public static class PlaylistItem{
		public DocumentFile file;
		public DocumentFile cover;
		public List<SubtitleInfo> subtitles = new ArrayList<>();
	}

	/**
	 * Created only for picked .srt files; language comes from the dotted parts of the name after
	 * the media base name, and stays null when the count of parts is not 2, 3 or 4.
	 */
	public static class SubtitleInfo{
		public DocumentFile file;
		public String language;
		public long size;
		public String label;
		public String url;
	}

	/**
	 * Each constant selects a case in runTask; WAITTNG has no case there, so runTask does nothing
	 * for it.
	 */
	public enum StartStep{
		PLAY_INITIAL
		, PLAYBACK_START
		, LOGIN_START
		, SELECT_START
		, DETECT_USB_START
		, SET_DEFAULT_PATH
		, WAITTNG
		, STOP
		, CHECK_ROOT_URI
		, GET_COMPARE_FILE
		, PRIVACY
	}

	//------------------------------------------------//
	//                 Static Object                  //
	//------------------------------------------------//

	private static LocalizedDialogs stringHelper;
	//------------------------------------------------//
	//                   Option Value                 //
	//------------------------------------------------//
	public static class AppOptions {
		/**
		 * When true, a USB check that does not return RESULT_OK ends the app at once instead of
		 * trying the needsUsbRoot path.
		 */
		public boolean fastMode = false;            // 快速偵測模式
		/**
		 * When true, getHeaderSize returns 0, so no trailer is read, and isFileAuthorized accepts
		 * every file.
		 */
		public boolean noHeader = false;           // true：沒有檔頭標記,false，有檔頭標記
		public boolean compareFileMode = false;        // 檔案比對模式
		public boolean showNotice = true;
		/**
		 * Turns the USB detection activity and verifyUser on; with it off, DETECT_USB_START goes
		 * straight to the cached root and verifyUser returns true.
		 */
		public boolean verifyMode = true;    // 防拷模式
		/**
		 * Lets an allowedNames entry that starts with "all" authorize any file in
		 * isFileAuthorized.
		 */
		public boolean allowAllFiles = true;// 是否允許播放所有檔案
		public boolean autoPlay = true;        // 是否自動播放
		public boolean keepScreenOn = true;  // 播放時螢幕保持開啟
		/**
		 * Forces usbVersion 16 in the request-44 handler, whether or not the USB check succeeded.
		 */
		public boolean needsUsbRoot = false;
		public boolean skipLogin = false;           // 是否跳過需要登入
		/**
		 * Chooses, for usbVersion 16, between the local document picker and the web page; request
		 * 49 sets it to true and the "PLAY LOCAL" player result clears it.
		 */
		public boolean playLocalMode = false;          // 是否選擇播放本機檔案
		public boolean debugMode = false;
		/**
		 * Selects Login2Activity over LoginActivity, and for usbVersion 16 stops SELECT_START from
		 * building the login URL itself.
		 */
		public boolean loginRequired = false;
		public boolean retryAllowed = false;
		public boolean exitOnError = false;
		public boolean subtitleEnabled = false;
		public boolean allowPasswordChange = true;
		public boolean onlineCheck = true;             // 一機登入檢查
		public boolean useTmpUrl = false;
		public boolean skipDecode = false;
		public boolean watermarkTest = false;
		public boolean hideSeekButtons = false;
		public boolean showFileName = true;
		public boolean facebookEnabled = false;
		public boolean googleEnabled = false;
	}

	/**
	 * A single static instance, so every activity in the process sees and changes the same
	 * options.
	 */
	public static AppOptions appOptions = new AppOptions();

	//------------------------------------------------//
	//                Settings Value                  //
	//------------------------------------------------//
	public static class SettingsState {
		public boolean allowRemote = true;       // 是否允許遠端檔案播放
		public boolean allowLocal = true;        // 是否允許本地檔案播放
		/**
		 * When true, isAllowedFile requires the file name to start with one of allowedPrefixes.
		 */
		public boolean networkMode = false;     // 是否網路式播放
		public boolean vendorMatched = true;
		/**
		 * For usbVersion 4 or 6, makes SELECT_START open WebActivity on the USB HTML index rather
		 * than the file browser.
		 */
		public boolean htmlEnabled = false;
		/**
		 * 0 means no usable root; 4 to 7 come from getUsbVersion, and 16 is forced by
		 * needsUsbRoot.
		 */
		public int usbVersion = 0;     // USB 碟狀態
		/**
		 * Selects the trailer layout: MD5 reads a 59-byte trailer with a 32-byte hash, UUID a
		 * 40-byte trailer with a 13-byte id.
		 */
		public DeviceIdType deviceIdType = DeviceIdType.MD5;
		/**
		 * Starts as STANDARD but parseConfig resets it to ERROR unless a config line matches
		 * exactly; ERROR stops the v4 and v5 flow.
		 */
		public AuthMode authMode = AuthMode.STANDARD;
		public boolean customWatermark = false;
		public boolean watermarkEnabled = true;
		public boolean rememberAccount = false;
	}

	public enum DeviceIdType{UUID, MD5}
	public enum AuthMode {STANDARD, NETWORK, ADVANCED, ERROR};

	/**
	 * Assigned field by field by parseConfig and by the result handlers; never replaced as a
	 * whole.
	 */
	public static SettingsState settings = new SettingsState();

	//------------------------------------------------//
	//                  Control Vars                  //
	//------------------------------------------------//
	public static Boolean firstLaunch = true;

	//------------------------------------------------//
	//                   Initial Value                //
	//------------------------------------------------//
	public static String webUrl;
	/**
	 * Stored in the cache file USBDisk.uri by saveUsbRoot and read back by readUsbRoot, so later
	 * starts can skip the folder picker.
	 */
	public static Uri usbRootUri;    // 儲存USBDisk路徑值
	/**
	 * Falls back to usbRootUri right before FileBrowser is launched when nothing has set it.
	 */
	public static Uri startDirUri;
	public static Uri defaultUri;
	public static Uri configUri = null;
	/**
	 * Whether htmlDoc and optionIniDoc are non-null decides usbVersion; configDoc is parsed, and
	 * optionIniDoc and md5Doc are hashed into keys, once request 52 succeeds.
	 */
	public static DocumentFile htmlDoc = null;
	public static DocumentFile configDoc = null;
	public static DocumentFile backgroundDoc = null;
	public static DocumentFile watermarkDoc = null;
	public static DocumentFile passwordDoc = null;
	public static DocumentFile optionIniDoc = null;
	public static DocumentFile md5Doc = null;
	public static DocumentFile initialDoc = null;
	public static DocumentFile orgDoc = null;

	/**
	 * playOrder holds indexes into playlist, or into mediaFiles for online usbVersion 16, and
	 * currentIndex is a position in playOrder, so the item played is
	 * list.get(playOrder.get(currentIndex)).
	 */
	public static List<MediaFileInfo> mediaFiles = new ArrayList<>();
	public static List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	public static List<Integer> playOrder = new ArrayList<Integer>();
	public static int currentIndex = 0;
	public static PlaybackRate playbackRate = PlaybackRate.RATE_10;           // 播放速度
	public static RepeatMode repeatMode = RepeatMode.DIR;
	public static OnOffState soundState = OnOffState.ON;
	public static PlayState playState = PlayState.STOP;

	/**
	 * Checked by isAllowedFile when networkMode is on; after a v4, v5, v8 or v12 login in network
	 * mode it must hold at least one entry.
	 */
	public static List<String> allowedPrefixes = new ArrayList<String>();
	/**
	 * Compared with trailer uuids in isFileAuthorized; after a v6 or v7 login it must hold at
	 * least one entry or the login is repeated.
	 */
	public static List<String> allowedNames = new ArrayList<String>();

	public static String coverUrl = null;
	public static String playId = null;
	public static String playTitleId = null;

	public static UserInfo userInfo;
	public static String deviceId;
	public static String deviceModel;
	public static String selectedPath;
	public static String pendingPath;
	/**
	 * Lowercase hex MD5 strings of the option and md5 documents; isFileAuthorized prefers md5Key
	 * and uses optionIniKey only when md5Key is null.
	 */
	public static String optionIniKey, md5Key;
	/**
	 * RangeFetcher reads fileSize from this field when a read ends early, so the field must be set
	 * before such a read.
	 */
	public static FileHeaderInfo headerInfo;
	public static long coverSize, mediaDuration;
	public static int volume, maxVolume;

	/**
	 * The first and second lines of the raw "mykey" resource, as loaded by loadKey; verifyUser
	 * passes them to CredentialCipher.decrypt.
	 */
	public static byte[] keyBytes, ivBytes;

	public static String lastUrl;

	/**
	 * One flag for each of the ten module names listed in parseConfig; ScreenRecorderDetector gets
	 * this object at PLAYBACK_START.
	 */
	public static class BlockedAppFlags
	{
		public boolean skypeDetected = false;
		public boolean lineDetected = false;
		public boolean anyDeskDetected = false;
		public boolean teamViewerDetected = false;
		public boolean weChatDetected = false;
		public boolean zoomDetected = false;
		public boolean tencentDetected = false;
		public boolean dingTalkDetected = false;
		public boolean qqDetected = false;
		public boolean googleMeetDetected = false;
	}

	/**
	 * Flags are only ever set to true in the shown code, so a flag set by one config parse stays
	 * set for the rest of the process.
	 */
	public static BlockedAppFlags blockedApps = new BlockedAppFlags();

	//------------------------------------------------//
	//                 Start Activities               //
	//------------------------------------------------//
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// Handles start-up; with compareFileMode off, only the first onCreate in a process starts
		// the step chain.
		super.onCreate(savedInstanceState);

		Log.i("MainActivity", "進入onCreate()");

		// 清除螢幕常亮旗標
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		stringHelper = new LocalizedDialogs(this);

		// Must be set before any static helper that opens documents through appContext runs.
		appContext = getBaseContext();

		// 取得 device id
		deviceId = Settings.Secure.getString(this.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceModel = android.os.Build.MODEL;

		// 讀取認證資料
		loadKey();

		// Compare mode opens the picker (request 54) on every create and skips the first-launch
		// guard; its result then continues to DETECT_USB_START.
		if(appOptions.compareFileMode)// 進入compare file mode
		{
			runTask(StartStep.GET_COMPARE_FILE);
		}
		else // 不是compare file模式
		{
			// firstLaunch is static, so when the activity is created again in the same process the
			// flow does not restart, and the process state stays as it was.
			if(!firstLaunch) return;

			firstLaunch = false;

			runTask(StartStep.PRIVACY);
		}
	}

	/**
	 * The single dispatcher of the start-up chain. Request codes used: 43 folder picker, 44 USB
	 * check, 45 login, 46 file browser, 47 player, 49 web page, 50 PDF, 51 document picker, 52
	 * root check, 53 initial video, 54 compare picker; onActivityResult continues from each one.
	 */
	private void runTask(StartStep s)
	{
		StartStep step;
		String fileName;
		int messageId;
		Intent intent;

		Log.d(logTag, "進入myTask("+s+")");

		switch( s )
		{
			case PRIVACY:
				String title = "";
				String htmlName = "";

				// languageIndex 1 and 2 pick the two other privacy texts; index 0 or any other
				// value falls back to the English text.
				switch(stringHelper.languageIndex)
				{
					default:
					case 0:
						title = getString(R.string.privacy_en);
						htmlName = "privacy_en";
						break;
					case 1:
						title = getString(R.string.privacy_tw);
						htmlName = "privacy_tw";
						break;
					case 2:
						title = getString(R.string.privacy_cn);
						htmlName = "privacy_cn";
						break;
				}

				// The cached text file also marks acceptance: readPrivacyText writes it,
				// cancelling deletes it and exits, and confirming keeps it, so later starts skip
				// the dialog and go on to USB detection.
				if(!cacheFileExists(htmlName+".txt"))
				{
					String msg = readPrivacyText(title, htmlName);
					String fname = htmlName+".txt";

					stringHelper.showConfirmTextDialog(82, msg, new ResultCallback<String>() {
						@Override
						public void onCancel() {
							deleteCacheFile(fname);
							System.exit(0);
						}

						@Override
						public void onConfirm() {
							runTask(StartStep.DETECT_USB_START);
						}
					});

					break;
				}
				else
				{
					step = StartStep.DETECT_USB_START;
					runTask(step);
					break;
				}

			// Plays initial.mp4 from the media folder first if there is one; request 53 then picks
			// login or selection.
			case PLAY_INITIAL:
				Uri initialUri = findInitialVideo(usbRootUri);
				if(initialUri != null)
				{
					playState = PlayState.PLAYING;
					Log.d(logTag, "進入myTask(INITIAL_MP4)");
					intent = new Intent(this, PlayInitial.class);
					intent.putExtra("URI", initialUri.toString());
					startActivityForResult(intent, 53);
					break;
				}

				// v4 or v5 without local playback goes straight to selection; every other case,
				// including allowLocal true, goes to login first.
				step = ((settings.usbVersion != 4 && settings.usbVersion != 5) || settings.allowLocal)?StartStep.LOGIN_START:StartStep.SELECT_START;
				runTask(step);
				break;

			case DETECT_USB_START:
				// Created here so the USB activity's result handler and verifyUser have an object
				// to read.
				if(userInfo == null) userInfo = new UserInfo();

				if(appOptions.verifyMode) // 在verifyMode才需要偵測USB路徑
				{
					Log.d(logTag, "進入myTask(DETECT_USB_START)");
					intent = new Intent(this, USB.class);
					startActivityForResult(intent, 44);
				}
				else{
					usbRootUri = readUsbRoot();
					// A cached root from an earlier run skips the picker and goes to root
					// checking; without one the user must pick the folder.
					step = (usbRootUri != null)?StartStep.CHECK_ROOT_URI:StartStep.SET_DEFAULT_PATH;
					runTask(step);
				}
				break;

			case SET_DEFAULT_PATH:
				Log.d(logTag, "進入myTask(SET_DEFAULT_PATH)");
				// The system tree picker returns the chosen folder as request 43; passing the last
				// root as the initial URI opens the picker there.
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				if(usbRootUri != null) {
					Log.i(logTag, "設定啟始的USB路徑("+usbRootUri.toString()+")");
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, usbRootUri);
				}
				startActivityForResult(intent, 43);
				break;

			case SELECT_START:
				Log.d(logTag, "進入myTask(SELECT_START)");
				switch(settings.usbVersion)
				{
					// v5 and v7 do not browse the USB folder: the lists are reset and the system
					// document picker opens for a single file, answered as request 51.
					case 5:
					case 7: // 以下兩種format, 不需要從USB讀取檔案,直接跳出檔案選擇器
						mediaFiles.clear();
						playOrder.clear();
						currentIndex = 0;
						Log.d(logTag, "直接進入檔案選擇器");
						Toast.makeText(this, stringHelper.getMessage(57), Toast.LENGTH_SHORT).show();
						intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.setType("*/*");
						intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"video/mp4","audio/mpeg","application/pdf","application/x-subrip","application/octet-stream"});
						startActivityForResult(intent, 51);
						break;

					case 4:
					case 6: // 以加密或非加密兩種播放
						if(!settings.htmlEnabled)
						{
							if(startDirUri == null) startDirUri = usbRootUri;
							intent = new Intent(this, FileBrowser.class);
							startActivityForResult(intent, 46);
						}
						else{
							// Points the web view at HTML/index.html under the media folder on the
							// same document provider authority as the USB root.
							webUrl = "content://"+usbRootUri.getAuthority()+"/tree/"+getString(R.string.media_path)+"/HTML/index.html";
							Log.d(logTag, "開啟網址："+webUrl);
							intent = new Intent(this, WebActivity.class);
							startActivityForResult(intent, 49);
						}
						break;

					// Local mode allows picking several files so the request-51 handler can build
					// a playlist with subtitles; otherwise playback goes through the web page.
					case 16:
						if(appOptions.playLocalMode)
						{
							Log.d(logTag, "直接進入檔案選擇器");
							Toast.makeText(this, stringHelper.getMessage(57), Toast.LENGTH_SHORT).show();
							intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
							intent.setType("*/*");
							intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"video/mp4","audio/mpeg","application/pdf","application/x-subrip","application/octet-stream"});
							startActivityForResult(intent, 51);
						}
						else
						{
							// Without loginRequired, the login page URL is built here from device
							// id, model and userId; with it, webUrl keeps the URL that the login
							// result stored for usbVersion 16.
							if(!appOptions.loginRequired) webUrl = getString(R.string.v16_url)+"home/index.php/gethtml/login?OS=Android"+"&deviceUUID="+deviceId+"&deviceName="+deviceModel+"&id="+userInfo.userId;
							Log.d(logTag, "開啟網址："+webUrl);
							intent = new Intent(this, WebActivity.class);
							startActivityForResult(intent, 49);
						}
						break;
				}
				break;

			case LOGIN_START:
				Log.d(logTag, "進入myTask(LOGIN_START)");
				// Both login activities answer as request 45; usbVersion decides what follows a
				// successful login.
				if(appOptions.loginRequired)
				{
					intent = new Intent(this, Login2Activity.class);
					startActivityForResult(intent, 45);
				}
				else
				{
					intent = new Intent(this, LoginActivity.class);
					startActivityForResult(intent, 45);
				}
				break;

			case STOP:
				Log.d(logTag, "進入myTask(STOP)");
				// Ends the whole process after finishing, so all static state is lost and the next
				// start begins from onCreate with firstLaunch true.
				this.finish();
				System.exit( 0 );
				break;

			case PLAYBACK_START:
				// Checks the environment before each item, then starts the viewer that fits the
				// item and usbVersion; the viewer answers as request 47 or 50.
				Log.d(logTag, "進入myTask(PLAYBACK_START)");

				// 偵測禁止執行的程式
				ScreenRecorderDetector detector = new ScreenRecorderDetector(this, blockedApps);
				List<String> foundRecorders = detector.getRunningRecorders();

				// A non-null list means the detector found something that blocks playback; the
				// dialog then stops the app and no item is played.
				if (foundRecorders != null) { // 有偵測到
					String msg = "";
					// Builds a numbered list, e.g. two hits "a" and "b" become "(1) a\r\n(2)
					// b\r\n".
					for(int i=0; i<foundRecorders.size(); i++) msg += "("+(i+1)+") "+foundRecorders.get(i)+"\r\n";
					stringHelper.showTextDialogWithCallback(59, msg,
							new ActionCallback<String>() {
								@Override
								public void onAction() {
									runTask(StartStep.STOP);
								}
							});
					return;
				}

				switch(settings.usbVersion)
				{
					case 4:
					case 5: // v4, v5 檔案選擇器
						// An empty playlist or play order here shows message 30 and returns to
						// selection instead of indexing an empty list.
						if((playOrder.size()<=0)||(playlist.size()<=0))
						{
							stringHelper.showMessageDialogWithCallback(29, 30, new ActionCallback<String>() {
								@Override
								public void onAction() {
									runTask(StartStep.SELECT_START);
								}
							});
							return;
						}

						// currentIndex is a position in playOrder, so the playlist index is read
						// through playOrder.get(currentIndex).
						fileName = playlist.get(playOrder.get(currentIndex)).file.getUri().getPath();
						Log.d(logTag, "選擇到要播放的檔案:" + fileName);

						int index = playOrder.get(currentIndex);
						// In network mode a file whose name has no allowed prefix is refused; the
						// message follows the extension: .mp3 44, .mp4 45, .pdf 53, anything else
						// 27.
						if (settings.networkMode && !isAllowedFile(playlist.get(index).file.getUri()))
						{
							if(fileName.toLowerCase().endsWith(".mp3"))
							{
								messageId = 44;
							}
							else if(fileName.toLowerCase().endsWith(".mp4"))
							{
								messageId = 45;
							}
							else if(fileName.toLowerCase().endsWith(".pdf"))
							{
								messageId = 53;
							}
							else messageId = 27;

							stringHelper.showMessageDialogWithCallback(29, messageId, new ActionCallback<String>() {
								@Override
								public void onAction() {
									runTask(StartStep.SELECT_START);
								}
							});
							return;
						}

						// PDFs go to PdfActivity; anything else must end in .mp3 or .mp4 to reach
						// PlayLocal.
						if(isPdf(fileName)){
							intent = new Intent(this, PdfActivity.class);
							startActivityForResult(intent, 50);
							break;
						}

						if(!isMediaFile(fileName)){
							Log.d(logTag, "檔案格式未支援");
							stringHelper.showMessageDialogWithCallback(51, 52, new ActionCallback<String>() {
								@Override
								public void onAction() {
									runTask(StartStep.SELECT_START);
								}
							});
							return;
						}

						intent = new Intent(this, PlayLocal.class);
						startActivityForResult(intent, 47);
						break;

					case 6:
					case 7: // V6, V7 檔案選擇器
						// v6 and v7 skip the empty-list and prefix checks used by v4 and v5;
						// authorization is left to isFileAuthorized and the viewer.
						int index2 = playOrder.get(currentIndex);
						Log.d(logTag, "選擇到要播放的檔案:" + playlist.get(index2).file.getName());

						if(isPdf(playlist.get(index2).file.getName())){
							intent = new Intent(this, PdfActivity.class);
							startActivityForResult(intent, 50);
							break;
						}

						intent = new Intent(this, PlayLocal.class);
						startActivityForResult(intent, 47);
						break;

					case 16: // v16 檔案選擇器
						// An empty play order returns with no dialog and nothing started.
						if(playOrder.size() == 0) return;
						// Forcing DIR makes NEXT advance through the list; request 47 sends v16
						// back to selection after the last item instead of wrapping.
						repeatMode = RepeatMode.DIR; // V16 一定是Repeat mode
						index = playOrder.get(currentIndex);
						// Online items come from mediaFiles and open in PlayHttp or PdfActivity2;
						// local mode uses the picked playlist with PlayLocal or PdfActivity.
						if(!appOptions.playLocalMode)
						{
							Log.d(logTag, "選擇到要播放的檔案:" + mediaFiles.get(index).filePath);
							if(isPdf(mediaFiles.get(index).filePath)){
								intent = new Intent(MainActivity.this, PdfActivity2.class);
								startActivityForResult(intent, 50);
								break;
							}

							intent = new Intent(this, PlayHttp.class);
						}
						else
						{
							Log.d(logTag, "選擇到要播放的檔案:" + playlist.get(index).file.getName());
							if(isPdf(playlist.get(index).file.getName())){
								intent = new Intent(this, PdfActivity.class);
								startActivityForResult(intent, 50);
								break;
							}

							intent = new Intent(this, PlayLocal.class);
						}
						startActivityForResult(intent, 47);
						break;

					default: break;
				}
				break;

			case CHECK_ROOT_URI:
				intent = new Intent(this, CheckRootUri.class);
				startActivityForResult(intent, 52);
				break;

			// The compare file may only be an MP4, MP3 or PDF here, without the subtitle and
			// octet-stream types offered elsewhere.
			case GET_COMPARE_FILE:
				Log.d(logTag, "直接進入檔案選擇器");
				Toast.makeText(this, stringHelper.getMessage(57), Toast.LENGTH_SHORT).show();
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"video/mp4","audio/mpeg","application/pdf"});
				startActivityForResult(intent, 54);
				break;

			default: break;
		}
	}

	/**
	 * Only logs; start-up is driven from onCreate and the result handler, not from resume.
	 */
	@Override
	public void onResume(){
		super.onResume();

		Log.d(logTag, "進入onResume()");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(logTag, "進入onDestory()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes and ends the process, so the super call below is only reached for other
		// keys.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.d(logTag, "监控返回键");
			finish();
			System.exit(0);
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			Log.d(logTag, "监控菜单键");
		}
		return super.onKeyDown(keyCode, event);
	}

	//------------------------------------------------//
	//         Forward Selected Data to AudioSelect   //
	//------------------------------------------------//
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Turns each sub-activity result into the next runTask step. pdfCount and mediaCount are
		// only counted on the successful path of request 51.
		String res;
		StartStep step;
		int pdfCount = 0, mediaCount = 0;

		switch(requestCode) {

			// A picked folder becomes the new root and is checked next; cancelling asks whether to
			// pick again (confirm) or stop (cancel).
			case 43: // 設定USB路徑
				if (resultCode == RESULT_OK) {
					usbRootUri = data.getData();
					Log.i(logTag, "_RootUri路徑: "+usbRootUri.toString());
					step = StartStep.CHECK_ROOT_URI;
				} else {
					Log.d(logTag, "設定USB Disk Path 失敗, 重新設定, 按 '取消' 结束!");
					stringHelper.showConfirmDialog(3, 46, new ResultCallback<String>() {
						@Override
						public void onCancel() {
							runTask(StartStep.STOP);
						}

						@Override
						public void onConfirm() {
							runTask(StartStep.SET_DEFAULT_PATH);
						}
					});
					break;
				}

				runTask(step);
				break;

			// With a verified user, needsUsbRoot switches to usbVersion 16; otherwise the cached
			// root is used, or the folder picker if there is none.
			case 44: // 檢查USB版本
				if(resultCode == RESULT_OK)
				{
					if(userInfo.verified)
					{
						if(appOptions.needsUsbRoot) {
							settings.usbVersion = 16; // usbVersion = 16
							// getDeviceIdType has no case for 16, so v16 always uses UUID
							// trailers.
							settings.deviceIdType = getDeviceIdType(settings.usbVersion);
							step = appOptions.loginRequired?StartStep.LOGIN_START:StartStep.SELECT_START;
						}
						else
						{
							usbRootUri = readUsbRoot();
							if(usbRootUri != null) step = StartStep.CHECK_ROOT_URI;
							else step = StartStep.SET_DEFAULT_PATH;
						}

						runTask(step);
					}
					else
					{
						// WAITTNG has no case in runTask, so only the dialog acts, and its
						// callback ends the app.
						runTask(StartStep.WAITTNG);
						stringHelper.showMessageDialogWithCallback(7, 64, new ActionCallback<String>() {
							@Override
							public void onAction() {
								MainActivity.this.finish();
								System.exit(0);
							}
						});
					}
				}
				else
				{
					// A failed USB check ends the app when the vendorname resource matches the
					// fixed name or fastMode is on; otherwise needsUsbRoot can still continue as
					// v16.
					if(getString(R.string.vendorname).trim().equals("ExampleVendor") || appOptions.fastMode)
					{
						stringHelper.showMessageDialogWithCallback(7, 64, new ActionCallback<String>() {
							@Override
							public void onAction() {
								MainActivity.this.finish();
								System.exit(0);
							}
						});
					}
					else
					{
						if(appOptions.needsUsbRoot)
						{
							settings.usbVersion = 16; // usbVersion = 16
							settings.deviceIdType = getDeviceIdType(settings.usbVersion);
							if(appOptions.loginRequired) runTask(StartStep.LOGIN_START);
							else runTask(StartStep.SELECT_START);
						}
						else
						{
							stringHelper.showMessageDialogWithCallback(7, 64, new ActionCallback<String>() {
								@Override
								public void onAction() {
									MainActivity.this.finish();
									System.exit(0);
								}
							});
						}
					}
				}
				break;

			// A successful login goes on by usbVersion; a cancelled login reads the ERROR extra,
			// and every outcome of that branch ends in STOP.
			case 45: // v4, v5, v6, v16, v18, v12 登入
				if(resultCode == RESULT_OK) // 登入成功
				{
					switch (settings.usbVersion)
					{
						case 4: // 版本v4
						case 5: // 版本v5
						case 8: // 版本v8
						case 12:
							// In network mode, a login that returns no allowed prefixes is
							// repeated, because isAllowedFile would refuse every file.
							if(settings.networkMode)
							{
								if(allowedPrefixes.size() == 0)
								{
									stringHelper.showMessageDialogWithCallback(42, 42, new ActionCallback<String>() {
										@Override
										public void onAction() {
											runTask(StartStep.LOGIN_START);
										}
									});
									break;
								}
							}
							runTask(StartStep.SELECT_START);
							break;

						case 6:
						case 7:
							if(allowedNames.size() == 0) {
								stringHelper.showMessageDialogWithCallback(42, 42, new ActionCallback<String>() {
									@Override
									public void onAction() {
										runTask(StartStep.LOGIN_START);
									}
								});
								break;
							}
							step = StartStep.SELECT_START;
							runTask(step);
							break;

						// The URL extra returned by login becomes the page that SELECT_START opens
						// in WebActivity.
						case 16:
						case 18:
							webUrl = data.getStringExtra("URL"); // 解析URL
							step = StartStep.SELECT_START;
							runTask(step);
							break;

						default: break;
					}
				}
				else if(resultCode == RESULT_CANCELED) // 登入失敗
				{
					// "EXIT" stops at once; "GET_PUBLIC_KEY" and any other text are shown in a
					// dialog (titles 32 and 2) before stopping.
					res = data.getStringExtra("ERROR");
					if(res.equals("EXIT"))
					{
						step =StartStep.STOP;
						runTask(step);
					}
					else if(res.equals("GET_PUBLIC_KEY"))
					{
						stringHelper.showTextDialogWithCallback(32, res, new ActionCallback<String>() {
							@Override
							public void onAction() {
								runTask(StartStep.STOP);
							}
						});
					}
					else
					{
						stringHelper.showTextDialogWithCallback(2, res, new ActionCallback<String>() {
							@Override
							public void onAction() {
								runTask(StartStep.STOP);
							}
						});
					}
				}
				break;

			// The file browser result: OK plays the chosen item; otherwise the EXIT extra decides,
			// and any value not handled leaves the app waiting on this screen.
			case 46: // v6__選擇直接選擇播放之檔案
				if(resultCode == RESULT_OK)
				{
					step = StartStep.PLAYBACK_START;
				}
				else {
					res = data.getStringExtra("EXIT");
					if (res.equals("YES")) {
						step =StartStep.STOP;
					} else if (res.equals("DOES NOT SUPPORT")) {
						// The browser's PATH extra replaces usbRootUri, so later browsing and path
						// checks use that location.
						usbRootUri = Uri.parse(data.getStringExtra("PATH"));
						Log.d(logTag, "檔案格式未支援");
						stringHelper.showMessageDialogWithCallback(51, 52, new ActionCallback<String>() {
							@Override
							public void onAction() {
								runTask(StartStep.SELECT_START);
							}
						});
						break;
					}
					else
					{
						break;
					}
				}

				runTask(step);
				break;

			case 47: // 播放結束
				if (resultCode == RESULT_OK) { // (播放正常結束)繼續播放
					// PLAYSTATE says what the player asked for; the repeat mode decides whether
					// NEXT and PREVIOUS move, repeat or return to selection.
					res = data.getStringExtra("PLAYSTATE");
					if (res.equals("NEXT")) // 「下一首」功能
					{
						if (this.repeatMode == RepeatMode.DIR) {
							// Only v16 stops at the end: with 3 items and currentIndex 2, v16 goes
							// back to selection, while other versions wrap to 0 and keep playing.
							if((settings.usbVersion==16) && isLastIndex()) step = StartStep.SELECT_START;
							else {
								nextIndex();
								step = StartStep.PLAYBACK_START;
							}
						}
						else if (this.repeatMode == RepeatMode.ONE) {step = StartStep.PLAYBACK_START;}
						else if (this.repeatMode == RepeatMode.OFF) {step = StartStep.SELECT_START;}
						else break;

						runTask(step);
					}
					else if (res.equals("PREVIOUS")) // 「上一首」功能
					{
						if (this.repeatMode == RepeatMode.DIR) {
							// previousIndex wraps from the first position to the last, so with 3
							// items position 0 goes to 2.
							previousIndex();
							step = StartStep.PLAYBACK_START;
						}
						else if (this.repeatMode == RepeatMode.ONE) {step = StartStep.PLAYBACK_START;}
						else if (this.repeatMode == RepeatMode.OFF) {step = StartStep.SELECT_START;}
						else break;

						runTask(step);
					}
					else if (res.equals("HOME")) // 「回到主畫面」功能
					{
						runTask(StartStep.SELECT_START);
					}
					else if (res.equals("PLAY LOCAL")) // 「播放本地檔案」功能
					{
						// Clearing local mode makes the next v16 SELECT_START open the web page
						// again instead of the picker.
						appOptions.playLocalMode = false;
						runTask(StartStep.SELECT_START);
					}
				}
				else if(resultCode == RESULT_CANCELED)
				{
					res = data.getStringExtra("PLAYSTATE");
					// The player reports a file without the expected marking; message 75 is shown
					// before returning to selection.
					if(res.equals("NOTENCRYPTED"))
					{
						stringHelper.showMessageDialogWithCallback(51, 75, new ActionCallback<String>() {
							@Override
							public void onAction() {
								runTask(StartStep.SELECT_START);
							}
						});
					}
					else
					{
						runTask(StartStep.SELECT_START);
					}
				}
				else if(resultCode == 1) // 結束程式
				{
					step = StartStep.STOP;
					runTask(step);
				}
				break;

			case 49: // 網頁結束
				if (resultCode == RESULT_OK) {
					runTask(StartStep.PLAYBACK_START);
				}
				else{
					res = data.getStringExtra("EXIT");
					if (res.equals("YES"))
					{
						step =StartStep.STOP;
						runTask(step);
					}
					else if(res.equals("PLAY LOCAL"))
					{
						// Switching to local mode makes SELECT_START for v16 open the multi-select
						// document picker.
						appOptions.playLocalMode = true;
						step = StartStep.SELECT_START;
						runTask(step);
					}
					else if(res.equals("LOGIN"))
					{
						step = StartStep.LOGIN_START;
						runTask(step);
					}
				}
				break;

			case 50: // 播放PDF結束
				// Resets the position; the request-51 picker sets it back to 0 before the next
				// playback.
				currentIndex = -1;
				if(resultCode == RESULT_OK){
					runTask(StartStep.SELECT_START);
				}
				else
				{
					res = data.getStringExtra("PLAYSTATE");
					if (res.equals("NOTENCRYPTED")) // 「未加密」功能
					{
						stringHelper.showMessageDialogWithCallback(51, 75, new ActionCallback<String>() {
							@Override
							public void onAction() {
								runTask(StartStep.SELECT_START);
							}
						});
					}
					else
					{
						runTask(StartStep.SELECT_START);
					}
				}
				break;

			case 51: // 選擇檔案結束
				if (resultCode == RESULT_OK) { // 正確選擇檔案
					// A fresh selection always starts playing from the first kept item.
					currentIndex = 0;
					if(data != null) {
						Log.d(logTag, "播放清單:");
						ClipData clipData = data.getClipData();
						// Without ClipData only one document was picked; a lone .srt is not added,
						// so both counts stay 0 and message 30 follows.
						if (clipData == null) // 選中一個檔案
						{
							playlist.clear();
							playOrder.clear();

							// 主檔案
							String uri = data.getData().toString();
							String name = DocumentFile.fromSingleUri(appContext, data.getData()).getName();

							if(!isSrtFile(name)) // 過濾字幕檔案
							{
								pdfCount = isPdf(name)?1:0;
								mediaCount = isMediaFile(name)?1:0;
								PlaylistItem p = new PlaylistItem();
								p.file = DocumentFile.fromSingleUri(appContext, Uri.parse(uri));
								p.subtitles = new ArrayList<>();
								Log.d(logTag, "播放檔案:"+p.file.getName()+", size:"+p.file.length());
								playlist.add(p);
								playOrder.add(0);
							}
						} else {
							playlist.clear();
							playOrder.clear();

							List<DocumentFile> uris = new ArrayList<DocumentFile>();
							// Every picked URI is wrapped first so the kept files and the
							// subtitles can be matched by name below.
							for (int i = 0; i < clipData.getItemCount(); i++) {
								ClipData.Item item = clipData.getItemAt(i);
								uris.add(DocumentFile.fromSingleUri(appContext, Uri.parse(item.getUri().toString())));
							}

							pdfCount = mediaCount = 0;
							// idx grows only for kept items, so playOrder becomes 0..n-1 in pick
							// order; for example, picks a.mp4, b.srt, c.pdf give playlist [a, c]
							// and playOrder [0, 1].
							int idx = 0;
							// 過濾
							for(int i=0; i<uris.size(); i++){
								String s = uris.get(i).getName();
								Boolean pdf = isPdf(s);
								Boolean media = isMediaFile(s);
								if(pdf || media) {
									if(pdf) pdfCount++;
									if(media) mediaCount++;
									PlaylistItem p = new PlaylistItem();
									p.file = uris.get(i);
									p.subtitles = new ArrayList<>();
									Log.d(logTag, "播放檔案:"+p.file.getName()+", size:"+p.file.length());
									playlist.add(p);
									playOrder.add(idx++);
								}
							}

							// 過濾字幕檔案
							for(int i=0; i<uris.size(); i++){
								// Subtitles are matched in a second pass, after every media file
								// is in playlist.
								if(isSrtFile(uris.get(i).getName()) == false) continue;

								DocumentFile subFile = uris.get(i);
								Log.d(logTag, "SRT檔案:"+subFile.getName()+", size:"+subFile.length());

								for(int j=0; j<playlist.size(); j++)
								{
									String main = playlist.get(j).file.getName();
									// Kept items always end in .pdf, .mp3 or .mp4, so lastIndexOf
									// finds a dot; "song.mp4" gives the base "song".
									main = main.substring(0, main.lastIndexOf('.'));

									String sub = subFile.getName();

									// Needing the dot after the base stops "song2.srt" from being
									// attached to "song.mp4"; the same .srt can still attach to
									// several items.
									if(!sub.startsWith(main + ".")) continue;

									SubtitleInfo subtitle = new SubtitleInfo();
									subtitle.file = subFile;

									// For base "song", "song.srt" splits into ["", "srt"]
									// (language ""), "song.en.srt" into ["", "en", "srt"]
									// (language "en"), and "song.1.English.srt" into four parts
									// (language "English").
									String parts[] = subFile.getName().substring(main.length()).split("\\.");
									switch(parts.length)
									{
										case 2: subtitle.language = ""; break;

										case 3:
											String name = ""+playlist.get(j).subtitles.size();
											subtitle.language = parts[1];
											break;

										case 4:
											int index = parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : -1;
											String label = parts[2];
											subtitle.language = label;
											break;
									}

									playlist.get(j).subtitles.add(subtitle);
								}
							}
						}

						// A valid pick is media files only, or exactly one PDF with nothing else;
						// no playable file, more than one PDF, or a mix of PDF and media each
						// clear the lists and reselect.
						if(pdfCount == 0 && mediaCount == 0)
						{
							stringHelper.showMessageDialogWithCallback(51, 30, new ActionCallback<String>() {
								@Override
								public void onAction() {
									playlist.clear();
									playOrder.clear();
									runTask(StartStep.SELECT_START);
								}
							});
							break;
						}
						if(pdfCount > 1)
						{
							stringHelper.showMessageDialogWithCallback(51, 71, new ActionCallback<String>() {
								@Override
								public void onAction() {
									playlist.clear();
									playOrder.clear();
									runTask(StartStep.SELECT_START);
								}
							});
							break;
						}
						if(pdfCount > 0 && mediaCount > 0)
						{
							stringHelper.showMessageDialogWithCallback(51, 72, new ActionCallback<String>() {
								@Override
								public void onAction() {
									playlist.clear();
									playOrder.clear();
									runTask(StartStep.SELECT_START);
								}
							});
							break;
						}
					}

					runTask(StartStep.PLAYBACK_START);
				}
				else{
					// pdfCount is still its initial 0 on the cancel path, so for v16 this clears
					// local mode and SELECT_START shows the web page again.
					if(settings.usbVersion == 16)
					{
						appOptions.playLocalMode = pdfCount != 0;
						runTask(StartStep.SELECT_START);
					}
					else
					{
						// Other versions ask first: cancel returns to selection, confirm ends the
						// app.
						stringHelper.showConfirmDialog(14, 13, new ResultCallback<String>() {
							@Override
							public void onCancel() {
								runTask(StartStep.SELECT_START);
							}

							@Override
							public void onConfirm() {
								MainActivity.this.finish();
								System.exit(0);
							}
						});
					}
				}
				break;

			case 52: // 切換至ROOT URI
				if(resultCode == RESULT_OK) // 已切換至ROOT
				{
					// The root is kept before the version check, so later starts reuse it through
					// readUsbRoot even if the check below fails.
					saveUsbRoot(usbRootUri);
					// The version comes from which documents are present, and it must be known
					// before parseConfig and getDeviceIdType, because the trailer layout depends
					// on it.
					settings.usbVersion = getUsbVersion();
					if(settings.usbVersion != 0) {
						parseConfig(configDoc);
						settings.deviceIdType = getDeviceIdType(settings.usbVersion);

						if(getString(R.string.vendorname).trim().equals("ExampleVendor")) settings.vendorMatched = true;
						else settings.vendorMatched = false;
					}

					switch (settings.usbVersion)
					{
						// v4 and v5 need a matching user line in the option file and a known auth
						// mode; their hashes become the keys that isFileAuthorized compares.
						case 4:
						case 5:
							// 讀取用戶資料檔OptionIni
							Boolean verified = verifyUser(userInfo, optionIniDoc);
							if(verified) {
								Log.i(logTag, "V4_Type: "+settings.authMode);
								optionIniKey = readMd5(optionIniDoc);
								md5Key = readMd5(md5Doc);

								// parseConfig leaves ERROR when no config line matched, or for two
								// of its eight lines; ERROR stops the app here.
								if((settings.authMode != AuthMode.STANDARD) && (settings.authMode != AuthMode.ADVANCED) && (settings.authMode != AuthMode.NETWORK)){
									stringHelper.showMessageDialogWithCallback(61, 60, new ActionCallback<String>() {
										@Override
										public void onAction() {
											runTask(StartStep.STOP);
										}
									});
									break;
								}
							}
							else{
								stringHelper.showMessageDialogWithCallback(3, 4, new ActionCallback<String>() {
									@Override
									public void onAction() {
										runTask(StartStep.STOP);
									}
								});
								break;
							}
							step = StartStep.PLAY_INITIAL;
							runTask(step);
							break;

						// v6 and v7 skip user verification and the initial video and go straight
						// to login.
						case 6:
						case 7:
							step = StartStep.LOGIN_START;
							runTask(step);
							break;

						// Version 0 and any other value mean the folder holds none of the expected
						// documents; the user is sent back to the folder picker.
						default:
							Toast.makeText(this, stringHelper.getMessage(34), Toast.LENGTH_SHORT).show();
							stringHelper.showMessageDialogWithCallback(3, 34, new ActionCallback<String>() {
								@Override
								public void onAction() {
									runTask(StartStep.SET_DEFAULT_PATH);
								}
							});
							break;
					}
				}
				else{ // 未切換至ROOT
					// Android 11 and later get message 62 instead of 34 before the picker opens
					// again.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
					{
						Toast.makeText(this, stringHelper.getMessage(62), Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(this, stringHelper.getMessage(34), Toast.LENGTH_SHORT).show();
					}
					step = StartStep.SET_DEFAULT_PATH;
					runTask(step);
				}
				break;
			case 53: // 播放INITIAL檔案結束
				// After the initial video, v4 and v5 log in only in ADVANCED or NETWORK mode; v6
				// and v7 always log in; other versions go to selection.
				switch(settings.usbVersion)
				{
					case 5:
					case 4:
						if((settings.authMode == AuthMode.ADVANCED) || (settings.authMode == AuthMode.NETWORK)){
							step = StartStep.LOGIN_START;
						}
						else step = StartStep.SELECT_START;
						runTask(step);
						break;
					case 6:
					case 7:
						step = StartStep.LOGIN_START;
						runTask(step);
						break;

					default:
						step = StartStep.SELECT_START;
						runTask(step);
						break;
				}
				break;

			case 54: // 選中compare file
				if(resultCode == RESULT_OK)
				{
					// A cancelled compare pick leaves orgDoc null, but the flow still goes on to
					// USB detection.
					orgDoc = DocumentFile.fromSingleUri(this, data.getData());
					Log.d(logTag, "_OrgUri:" + orgDoc.getUri().getPath());
				}
				else orgDoc = null;

				step = StartStep.DETECT_USB_START;
				runTask(step);
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	//------------------------------------------------//
	//               Parse Config File Content        //
	//------------------------------------------------//
	private void parseConfig(DocumentFile doc)
	{
		// Reads the config document line by line: the first exact match against eight fixed Type
		// lines sets networkMode, allowLocal, allowRemote and authMode; continuousMode lines set
		// repeatMode; module lines set blockedApps flags. A file with no match leaves authMode
		// ERROR.
		try{
			if(doc.length() == 0) settings.authMode = AuthMode.ERROR;

			String s = "";
			InputStream fin = this.getContentResolver().openInputStream(doc.getUri());
			BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
			//-------------------------------------V4 Config File Format----------------------------------------//
			String keys[] = {	"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB2mFYp3+KCGzRiheDA+THVjBkevgWQZOBlwhgCVxMQ73Q==\" />",
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB0ijIwxK68iyaeHOGLT5hyBkZahITX4Vt2fewKS9AVlHg==\" />",
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB0ijIwxK68iyaeHOGLT5hyBhNkCO9Epby2COACMQnRkqA==\" />",
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB2mFYp3+KCGzRiheDA+THVjX25u5K7beIA9rDyX/iUc5w==\" />",
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GnlURBMu0vAGMW4VNjBcFWJTZN8aB78Wk4m9y3NYXt2VxcyX4DoGIBiT7/6QI3dl9w==\" />",
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GnlURBMu0vAGMW4VNjBcFWIZz8kcF9s2YKvJ5Y4DkQhdfPz9lU0rZFTXI7aFgcDkGA==\" />",
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GnlURBMu0vAGMW4VNjBcFWJTZN8aB78Wk4m9y3NYXt2VVDmyUUSPesdTa64X1oUmsQ==\" />",
					"    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GnlURBMu0vAGMW4VNjBcFWIZz8kcF9s2YKvJ5Y4DkQhdulEgjLbB7YQkAgVgFnp8mw==\" />"};
			//---------------------------------------Prohibit Modules----------------------------------------//
			String moduleName[] = {	"Skype",
					"Line",
					"AnyDesk",
					"TeamViewer",
					"WeChat",
					"Zoom",
					"Tencent",
					"DingTalk",
					"QQ",
					"GOOGLEMEET"};

			// Any earlier value is reset, so only an exact Type line can give a usable mode.
			settings.authMode = AuthMode.ERROR; // 預設無認證
			boolean checked = false;
			while ((s = reader.readLine()) != null) // 逐行檢查
			{
				for(int i=0; i<8; i++)
				{
					// 比對config file格式
					if(s.equals(keys[i]))
					{
						// Indexes 0 to 3 turn network mode off and 4 to 7 turn it on; indexes 5
						// and 7 keep authMode ERROR, the others give STANDARD, ADVANCED or
						// NETWORK.
						switch(i)
						{
							case 0: settings.networkMode = false; settings.allowLocal = false; settings.allowRemote = false; settings.authMode = AuthMode.STANDARD; break;
							case 1: settings.networkMode = false; settings.allowLocal = true;  settings.allowRemote = false; settings.authMode = AuthMode.ADVANCED; break;
							case 2: settings.networkMode = false; settings.allowLocal = true;  settings.allowRemote = true;  settings.authMode = AuthMode.ADVANCED; break;
							case 3: settings.networkMode = false; settings.allowLocal = false; settings.allowRemote = true;  settings.authMode = AuthMode.STANDARD; break;
							case 4: settings.networkMode = true;  settings.allowLocal = true;  settings.allowRemote = true;  settings.authMode = AuthMode.NETWORK;  break;
							case 5: settings.networkMode = true;  settings.allowLocal = false; settings.allowRemote = true;  settings.authMode = AuthMode.ERROR;    break;
							case 6: settings.networkMode = true;  settings.allowLocal = true;  settings.allowRemote = false; settings.authMode = AuthMode.NETWORK;  break;
							case 7: settings.networkMode = true;  settings.allowLocal = false; settings.allowRemote = false; settings.authMode = AuthMode.ERROR;    break;
							default: break;
						}

						checked = true;
						break;
					}
					// Once any line has matched, checked stays true, so on later lines this loop
					// stops after comparing only the first entry.
					if(checked) break;
				}

				// Continuous Playback Mode
				if(s.contains("<add key=\"continuousMode"))
				{
					// Values 0, 1 and 2 map to OFF, DIR and ONE; a later continuousMode line
					// overrides an earlier one, and any other value keeps the mode.
					if(s.contains("value=\"0\"")) {
						this.repeatMode = RepeatMode.OFF;
					}
					else if(s.contains("value=\"1\"")) {
						this.repeatMode = RepeatMode.DIR;
					}
					else if(s.contains("value=\"2\"")) {
						this.repeatMode = RepeatMode.ONE;
					}
				}

				// Index i of the ten module names maps to the i-th flag; the line needs the key
				// prefix and value "True" together, and a flag set here is never cleared.
				for(int i=0; i<10; i++)
				{
					if(s.contains("<add key=\""+moduleName[i]) && s.contains("value=\"True\""))
					{
						switch(i)
						{
							case 0: blockedApps.skypeDetected = true; break;
							case 1: blockedApps.lineDetected = true; break;
							case 2: blockedApps.anyDeskDetected = true; break;
							case 3: blockedApps.teamViewerDetected = true; break;
							case 4: blockedApps.weChatDetected = true; break;
							case 5: blockedApps.zoomDetected = true; break;
							case 6: blockedApps.tencentDetected = true; break;
							case 7: blockedApps.dingTalkDetected = true; break;
							case 8: blockedApps.qqDetected = true; break;
							case 9: blockedApps.googleMeetDetected = true; break;
						}
					}
				}
			}
			fin.close();

			// A file that was empty or never matched always ends with ERROR.
			if(!checked) settings.authMode = AuthMode.ERROR;

			if(getString(R.string.vendorname).trim().equals("ExampleVendor")) settings.vendorMatched = true;
			else settings.vendorMatched = false;

			// Recomputed from usbVersion so the trailer layout agrees with the version.
			settings.deviceIdType = getDeviceIdType(settings.usbVersion);

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Copies the raw text resource into the cache and returns the title, then each line, each
	 * followed by CRLF; a failed copy or read gives "".
	 */
	public String readPrivacyText(String title, String htmlName)
	{
		String s = "";

		// COPY RAW to CACHE
		String filePath = copyRawToCache(htmlName, "txt");
		if(filePath != null)
		{
			try{
				Uri uri = Uri.fromFile(new File(filePath));
				InputStream fin = this.getContentResolver().openInputStream(uri);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fin));

				s = title+"\r\n";
				String line;
				while ((line = reader.readLine()) != null) s += line+"\r\n";
			} catch (IOException e1) {
				s = "";
			}
		}

		return s;
	}

	//------------------------------------------------//
	//        Read File Header                        //
	//------------------------------------------------//
	public static FileHeaderInfo readHeaderInfo(DocumentFile doc)
	{
		// Returns null for an empty document or a trailer without the tag. With noHeader the info
		// holds only fileSize, and an IOException returns the info filled so far.
		FileHeaderInfo info = new FileHeaderInfo();
		try {
			Uri uri = doc.getUri();
			long size = doc.length();
			if(size <= 0) return null;

			info.fileSize = doc.length();
			InputStream fin = appContext.getContentResolver().openInputStream(uri);

			// The trailer sits at the end of the file: with MD5 ids and a 1000-byte file, 941
			// bytes are skipped and the last 59 are read.
			int headerSize = getHeaderSize();
			if(headerSize > 0)
			{
				// 檔頭位於檔案尾端
				byte[] header = new byte[headerSize];
				fin.skip(size - headerSize);
				fin.read(header, 0, headerSize);

				byte[] tag = new byte[4];
				// Trailer layout: bytes 0-3 tag, 4-19 vendor, 20-22 agent, then from byte 23 a
				// 32-byte MD5 or a 13-byte uuid.
				System.arraycopy(header, 0, tag, 0, 4);
				if(!new String(tag).equals("CPTK")) return null;

				byte[] vendor = new byte[16];
				System.arraycopy(header, 4, vendor, 0, 16);
				// Vendor and agent bytes are each XORed with 0xe1 before they become strings; the
				// id bytes are used as stored.
				for(int i=0; i<16; i++) vendor[i] ^= 0xe1;
				info.vendor = new String(vendor);

				byte[] agent = new byte[3];
				System.arraycopy(header, 20, agent, 0, 3);
				for(int i=0; i<3; i++) agent[i] ^= 0xe1;
				info.agent = new String(agent);

				if(settings.deviceIdType == DeviceIdType.MD5)
				{
					byte[] md5 = new byte[32];
					System.arraycopy(header, 23, md5, 0, 32);
					info.md5 = new String(md5);
				}
				else
				{
					byte[] uuid = new byte[13];
					System.arraycopy(header, 23, uuid, 0, 13);
					info.uuid = new String(uuid);
				}
				Log.d("FileInfo", "TAG:[CPTK]) vendor(" + info.vendor + ") angent(" + info.agent + ") md5(" + info.md5 + ") uuid(" + info.uuid + ")");
			}
			fin.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return info;
	}

	/**
	 * Gets the same trailer as readHeaderInfo through an HTTP Range request for the last
	 * headerSize bytes; fileSize must be the full remote length, as the range is worked out from
	 * it.
	 */
	public static FileHeaderInfo readHeaderInfoFromUrl(String url, long fileSize)
	{
		FileHeaderInfo info = new FileHeaderInfo();
		info.fileSize = fileSize;

		int headerSize = getHeaderSize();
		if(headerSize > 0)
		{
			// 下載檔案尾端的檔頭
			byte[] header = new byte[headerSize];
			// The inclusive range gives exactly headerSize bytes: fileSize 5000 with MD5 ids
			// requests bytes=4941-4999, 59 bytes.
			Thread fetchThread = new RangeDownloadThread(url, fileSize - headerSize, fileSize - 1, header, info.fileSize);
			fetchThread.start();
			try {
				// join blocks the calling thread until the download ends, so the header is filled
				// before it is parsed.
				fetchThread.join();

				byte[] tag = new byte[4];
				System.arraycopy(header, 0, tag, 0, 4);
				// Unlike the local reader, a missing tag still returns the info object, holding
				// only fileSize.
				if(new String(tag).equals("CPTK"))
				{
					byte[] vendor = new byte[16];
					System.arraycopy(header, 4, vendor, 0, 16);
					for(int i=0; i<16; i++) vendor[i] ^= 0xe1;
					info.vendor = new String(vendor);

					byte[] agent = new byte[3];
					System.arraycopy(header, 20, agent, 0, 3);
					for(int i=0; i<3; i++) agent[i] ^= 0xe1;
					info.agent = new String(agent);

					if(settings.deviceIdType == DeviceIdType.MD5)
					{
						byte[] md5 = new byte[32];
						System.arraycopy(header, 23, md5, 0, 32);
						info.md5 = new String(md5);
					}
					else
					{
						byte[] uuid = new byte[13];
						System.arraycopy(header, 23, uuid, 0, 13);
						info.uuid = new String(uuid);
					}
					Log.d("URLInfo", "TAG:[CPTK]) vendor(" + info.vendor + ") angent(" + info.agent + ") md5(" + info.md5 + ") uuid(" + info.uuid + ")");
				}
			} catch (Exception e) {
				Log.d("URLInfo", "Exception:" + e.getMessage());
			}
		}
		return info;
	}

	//------------------------------------------------//
	//        Verify File Authorization               //
	//------------------------------------------------//
	public static boolean isFileAuthorized(FileHeaderInfo headerInfo)
	{
		// Checks are done in order: noHeader allows everything, a null header nothing, and after
		// that usbVersion decides which key or list to compare.
		if(appOptions.noHeader) return true;

		if(headerInfo == null) return false;

		switch(settings.usbVersion)
		{
			case 4:
			case 5:

				// md5Key, when present, takes priority over the option-file hash; the comparison
				// is exact, so hex case must match.
				String k = (md5Key != null)?md5Key:optionIniKey;

				if(headerInfo.md5.equals(k)) return true;
				else return false;

			case 16:
			case 7:
			case 6:
				for(int i=0; i<allowedNames.size(); i++)
				{
					// Any entry starting with "all" authorizes every file while allowAllFiles is
					// set; otherwise the trailer uuid must equal an entry exactly.
					if(appOptions.allowAllFiles && allowedNames.get(i).startsWith("all")) return true;
					if(headerInfo.uuid.equals(allowedNames.get(i))) return true;
				}

				return false;

			default:  // 其他
				return false;
		}
	}

	//------------------------------------------------//
	//          Playlist Index and File Types         //
	//------------------------------------------------//
	private Boolean isLastIndex()
	{
		// True only at the last position of playOrder; request 47 uses it to end v16 playback
		// instead of wrapping.
		if(currentIndex == (playOrder.size()-1)) return true;
		else return false;
	}
	private void nextIndex()
	{
		currentIndex ++;
		// Wraps forward: with 3 items, position 2 becomes 0.
		if(currentIndex == playOrder.size()) currentIndex = 0;
	}
	private void previousIndex()
	{
		currentIndex --;
		// Wraps backward: position 0 becomes the last position, 2 with 3 items.
		if(currentIndex < 0) currentIndex = playOrder.size()-1;
	}
	private boolean isAllowedFile(Uri pathUri)
	{
		// Outside network mode every file is allowed; in it, an empty prefix list allows none.
		if(!settings.networkMode) return true;
		String path = pathUri.getPath();
		// Keeps only the last path segment: ".../Music/ab12.mp4" becomes "ab12.mp4", which prefix
		// "ab" allows.
		String name = path.substring(path.lastIndexOf('/')+1, path.length());
		for(int i=0; i<allowedPrefixes.size(); i++)
		{
			if(allowedPrefixes.get(i).startsWith("all")) return true;
			if(name.startsWith(allowedPrefixes.get(i))) return true;
		}
		return false;
	}
	private Boolean isPdf(String filename)
	{
		// The extension test ignores case, so "A.PDF" counts.
		String fname = filename.toLowerCase();

		if(fname.endsWith(".pdf"))
		{
			return true;
		}
		else return false;
	}
	private Boolean isSrtFile(String filename)
	{
		String fname = filename.toLowerCase();

		if(fname.endsWith(".srt"))
		{
			return true;
		}
		else return false;
	}

	private Boolean isMediaFile(String filename)
	{
		// Only .mp4 and .mp3 count as media; other types are refused or filtered out by the
		// callers.
		String fname = filename.toLowerCase();

		if(fname.endsWith(".mp4") || fname.endsWith(".mp3"))
		{
			return true;
		}
		else return false;
	}


	//------------------------------------------------//
	//             Verify user by optionIni file      //
	//------------------------------------------------//
	private boolean verifyUser(UserInfo user, DocumentFile optionFile)	{
		// Returns true only when a decrypted option-file line has vendor, model and userId equal
		// to the user's; a missing file, an empty file, no matching line or any exception gives
		// false.
		if(appOptions.verifyMode == false) return true;

		try{
			// 檢查 OPTION.INI 是否有效
			if(optionFile == null) {
				Log.d(logTag, stringHelper.getMessage(38));
				// The dialog callback sets RESULT_CANCELED and finishes the activity, while this
				// method has already returned false to its caller.
				stringHelper.showMessageDialogWithCallback(3, 38, new ActionCallback<String>() {
					@Override
					public void onAction() {
						Log.d(logTag, "回傳錯誤給MainActivity: OptionIni DOC not found");
						Context mContext = getBaseContext();
						Intent userActivityIntent = new Intent(mContext, MainActivity.class);
						userActivityIntent.putExtra("ERROR", "OptionIni DOC not found");
						setResult(RESULT_CANCELED, userActivityIntent);
						finish();
					}
				});
				return false;
			}

			long size = optionFile.length();
			if(size == 0) return false;

			//--------------------------------------------------------//
			// 讀取OPTION.INI檔案並驗證
			//--------------------------------------------------------//
			String s = "";
			byte[] bValue = new byte[(int)size];
			InputStream fin = this.getContentResolver().openInputStream(optionFile.getUri());
			BufferedReader reader = new BufferedReader(new InputStreamReader(fin));

			// Each line is decrypted on its own with the loaded key and IV, so each stored line
			// holds one encrypted "vendor,model,userId,..." record.
			while ((s= reader.readLine()) != null) // 逐行讀入
			{
				// 進行解密
				s= CredentialCipher.decrypt(s, keyBytes, ivBytes);

				// 比對User資料
				String[] words=s.split(",");
				// Only the first three fields are compared; a decrypted line with fewer fields
				// throws, and the catch below turns that into false.
				if(user.vendor.equals(words[0]) && user.model.equals(words[1]) && user.userId.equals(words[2])) {
					fin.close();
					reader.close();
					return true;
				}
			}
			fin.close();
			reader.close();
			return false;
		}
		catch (FileNotFoundException e1) { e1.printStackTrace(); }
		catch (IOException e1) { e1.printStackTrace(); }
		catch (Exception e1) { e1.printStackTrace(); }

		return false;
	}

	private DeviceIdType getDeviceIdType(int usbVersion)
	{
		// Only versions 4 and 5 use MD5 ids; 6, 7, 16 and any other value use UUID.
		DeviceIdType t = DeviceIdType.UUID;

		switch(usbVersion)
		{
			case 4:
			case 5:t = DeviceIdType.MD5;
				break;
			case 6:
			case 7: t = DeviceIdType.UUID;
				break;
		}

		return t;
	}

	/**
	 * Runs a Range download on a new thread and waits for it; returns null on success, or the
	 * error text on failure. b must hold at least end - start + 1 bytes.
	 */
	public static String fetchRange(String url, long start, long end, byte[] buffer){
		String sError = null;

		// 啟動RANGE下載執行緒
		RangeFetcher fetch = new RangeFetcher();
		Thread fetchThread = new Thread(fetch);
		fetch.configure(url, start, end, buffer);

		fetchThread.start();
		try {
			fetchThread.join();
			sError = fetch.errorMessage;
		}
		catch (Exception e) {
			sError = e.getMessage();
			Log.d(logTag, e.getMessage());
		}

		return sError;
	}

	/**
	 * The caller writes the fields with configure before start and reads errorMessage after join.
	 */
	public static class RangeFetcher implements Runnable {
		private volatile String url;
		private volatile long rangeStart, rangeEnd;
		private volatile byte[] buffer;
		public volatile String errorMessage = null;

		public void configure(String url, long rangeStart, long rangeEnd, byte[] buffer){
			this.url = url;
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
			this.buffer = buffer;
		}

		@Override
		public void run() {
			downloadRange(url, rangeStart, rangeEnd, buffer);
		}

		private int downloadRange(String urlPath, long start, long end, byte[] b){
			int byteCount = 0;

			try {
				URL url = new URL(urlPath);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// An empty Accept-Encoding stops the connection from asking for compressed
				// content, so the range maps straight onto file bytes.
				conn.setRequestProperty("Accept-Encoding", "");

				String strRange="bytes=" + start + "-" + end;
				conn.setRequestProperty("Range", strRange);
				conn.connect();
				final int responseCode = conn.getResponseCode();

				// A 200 reply is also read, though it starts at byte 0; any other status reads
				// nothing and leaves errorMessage null.
				if (responseCode==HttpURLConnection.HTTP_OK||responseCode==HttpURLConnection.HTTP_PARTIAL) { // 響應碼:200, 206
					InputStream is = conn.getInputStream();

					int total = 0;
					long nbr = 0;
					// The range is inclusive, so bytes 100-199 are len 100; reads go on until that
					// count is reached.
					long len = end - start + 1;
					while (total < len) {
						nbr = is.read(b, total, (int) (len-total));
						if (nbr > -1) {
							total += nbr;
						}
						else {
							errorMessage = "read length error!";
							// Uses MainActivity.headerInfo.fileSize to tell a read that hit the
							// end of the file from a short read; both cases set the same error.
							if(start+total == MainActivity.headerInfo.fileSize) Log.d(MainActivity.logTag, "GetURLdata(" + start + "~" +end+ ") error: end of file!");
							else Log.d(MainActivity.logTag, "GetURLdata(" + start + "~" +end+ ") error: "+len+"/"+total);
							break;
						}
					}

					byteCount = total;
					conn.disconnect();
				}
			} catch (IOException e) {
				errorMessage = e.getMessage();
				e.printStackTrace();
				return 0;
			}
			return byteCount;
		}
	}

	/**
	 * Replaces the cached URI file with the tree URI string; readUsbRoot reads it on later starts.
	 * Returns false on any write error.
	 */
	private boolean saveUsbRoot(Uri treeUri)
	{
		File file =  new File(getCacheDir().getPath()+"/USBDisk.uri");
		if (file.exists()) file.delete();

		try{
			FileWriter fw = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(treeUri.toString());
			bw.flush();
			fw.close();
			return true;
		} catch (IOException e1) {
			return false;
		}
	}

	/**
	 * Carries the range arguments to the static downloadRange; readHeaderInfoFromUrl joins it and
	 * gets no error result.
	 */
	static class RangeDownloadThread extends Thread
	{
		String url;
		long rangeStart, rangeEnd;
		byte []buffer;
		long fileSize;

		public RangeDownloadThread(String url, long pos1, long pos2, byte []buffer, long fsize)
		{
			this.url = url;
			this.rangeStart = pos1;
			this.rangeEnd = pos2;
			this.fileSize = fsize;
			this.buffer = buffer;
		}

		@Override
		public void run() {
			downloadRange(url, rangeStart, rangeEnd, buffer, fileSize);
		}
	}

	/**
	 * Same Range read as RangeFetcher, but returns the number of bytes read and reports failure
	 * only through logs; a stream ending exactly at fileSize ends quietly.
	 */
	public static int downloadRange(String urlPath, long start, long end, byte[] b, long fileSize){
		int byteCount = 0;

		try {
			URL url = new URL(urlPath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Accept-Encoding", "");

			String strRange="bytes=" + start + "-" + end;
			Log.d(MainActivity.logTag, "GetURLdata(" + strRange + ")");
			conn.setRequestProperty("Range", strRange);
			conn.connect();
			final int responseCode = conn.getResponseCode();

			if (responseCode==HttpURLConnection.HTTP_OK||responseCode==HttpURLConnection.HTTP_PARTIAL) { // 響應碼:200, 206
				InputStream is = conn.getInputStream();

				int total = 0;
				long nbr = 0;
				long len = end - start + 1;
				while (total < len) {
					nbr = is.read(b, total, (int) (len-total));
					if (nbr > -1) {
						total += nbr;
					}
					else {
						if(start+total == fileSize)
						{
							break;
						}
						Log.d(MainActivity.logTag, "GetURLdata(" + start + "~" +end+ ") error: "+len+"/"+total);
							break;
					}
				}

				byteCount = total;
			}
			// Disconnects after any successful connect, including replies whose status is neither
			// 200 nor 206.
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteCount;
	}

	/**
	 * Returns the first line of the cached URI file as a Uri, or null when the file is missing,
	 * empty or unreadable.
	 */
	private Uri readUsbRoot(){
		File file =  new File(this.getCacheDir().getPath()+"/USBDisk.uri");
		if (file.exists()) {
			try {
				FileReader fin = new FileReader(file);
				BufferedReader reader = new BufferedReader(fin);
				String str = reader.readLine();
				if(str != null) {
					Uri uri = Uri.parse(str);
					Log.i(logTag, "存在Cache中的USB路徑("+uri.toString()+")");
					fin.close();
					reader.close();
					return uri;
				}
				else {
					Log.i(logTag, "Cache中的USB路徑檔案是空值");
					fin.close();
					reader.close();
				}
			} catch (FileNotFoundException e1) {
				Log.i(logTag, "找不到Cache中的USB路徑檔案!");
				e1.printStackTrace();
			} catch (IOException e1) {
				Log.i(logTag, "打不開USB路徑檔案!");
				e1.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Maps the documents present to a version: option file and HTML give 4, option file alone 5,
	 * HTML alone 6, neither 7; no root, or a root that cannot be opened, gives 0.
	 */
	private int getUsbVersion(){
		int version = 0;

		if(usbRootUri != null)
		{
			if(DocumentFile.fromTreeUri(this.getBaseContext(), usbRootUri) == null)
			{
				Log.d(logTag, stringHelper.getMessage(34));
			}
			else
			{
				boolean hasHtml = (htmlDoc != null);
				boolean hasOptionIni = (optionIniDoc != null);

				version = hasOptionIni?(hasHtml?4:5):(hasHtml?6:7);
			}
		}

		Log.d(logTag, "USB Version: ("+version+")");
		return version;
	}

	//------------------------------------------------//
	//        Find initial.mp4 in media folder        //
	//------------------------------------------------//
	private Uri findInitialVideo(Uri rootUri)
	{
		// Searches only the first top-level folder named by the media_path resource, and only its
		// direct children, for the exact, case-sensitive name initial.mp4.
		Uri initialUri = null;
		if(rootUri != null)
		{
			DocumentFile root = DocumentFile.fromTreeUri(getBaseContext(), rootUri);
			if(root != null)
			{
				DocumentFile[] files = root.listFiles();
				for(DocumentFile dir : files)
				{
					String name = dir.getName();
					if(name != null && name.equals(getString(R.string.media_path)))
					{
						DocumentFile[] subFiles = dir.listFiles();
						for(int i=0; i<subFiles.length; i++)
						{
							String subName = subFiles[i].getName();
							if(subName != null && subName.equals("initial.mp4")) return subFiles[i].getUri();
						}
						return initialUri;
					}
				}
				return initialUri;
			}
			Log.d("MainActivity", stringHelper.getMessage(34));
		}
		return initialUri;
	}

	//------------------------------------------------//
	//             Copy RAW to CACHE                  //
	//------------------------------------------------//
	private String copyRawToCache(String fname, String ext){
		// Copies a raw resource, looked up by name, into the cache as fname.ext, replacing any
		// older copy, and returns that path. A failed write shows a dialog but still returns the
		// path; only a failed close of the input returns null.
		InputStream fin = null;
		OutputStream fout = null;

		// get id of file
		int fileId = this.getResources().getIdentifier(fname, "raw", this.getPackageName());
		fin = this.getResources().openRawResource(fileId);

		// create output path
		String path = this.getCacheDir().getPath()+"/"+fname+"."+ext;
		try {
			File file = new File(path);
			if (file.exists()) file.delete();
			fout = new FileOutputStream(file);

			try {
				try {
					byte buf[] = new byte[4096];
					int n;
					while ((n = fin.read(buf)) != -1) {
						fout.write(buf, 0, n);
					}
					fout.flush();
				}
				finally {
					fout.close();
				}
			}
			catch (Exception e1) {
				stringHelper.showMessageDialogWithCallback(14, 51, new ActionCallback<String>() {
					@Override
					public void onAction() {
					}
				});
				e1.printStackTrace();
			}
		}
		catch (Exception e1) {
			stringHelper.showTextDialog(51, e1.getMessage());
			e1.printStackTrace();
		}
		finally {
			try {
				fin.close();
			} catch (Exception e1) {
				stringHelper.showTextDialog(51, e1.getMessage());
				e1.printStackTrace();
				return null;
			}
		}

		return path;
	}

	//------------------------------------------------//
	//             Delete CACHE File                  //
	//------------------------------------------------//
	private void deleteCacheFile(String fname){
		// create output path
		String path = this.getCacheDir().getPath()+"/"+fname;

		// A missing file is simply left alone.
		File file = new File(path);
		if (file.exists()) file.delete();
	}

	/**
	 * Used by the privacy step: the cached text file doubles as the acceptance marker.
	 */
	private Boolean cacheFileExists(String fname){
		// create output path
		String path = this.getCacheDir().getPath()+"/"+fname;
		File file = new File(path);
		return file.exists();
	}

	public static int getHeaderSize()
	{
		// Trailer size: 0 with noHeader, 59 for MD5 ids (tag, vendor, agent and 32-byte hash), 40
		// for UUID ids; deviceIdType must be set before any trailer is read.
		if(appOptions.noHeader) return 0;
		else
			return (settings.deviceIdType==DeviceIdType.MD5)?59:40;
	}

	private String readMd5(DocumentFile doc)
	{
		// A missing document gives null, which isFileAuthorized treats as no key.
		return (doc != null)?computeMd5(doc.getUri()):null;
	}

	//------------------------------------------------//
	//             Compute File MD5                   //
	//------------------------------------------------//
	private String computeMd5(Uri fileUri)
	{
		// Returns the lowercase hex MD5 of the whole document, or "" when it cannot be opened or
		// hashed.
		byte[] buffer = null;
		FileInputStream fis = null;
		FileDescriptor fd = null;
		long fileSize = 0;
		String md5 = "";

		if(fileUri != null)
		{
			try {
				ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(fileUri, "r");
				fd = parcelFileDescriptor.getFileDescriptor();
				fileSize = getFileSize(fd);
			} catch (IOException e) {
				return "";
			}
		}

		// The buffer is the size of the whole file, so most files are read in one call; the loop
		// still handles shorter reads.
		buffer = new byte[(int)fileSize];

		try {
			MessageDigest MD5 = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(fd);

			while(true)
			{
				int n = fis.read(buffer);
				if(n == -1) break;
				MD5.update(buffer, 0, n);
			}

			byte[] uu = MD5.digest();

			for (byte b : uu) {
				// Masking with 0xff makes the byte unsigned, and single digits are padded: byte
				// 0x0a becomes "0a", so the result is always 32 characters.
				int i = b & 0xff;
				String str = Integer.toHexString(i);
				if(str.length() == 1) str = "0"+str;
				md5 += str;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally{
			if(fis != null)
			{
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return md5;
	}

	// get file size
	private long getFileSize(FileDescriptor fd) throws IOException
	{
		// Reads the size through the stream's channel, which works for a descriptor from a content
		// provider, where no path is at hand.
		long fileSize = 0;
		try (FileInputStream fis = new FileInputStream(fd)) {
			fileSize = fis.getChannel().size();
			fis.close();
		}
		return fileSize;
	}

	// 讀取認證資料
	private boolean loadKey()
	{
		int i = 0;
		String s ="";

		// COPY RAW to CACHE
		String filePath = copyRawToCache("mykey", "txt");
		if(filePath != null)
		{
			try {
				Uri uri = Uri.fromFile(new File(filePath));
				InputStream fin = getContentResolver().openInputStream(uri);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fin));

				while ((s = reader.readLine()) != null) // 逐行檢查
				{
					if (i == 0) {
						keyBytes = s.getBytes();
					} else if (i == 1) {
						ivBytes = s.getBytes();
					}
					i++;
				}

				// Returns true even if the file has fewer than two lines, in which case the
				// missing arrays keep their earlier values.
				return true;

			} catch (IOException e) {
				return false;
			}
		}
		else return false;
	}

}
