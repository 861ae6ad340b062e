/*
 * Hosts a WebView that shows HTML pages from a USB document tree or a remote site, and turns page
 * navigation into playback requests for MainActivity. onCreate picks a URI prefix from
 * MainActivity.settings.usbVersion, may register a USB-detach receiver, configures the WebView and
 * loads MainActivity.lastUrl. A WebViewClient serves non-http requests by mapping them through
 * buildTreeUrl to document URIs. onPageFinished then decides per mode whether a finished page
 * means "play": modes 4 and 6 build the playlist from the USB folders, while mode 16 classifies
 * the URL with parsePageType and either queues items from MainActivity.mediaFiles or returns with
 * an EXIT extra. Results travel through MainActivity's static fields (playlist, playOrder,
 * currentIndex, lastUrl, playId, playTitleId), which the caller reads after this activity
 * finishes.
 */
package com.prilevia.android.musicplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.core.LocalizedDialogs;
import app.core.ActionCallback;
import app.core.ResultCallback;
import app.core.FetchCallback;
import androidx.documentfile.provider.DocumentFile;



/**
 * Finishes with RESULT_OK once a playlist is ready in MainActivity's static fields. Otherwise it
 * finishes with RESULT_CANCELED and an "EXIT" extra of "YES", "PLAY LOCAL" or "LOGIN" that tells
 * the caller why it left.
 */
public class WebActivity extends Activity {
    /**
     * Page kinds produced by parsePageType for mode 16. onPageFinished has no case for MENU or
     * OTHER, so those pages stay on screen with nothing else done.
     */
    public enum PageType{
        MENU,
        PLAYLIST,
        PLAYER,
        LOCAL,
        DOWNLOAD,
        LOGIN,
        OTHER,
    }

    String logTag = "WebActivity";
    WebView webView;
    LocalizedDialogs notifier;
    /**
     * Assigned only when the detach receiver is registered in onCreate.
     */
    BroadcastReceiver usbReceiver;
    /**
     * Set only when usbVersion is not 16; it is the root of the tree granted by
     * MainActivity.usbRootUri.
     */
    DocumentFile rootDocument;
    /**
     * Both are cleared at the start of every parsePageType call and refilled from that URL's
     * query, so they describe only the most recently finished page.
     */
    String token;
    String downloadId;
    private String cachedCoverPath;

    /**
     * Tree URI of the USB root plus an encoded slash, or "" in mode 16; buildTreeUrl puts it in
     * front of every encoded path.
     */
    String urlPrefix = null;
    private PageType pageType = PageType.OTHER;

    public WebActivity() {
        // The runnable is created but never scheduled.
        new Runnable() {
            @Override
            public void run() {
                cachedCoverPath = cacheRemoteImage(MainActivity.coverUrl);
            }
        };
    }



    /**
     * Fills playOrder with indexes into MainActivity.mediaFiles for one title. It starts at the
     * entry whose titleId and id both match. A matched PDF is queued alone; otherwise every
     * MP3/MP4 of that title at or after the match is queued in list order. Example: titles
     * [A,A,A], ids [1,2,3], playId 2 with an MP3 gives playOrder [1,2]. With no match, index stays
     * 0 and every media file of the title is queued.
     */
    private void buildLocalPlaylist(String titleId, String playId) {
        boolean playItem=false;
        int index=0;
        MainActivity.playOrder.clear();

        // Only the first entry matching both ids is used, because of the break.
        for(int i=0; i<MainActivity.mediaFiles.size(); i++){
            if(MainActivity.mediaFiles.get(i).titleId.equals(titleId) &&
               MainActivity.mediaFiles.get(i).id.equals(playId)) {
                index=i;
                if(isPdfFile(MainActivity.mediaFiles.get(i).filePath)) {
                    playItem=true;
                    MainActivity.playOrder.add(i);
                }
                break;
            }
        }

        // Skipped when a PDF was matched, so a PDF never gets neighbours queued after it.
        if(playItem==false) {
            for(int i=0; i<MainActivity.mediaFiles.size(); i++) {
                if(MainActivity.mediaFiles.get(i).titleId.equals(titleId) && i>=index) {
                    if(isMediaFile(MainActivity.mediaFiles.get(i).filePath)) {
                        MainActivity.playOrder.add(i);
                    }
                }
            }
        }

        // currentIndex is a position in playOrder, not in mediaFiles, so 0 means the matched item
        // (or the title's first media file).
        MainActivity.currentIndex = 0;

        Log.d(logTag,"播放清單:");
        for(int i=0; i<MainActivity.playOrder.size();i++) {
            Log.d(logTag,"播放檔案：" + MainActivity.mediaFiles.get(MainActivity.playOrder.get(i)).name);
        }
    }

    /**
     * Builds MainActivity.playlist from the folders beside the opened file's folder. path is the
     * document URI of that file. findMediaFolder returns the folder two levels above it. Each
     * subfolder there that holds a playable file becomes one PlaylistItem, carrying its cover
     * image and its sorted subtitles. currentIndex then points at the item whose file name matches
     * the opened file.
     */
    private void loadDocumentTree(String path) {
        DocumentFile parentFolder;

        parentFolder = DocumentFile.fromTreeUri(this,Uri.parse(path));

        DocumentFile pageFile = null;
        DocumentFile playFolder = findMediaFolder(parentFolder, path);

        pageFile = DocumentFile.fromSingleUri(this,Uri.parse(path));

        MainActivity.playlist.clear();
        MainActivity.playOrder.clear();

        // PDFs count as playable only when the opened file is itself a PDF; MP3 and MP4 files
        // always count.
        boolean isPdfPlaylist = isPdfFile(path);

        int n=0;
        // n counts the items added, so playOrder ends as 0..n-1 in the order the folders are
        // listed.
        for(DocumentFile node : playFolder.listFiles()){

            if(node.isDirectory()) {
                MainActivity.PlaylistItem a;
                MainActivity.SubtitleInfo s;

                a = new MainActivity.PlaylistItem();
                a.subtitles = new ArrayList<MainActivity.SubtitleInfo>();
                boolean hasPlayable = false;
                DocumentFile playableFile=null;
                // If a folder holds several playable files or images, the last one listed replaces
                // the earlier ones in a.file or a.cover.
                for (DocumentFile documentItem : node.listFiles()) {
                    if(documentItem.isFile()) {

                        boolean isPlayable = false;
                        if((isPdfPlaylist && isPdfFile(documentItem.getName())) || isMediaFile(documentItem.getName())) {
                            isPlayable=true;
                        }

                        if(isPlayable)
                        {
                            hasPlayable=true;
                            a.file = documentItem;
                            playableFile = documentItem;
                        }

                        else {
                            if (isImageFile(documentItem.getName())) {
                                a.cover = documentItem;
                            } else if (isSubtitleFile(documentItem.getName())) {
                                s = new MainActivity.SubtitleInfo();
                                s.file = documentItem;
                                s.size = documentItem.length();
                                // Names are split on every dot. Counts other than two, three or
                                // four parts, such as a name with no dot, leave language
                                // unassigned.
                                String[] tks = documentItem.getName().split("\\.");
                                // Subtitle names follow these rules: "name.srt" gives language "",
                                // "name.en.srt" gives "en", and "name.1.en.srt" gives "en". In the
                                // last form the middle part is the track's number when it is one.
                                switch (tks.length) {
                                    case 2:
                                        s.language = "";
                                        break;
                                    case 3:
                                        s.language = tks[1];
                                        break;
                                    case 4:
                                        int order = tks[1].matches("\\d+") ? Integer.parseInt(tks[1]) : -1;
                                        s.language = tks[2];
                                        break;
                                }
                                a.subtitles.add(s);
                            }
                        }
                    }
                }

                // A folder without a playable file is dropped entirely, including any cover and
                // subtitles found in it.
                if(hasPlayable==true)
                {
                    if(playableFile!=null) {
                        Log.i(logTag,"排序前檔案:" + playableFile.getName());

                        // Sorting by file name is plain case-sensitive string order, so
                        // "x.10.en.srt" comes before "x.2.en.srt".
                        Collections.sort(a.subtitles, new Comparator<MainActivity.SubtitleInfo>() {
                            @Override
                            public int compare(MainActivity.SubtitleInfo a1, MainActivity.SubtitleInfo a2) {
                                return a1.file.getName().compareTo(a2.file.getName());
                            }
                        });

                        MainActivity.playlist.add(a);
                        MainActivity.playOrder.add(n);
                        n++;
                    }
                }
            }
        }
        // The list is reordered by document URI string after playOrder was filled with 0..n-1.
        // playOrder therefore follows the sorted positions, not the listing order.
        Collections.sort(MainActivity.playlist,new Comparator<MainActivity.PlaylistItem>(){
            @Override
            public int compare(MainActivity.PlaylistItem a1,MainActivity.PlaylistItem a2){
                return a1.file.getUri().compareTo(a2.file.getUri());
            }
        });

        Log.i(logTag,"----------------");
        for(int i=0; i<MainActivity.playlist.size(); i++) {
            Log.i(logTag,"排序後檔案:" + MainActivity.playlist.get(i).file.getName());

            // Matching is by file name only. If two folders hold files with the same name, the
            // later position in sorted order wins.
            if(MainActivity.playlist.get(i).file.getName().equals(pageFile.getName())) {
                MainActivity.currentIndex = i;
            }
        }
        // If no name matched, a negative leftover currentIndex becomes 0; a non-negative leftover
        // value is kept as it was.
        if(MainActivity.currentIndex < 0) MainActivity.currentIndex = 0;
    }

    /**
     * Makes a one-item playlist from a single document, used for PDFs, and looks for cover.png,
     * then cover.jpg, in the same folder.
     */
    private void loadSingleFile(String path) {
        MainActivity.playlist.clear();
        MainActivity.playOrder.clear();

        DocumentFile documentItem;
        documentItem = DocumentFile.fromSingleUri(this,Uri.parse(path));
        MainActivity.PlaylistItem a;
        a = new MainActivity.PlaylistItem();
        a.file = documentItem;
        // Keeps the URI text through the last encoded slash and appends the cover name. For
        // example, "...%2Fbook%2Fa.pdf" becomes "...%2Fbook%2Fcover.png". path must contain "%2F"
        // for the lookup to land beside the file.
        documentItem = DocumentFile.fromSingleUri(this,Uri.parse(path.substring(0,path.lastIndexOf("%2F")+3) + "cover.png"));
        if(documentItem.exists()) a.cover = documentItem;
        else {
            documentItem = DocumentFile.fromSingleUri(this,Uri.parse(path.substring(0,path.lastIndexOf("%2F")+3) + "cover.jpg"));
            if(documentItem.exists()) a.cover = documentItem;
        }
        MainActivity.playlist.add(a);
        // Sets currentIndex to 0 and queues index 0 in one step.
        MainActivity.playOrder.add(MainActivity.currentIndex=0);
    }

    private String buildTreeUrl(String url) {

        // Keeps only the text after the first "/tree/". It then
        // percent-encodes "/" and "," so the result can be appended to the tree URI prefix. For
        // example, "x/tree/a/b,c.html" becomes "a%2Fb%2Cc.html".
        url = url.substring(url.indexOf("/tree/") + 6, url.length());
        // replaceAll takes a regular expression, but "/" and "," have no special meaning there, so
        // both are replaced literally. The url must contain "/tree/" for the first step to keep
        // the intended tail.
        url = url.replaceAll("/","%2F");
        url = url.replaceAll(",","%2C");

        // In mode 16 urlPrefix is "", so only the encoded path is returned.
        return urlPrefix + url;
    }

    /**
     * Copies the raw resource named resourseName to "<cacheDir>/<name>.html", replacing any
     * earlier copy, and returns that path. The resource is looked up by name at run time. A name
     * with no matching raw resource yields id 0, and openRawResource then throws before the try
     * block.
     */
    private String cacheRawResource(String resourseName) {
        InputStream isRaw;
        int resId;

        resId=getResources().getIdentifier(resourseName,"raw",getPackageName());
        isRaw=getResources().openRawResource(resId);
        try {
            File tempImage = new File(getCacheDir().getPath() + "/" + resourseName + ".html");
            if(tempImage.exists()) tempImage.delete();

            OutputStream os = new FileOutputStream(tempImage);
            try {
                try {
                    byte[] buffer = new byte[4096];
                    int c;
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    while ((c = isRaw.read(buffer)) != -1) {
                        os.write(buffer, 0, c);
                    }
                    os.flush();
                } finally {
                    os.close();
                }
            } catch (Exception e) {
                // A write failure shows a message dialog whose callback does nothing; the method
                // still goes on to return the path.
                notifier.showMessageDialogWithCallback(14, 51, new ActionCallback<String>() {
                    @Override
                    public void onAction() { }
                });

                e.printStackTrace();
            }
        } catch (Exception e1) {
            notifier.showTextDialog(51, e1.getMessage());
            e1.printStackTrace();
        } finally {
            // The cached path is returned even when copying failed.
            try {
                isRaw.close();
                // A return inside finally overrides the exceptions above, so null comes back only
                // when closing the resource stream throws.
                return getCacheDir().getPath() + "/" + resourseName + ".html";
            } catch (Exception e2) {
                notifier.showTextDialog(51, e2.getMessage());
                e2.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Linear scan returning the first child whose name equals name exactly (case-sensitive), or
     * null.
     */
    private DocumentFile findChildByName(DocumentFile folder, String name) {
        for(DocumentFile c : folder.listFiles()) {
            if(c.getName().equals(name)) return c;
        }
        return null;
    }

    /**
     * Finds the folder named by R.string.media_path under parent, then its "Contents" child. From
     * there it descends by the path segments of url after "Contents/", stopping two segments short
     * of the end. Returns null as soon as any step is missing, since null is carried through the
     * loop unchanged.
     */
    private DocumentFile findMediaFolder(DocumentFile parent, String url) {
        DocumentFile child = null;

        // Example: a path ending "Contents/Album/Track1/song.mp3" gives
        // ["Album","Track1","song.mp3"]. The loop below then runs once and returns Contents/Album.
        // The URL must contain "Contents/", or index 1 does not exist.
        String[] path = Uri.parse(url).getPath().split("Contents/")[1].split("/");
        for (DocumentFile node : parent.listFiles()) {
            if(node.getName().equals(getString(R.string.media_path))) {
                for(DocumentFile c : node.listFiles()) {
                    if(c.getName().equals("Contents")) {
                        child = c;
                        break;
                    }
                }
                break;
            }
        }
        // Stopping at length-2 leaves out the item folder and the file name, so the result is the
        // folder that lists all items.
        for(int i=0; i<path.length-2; i++) {
            if(child != null) child = findChildByName(child, path[i]);
        }
        return child;
    }

    // Reads the page kind and the query parameters (playId, token, local, downloadId, 480p) of a URL.
    private PageType parsePageType(String url) {
        // Returns null when UTF-8 decoding throws, before any shared state is reset.
        PageType type = PageType.OTHER;
        String decoded;
        try {
            decoded = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return null;
        }
        // currentIndex >= 0 later marks a URL that carried playId or "480p"; the reset keeps an
        // earlier page's value from leaking into this one.
        MainActivity.currentIndex = -1;
        token = null;
        downloadId = null;
        boolean isLocal = false;

        // Only the text between the first and second "?" is read as parameters. A URL without "?"
        // is OTHER whatever its path.
        String[] parts = decoded.split("\\?");
        if(parts.length > 1) {
            String[] params = parts[1].split("&");
            // A playId selects the first item wherever it stands among the parameters.
            for(int i=0; i<params.length; i++) {
                if(params[i].startsWith("playId=")) {
                    // If playId appears more than once, the last one wins.
                    String playId = params[i].substring(7);
                    MainActivity.playId = playId;
                    // playId must contain '-'. The title id is the text before the last '-'; for
                    // example, "Album-03" gives the title id "Album".
                    MainActivity.playTitleId = playId.substring(0, playId.lastIndexOf('-'));
                    MainActivity.currentIndex = 0;
                }
                if(params[i].startsWith("token=")) token = params[i].substring(6);
                // Matched by prefix, so "local", "local=1" or "localX" all set the flag.
                if(params[i].startsWith("local")) isLocal = true;
                if(params[i].startsWith("downloadId=")) downloadId = params[i].substring(11);
                // Only the exact parameter "480p" counts. It also sets currentIndex so a player
                // URL is treated as PLAYER even without a playId.
                if(params[i].equals("480p")) {
                    MainActivity.appOptions.debugMode = true;
                    MainActivity.currentIndex = 0;
                }
            }

            // Checks run in a fixed order. Example: ".../player?token=t&local" with loginRequired
            // false returns MENU, because the login test comes before the local test; with
            // loginRequired true it returns LOCAL.
            if(parts[0].endsWith("player")) {
                if(MainActivity.currentIndex >= 0) return PageType.PLAYER;
                if(downloadId != null) return PageType.DOWNLOAD;
                if(!MainActivity.appOptions.loginRequired) return PageType.MENU;
                if(isLocal) return PageType.LOCAL;
                type = PageType.PLAYLIST;
            } else if(parts[0].endsWith("menu")) {
                if(isLocal) {
                    MainActivity.currentIndex = 0;
                    return PageType.LOCAL;
                }
                type = PageType.PLAYLIST;
            } else if(parts[0].endsWith("login")) {
                type = PageType.LOGIN;
            }
        }
        return type;
    }


    /**
     * Each of the four predicates below lowercases the name, tests the extension and rejects names
     * starting with "._". When a whole URL is passed, as onPageFinished does, the "._" test looks
     * at the start of the URL, not at its last segment.
     */
    private Boolean isImageFile(String filename) {
        filename = filename.toLowerCase();
        if(filename.endsWith(".png") || filename.endsWith(".jpg")) {
            if(filename.startsWith("._")) return false;
            else return true;
        }
        else return false;
    }
    private Boolean isPdfFile(String filename) {
        filename = filename.toLowerCase();
        if(filename.endsWith(".pdf")) {
            if(filename.startsWith("._")) return false;
            else return true;
        }
        else return false;
    }

    private Boolean isMediaFile(String filename) {
        filename = filename.toLowerCase();
        if(filename.endsWith(".mp3") || filename.endsWith(".mp4")) {
            if(filename.startsWith("._")) return false;
            else return true;
        }
        else return false;
    }
    private Boolean isSubtitleFile(String filename) {
        filename = filename.toLowerCase();
        if(filename.endsWith(".srt")) {
            if(filename.startsWith("._")) return false;
            else return true;
        }
        else return false;
    }

    /**
     * Rewrites the cached "loading" page on every call, then opens it through the content
     * resolver. Returns null if the file cannot be opened; the error is only logged.
     */
    private InputStream openLoadingStream() {
        InputStream is = null;

        try {
            String path = cacheRawResource("loading");
            Uri uri = Uri.fromFile(new File(path));

            ContentResolver resolver = getContentResolver();

            is = resolver.openInputStream(uri);
        } catch (FileNotFoundException e) {
            Log.i(logTag, e.getMessage());
        }
        return is;
    }


    /**
     * setContentView must run before findViewById, or the WebView lookup returns null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web);
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View contentView=inflater.inflate(R.layout.web, null);

        webView = findViewById(R.id.myWebPanel);
        // Clears history, form data and the cache (including disk files), so each launch starts
        // without WebView state from earlier sessions.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        notifier = new LocalizedDialogs(this);

        // lastUrl lives in MainActivity across launches; only the first launch falls back to
        // webUrl.
        if(MainActivity.lastUrl == null) MainActivity.lastUrl = MainActivity.webUrl;
        Log.i(logTag,"(1) _LastURL: " + MainActivity.lastUrl);


        // Modes other than 16 serve pages from the USB tree and need usbRootUri to be a granted
        // tree URI. The added "%2F" lets the encoded path join the root as a child document id.
        if(MainActivity.settings.usbVersion != 16) {
            rootDocument = DocumentFile.fromTreeUri(this, MainActivity.usbRootUri);
            urlPrefix = rootDocument.getUri().toString() + "%2F";
        }
        else urlPrefix = "";

        // Reset on each launch; parsePageType turns it on again when a URL carries "480p".
        MainActivity.appOptions.debugMode = false;

        // onDestroy tests this same condition to unregister, so the two must change together or
        // unregisterReceiver will fail or the receiver will leak.
        if(MainActivity.appOptions.needsUsbRoot && (MainActivity.appOptions.loginRequired == false)) {
            usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                        Log.d("MainActivity", "ACTION_USB_DEVICE_DETACHED()");

                        LocalizedDialogs f = new LocalizedDialogs(context);
                        f.showMessageDialogWithCallback(14, 3, new ActionCallback<String>() {
                            @Override
                            public void onAction() {
                                // Leaves as a confirmed quit does; onDestroy then unregisters the
                                // receiver and tears the WebView down once.
                                Intent result = new Intent(getBaseContext(), MainActivity.class);
                                result.putExtra("EXIT", "YES");
                                WebActivity.this.setResult(RESULT_CANCELED, result);
                                finish();
                            }
                        });
                    }
                }
            };

            IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(usbReceiver, usbFilter);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // The HTTP cache is bypassed only when no USB root is needed.
        if(!MainActivity.appOptions.needsUsbRoot) webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String nextPage = request.getUrl().toString();

                if(nextPage.isEmpty()) return false;
                view.loadUrl(nextPage);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view,WebResourceRequest request) {
                String url = request.getUrl().toString();

                if(!url.startsWith("http")) {

                    Uri uri = Uri.parse(buildTreeUrl(url));
                    DocumentFile file = DocumentFile.fromSingleUri(getBaseContext(),uri);

                    if(file.exists()==false) {
                        Log.i(logTag,"file is not exists(): " + uri.getPath());
                        return new WebResourceResponse("text/html", "utf-8", null);
                    } else {
                        try {
                            InputStream is = getContentResolver().openInputStream(uri);

                            String lower = url.toLowerCase();
                            // Extensions are compared on the lowercased URL. Other types fall
                            // through to the login check and the default handler.
                            if(lower.endsWith(".png")) return new WebResourceResponse("image/png", "utf-8", is);
                            if(lower.endsWith(".jpg")) return new WebResourceResponse("image/jpg", "utf-8", is);
                            if(lower.endsWith(".css")) return new WebResourceResponse("text/css", "utf-8", is);
                            if(lower.endsWith(".js")) return new WebResourceResponse("text/js", "utf-8", is);

                            if(lower.endsWith(".html") || lower.endsWith(".htm")) {
                                // A page named after a media file, such as "x.mp4.html", is
                                // replaced by the cached loading page. onPageFinished then sees
                                // the ".mp4.html" URL and starts playback.
                                if(lower.endsWith(".mp4.html") || lower.endsWith(".mp3.html") || lower.endsWith(".pdf.html")) {
                                    return new WebResourceResponse("text/html", "utf-8", openLoadingStream());
                                }

                                // The local home page is not remembered, so lastUrl keeps pointing
                                // at the page viewed before it.
                                if(!url.equals(getString(R.string.v16_url) + "home/local.html")) {
                                    MainActivity.lastUrl = url;
                                    Log.i(logTag,"(3) _LastURL: " + MainActivity.lastUrl);
                                }
                                return new WebResourceResponse("text/html", "utf-8", is);
                            }
                        } catch (FileNotFoundException e) {
                            Log.i(logTag, e.getMessage());
                        }
                    }
                }

                // In login mode the server's login page is replaced by the loading page;
                // onPageFinished then hands LOGIN back to MainActivity.
                if(MainActivity.appOptions.loginRequired) {
                    if(url.startsWith(getString(R.string.v16_url) + "home/index.php/gethtml/login?")) {
                        return new WebResourceResponse("text/html", "utf-8", openLoadingStream());
                    }
                }

                // http URLs and local files of unlisted types get WebView's default loading.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(logTag,"onPageFinished 抓到的網址: " + url);

                Intent intent;
                switch(MainActivity.settings.usbVersion) {

                    case 4:
                    case 6:
                        // Strips ".html" to get the media file name. For example, "a/b.mp4.html"
                        // becomes "a/b.mp4". A page without ".html" names no media file.
                        if (url.lastIndexOf(".html") < 0) return;
                        url = url.substring(0,url.lastIndexOf(".html"));

                        // Only MP3, MP4 and PDF pages start playback; any other HTML page stays
                        // shown and the activity keeps running.
                        if(isMediaFile(url) || isPdfFile(url)) {
                            Uri uri = Uri.parse(buildTreeUrl(url));
                            DocumentFile player = DocumentFile.fromSingleUri(getBaseContext(), uri);
                            // A PDF gets a one-item playlist. A media file gets every item folder
                            // under its media folder.
                            if (url.endsWith(".pdf")) {
                                loadSingleFile(player.getUri().toString());
                            } else loadDocumentTree(player.getUri().toString());
                            intent = new Intent(getBaseContext(), MainActivity.class);
                            setResult(RESULT_OK, intent);
                        } else return;


                        finish();
                        break;
                    case 16:
                        // Also rewrites currentIndex, token and downloadId, which the cases below
                        // read.
                        pageType = parsePageType(url);
                        switch(pageType) {
                            // Without login, lastUrl is pointed at the menu page with this page's
                            // token, so the next launch reopens the menu. A null token is appended
                            // as the text "null".
                            case LOCAL:
                                if (MainActivity.appOptions.loginRequired == false) {
                                    MainActivity.lastUrl = getBaseContext().getString(R.string.v16_url) + "home/index.php/gethtml/menu?" + "token=" + token;
                                }
                                view.stopLoading();
                                intent = new Intent(getBaseContext(), MainActivity.class);
                                intent.putExtra("EXIT", "PLAY LOCAL");
                                setResult(RESULT_CANCELED, intent);
                                finish();
                                break;
                            case PLAYER:
                                // lastUrl is set to the player page without playId. When that URL
                                // is parsed again it does not come out as PLAYER unless it carries
                                // "480p".
                                MainActivity.lastUrl = getBaseContext().getString(R.string.v16_url) + "home/index.php/gethtml/player?" + "token=" + token;
                                buildLocalPlaylist(MainActivity.playTitleId, MainActivity.playId);
                                intent = new Intent(getBaseContext(), MainActivity.class);
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                            case PLAYLIST:


                                // Starts an info request with the current token. Both callbacks
                                // only log, and the activity stays on this page.
                                String url2=getBaseContext().getString(R.string.v16_url) + "home/getInfo.php";
                                new InfoFetcher(url2, token, getBaseContext(), new FetchCallback() {
                                    @Override
                                    public void onFailure() {
                                        Log.i(logTag, "GETINFO_HTML: Failed!");
                                    }
                                    @Override
                                    public void onSuccess() {
                                        Log.i(logTag, "GETINFO_HTML: OK");
                                    }
                                });


                                MainActivity.lastUrl=url;

                                Log.i(logTag,"(2.01) _LastURL: " + MainActivity.lastUrl);
                                break;

                            case LOGIN:
                                // A LOGIN page is acted on only in login mode; otherwise it stays
                                // shown.
                                if (MainActivity.appOptions.loginRequired) {
                                    view.stopLoading();
                                    intent = new Intent(getBaseContext(), MainActivity.class);
                                    intent.putExtra("EXIT", "LOGIN");
                                    setResult(RESULT_CANCELED, intent);
                                    finish();
                                }
                                break;

                            case DOWNLOAD:
                                // A download page shows a toast and stays open.
                                Toast.makeText(getBaseContext(), notifier.getMessage(65), Toast.LENGTH_LONG).show();
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError err) {
                notifier.showTextDialog(32, err.getDescription().toString());

                String url = request.getUrl().toString();
                Log.d(logTag,  "onReceivedError: " + err.getDescription().toString());
            }
        });

        switch(MainActivity.settings.usbVersion) {
            case 4:
            case 6:
            case 16:
                // Only these modes load a start page; lastUrl falls back to webUrl in onCreate.
                webView.loadUrl(MainActivity.lastUrl);
                break;
        }
    }



    @Override
    protected void onDestroy() {
        // Must match the registration condition in onCreate exactly.
        if(MainActivity.appOptions.needsUsbRoot && (MainActivity.appOptions.loginRequired == false)) {
            unregisterReceiver(usbReceiver);
        }

        if (webView != null) {
            // Replaces the current page with an empty one, halting its scripts and media before
            // the WebView is destroyed.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);



            webView.clearHistory();
            webView.destroy();
            // Nulled so a second pass skips the teardown.
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation. Confirming finishes with EXIT "YES" and RESULT_CANCELED;
        // cancelling leaves the page as it is.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(logTag, "监控返回键");
                notifier.showConfirmDialog(14, 13, new ResultCallback<String>() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                        intent.putExtra("EXIT", "YES");
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                });
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.d(logTag, "监控菜单键");
        } else {
            return false;
        }
        // Every key returns false, and the base class handler is never called for any key.
        return false;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Downloads a PNG or JPG over HTTP into the cache folder and returns the cached path. It
     * returns null for other extensions or when the connection fails. The network call runs on the
     * calling thread.
     */
    public String cacheRemoteImage(String url) {
        InputStream is;
        String extension = url.substring(url.lastIndexOf('/')).toLowerCase();

        if (extension.endsWith(".png") || extension.endsWith(".jpg")) {
            try {
                HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
                conn.setDoInput(true);
                conn.connect();
                is = conn.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            File tempImage = null;
            try {
                tempImage = new File(getCacheDir().getPath() + extension);
                if(tempImage.exists()) tempImage.delete();

                OutputStream os = new FileOutputStream(tempImage);
                try {
                    try {
                        byte[] buffer = new byte[4096];
                        int c;
                        // Same 4096-byte copy loop as cacheRawResource, reading from the HTTP
                        // response stream.
                        while ((c = is.read(buffer)) != -1) {
                            os.write(buffer, 0, c);
                        }
                        os.flush();
                    } finally {
                        os.close();
                    }
                } catch (Exception e) {
                    notifier.showMessageDialogWithCallback(14, 51, new ActionCallback<String>() {
                        @Override
                        public void onAction() {
                        }
                    });

                    e.printStackTrace();
                }
            } catch (Exception e) {
                notifier.showTextDialog(51, e.getMessage());
                e.printStackTrace();
            } finally {
                // The cached path is returned even when copying failed.
                try {
                    is.close();
                    return tempImage.getPath();
                } catch (Exception e) {
                    notifier.showTextDialog(51, e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return null;
    }








}
