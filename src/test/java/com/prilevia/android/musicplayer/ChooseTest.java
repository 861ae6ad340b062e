/*
 * Drives MainActivity's choosing and playing steps against a temporary folder served as the stick:
 * the file browser, the HTML menu in a WebView, the system document picker, the dispatch to a
 * player, and what happens when a player returns. Each test sets up the state the start would
 * leave with mainFor, runs a start step through AppRun.runStep, answers pickers through
 * Robolectric's result queue, and reads which activity main started next. startedClass and pick
 * each remove the next started activity from that queue, so their calls must follow the order in
 * which main opens screens.
 */
package com.prilevia.android.musicplayer;

import static com.prilevia.android.musicplayer.AppRun.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChooseTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    AppRun app;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new stick folder and MainActivity state reset by AppRun's constructor.
        app = new AppRun(temp.newFolder("stick"));
        for (Class<?> player : new Class<?>[]{PlayLocal.class, PlayHttp.class, PdfActivity.class, PdfActivity2.class})
            app.host.held.add(player.getName());
    }

    // The main screen after the start of a stick of this version, with its root known.
    MainActivity mainFor(int usbVersion) {
        // mainAfterStart sets a verified user and the stick version but not usbRootUri, so it is
        // set here to the stick's tree.
        MainActivity main = mainAfterStart(usbVersion);
        MainActivity.usbRootUri = app.tree;
        return main;
    }

    static String startedClass(Activity activity) {
        // Removes the next started activity from the shadow's queue, so each call reads a later
        // one. It throws NullPointerException when nothing was started.
        return Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName();
    }

    Uri document(String path) {
        // Builds a tree-based document URI whose id is "stick:" plus the path, e.g. "stick:a.pdf",
        // in the form pick hands to the app.
        return DocumentsContract.buildDocumentUriUsingTree(app.tree, "stick:" + path);
    }

    static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static WebResourceRequest request(String url) {
        // Only getUrl carries information; the other methods describe a plain GET subresource
        // request with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void fileBrowserListsMediaFoldersAndReturnsThePlaylistIndex() throws Exception {
        // The numbered folder "(1)Song" is expected to be listed as "Song", with its cover.png
        // going to its mp3. More holds a file only one folder further down.
        write(app.stick, "Media/Contents/(1)Song/(1)Song.mp3", "mp3");
        image(app.stick, "Media/Contents/(1)Song/cover.png");
        write(app.stick, "Media/Contents/More/Inner/x.mp3", "mp3");
        write(app.stick, "Media/Contents/Movie/Movie.mp4", "mp4");
        write(app.stick, "Player.config", "<add key=\"fontColor\" value=\"FF0000\" />\n");
        MainActivity main = mainFor(6);
        // These documents and the config URI are set by hand in place of the earlier start steps.
        MainActivity.initialDoc = app.doc("Media/Contents");
        MainActivity.configDoc = app.doc("Player.config");
        MainActivity.configUri = MainActivity.configDoc.getUri();

        Activity browser = app.runStep(main, MainActivity.StartStep.SELECT_START);
        ListView list = browser.findViewById(R.id.filelist);
        TextView song = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("Song", song.getText().toString());
        // The config's FF0000 comes back as the opaque colour 0xFFFF0000 on each row.
        assertEquals(0xFFFF0000, song.getCurrentTextColor());
        assertEquals("More", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        assertEquals("Movie", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
        // Only Song's mp3 and Movie's mp4 make the playlist; x.mp3, two folders down, does not.
        assertEquals(2, MainActivity.playlist.size());
        assertEquals("cover.png", MainActivity.playlist.get(0).cover.getName());

        // Opening More shows an up row first and then "x"; clicking row 0 goes back up.
        list.performItemClick(null, 1, 1);
        assertEquals("Back to up directory", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("x", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        list.performItemClick(null, 0, 0);

        // Back asks whether to quit; the negative button dismisses the dialog and leaves the
        // browser open for the next click.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Are you sure to quit?", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);

        // Movie is row 2 but playlist entry 1. The browser hands that index back, and after the
        // settle main has started PlayLocal.
        list.performItemClick(null, 2, 2);
        app.host.settle(browser, java.time.Duration.ofSeconds(5));
        assertEquals(1, MainActivity.currentIndex);
        assertEquals("Movie.mp4", MainActivity.playlist.get(MainActivity.playOrder.get(MainActivity.currentIndex)).file.getName());
        assertEquals(PlayLocal.class.getName(), startedClass(main));
    }

    @Test
    public void htmlMenuServesTheStickAndBuildsTheAlbumPlaylist() throws Exception {
        // The %20 stands for the space in the "Quiet Streets" folder the album link points into.
        String index = "<html><link href=\"menu.css\"><a href=\"../Contents/Quiet%20Streets/song.mp3.html\">";
        write(app.stick, "Media/HTML/index.html", index);
        write(app.stick, "Media/HTML/menu.css", "body{}");
        write(app.stick, "Media/Contents/Album1/b.mp4", "mp4");
        image(app.stick, "Media/Contents/Album1/cover.jpg");
        // The three subtitle names cover a plain language, a number before the language, and a
        // label after it.
        write(app.stick, "Media/Contents/Album1/b.en.srt", "1");
        write(app.stick, "Media/Contents/Album1/b.1.zh.srt", "1");
        write(app.stick, "Media/Contents/Album1/b.fr.French.srt", "1");
        write(app.stick, "Media/Contents/Quiet Streets/song.mp3", "mp3");
        write(app.stick, "Media/Contents/Quiet Streets/song.mp3.html", "<html></html>");
        write(app.stick, "Media/Contents/Docs/book.pdf", "pdf");
        image(app.stick, "Media/Contents/Docs/cover.png");
        MainActivity main = mainFor(6);
        // With htmlEnabled, SELECT_START opens the HTML menu where the first test got the file
        // browser.
        MainActivity.settings.htmlEnabled = true;

        Activity menu = app.runStep(main, MainActivity.StartStep.SELECT_START);
        WebView web = menu.findViewById(R.id.myWebPanel);
        URI page = URI.create(Shadows.shadowOf(web).getLastLoadedUrl());
        WebViewClient engine = Shadows.shadowOf(web).getWebViewClient();
        // Requests are answered from the stick through the WebViewClient, so the menu page comes
        // back with its bytes and MIME type, and main records it in lastUrl.
        WebResourceResponse served = engine.shouldInterceptRequest(web, request(page.toString()));
        assertEquals("text/html", served.getMimeType());
        assertEquals(index, read(served.getData()));
        assertEquals(page.toString(), MainActivity.lastUrl);

        WebResourceResponse css = engine.shouldInterceptRequest(web, request(page.resolve("menu.css").toString()));
        assertEquals("text/css", css.getMimeType());
        assertEquals("body{}", read(css.getData()));
        // A missing file still gets a response object, but one with no data.
        assertNull(engine.shouldInterceptRequest(web, request(page.resolve("none.png").toString())).getData());
        String album = page.resolve("../Contents/Quiet%20Streets/song.mp3.html").toString();
        // The album page's own content is not served; the response is a holding page that says
        // "Loading...".
        assertTrue(read(engine.shouldInterceptRequest(web, request(album)).getData()).contains("Loading..."));

        // Finishing the album page builds the playlist from the media of the Contents folders,
        // b.mp4 and song.mp3 but not book.pdf, and points the current entry at song.mp3.
        engine.onPageFinished(web, album);
        assertEquals(2, MainActivity.playlist.size());
        MainActivity.PlaylistItem first = MainActivity.playlist.get(0);
        assertEquals("b.mp4", first.file.getName());
        assertEquals("cover.jpg", first.cover.getName());
        // Subtitles are expected as zh from the numbered name, then en, then the label French from
        // b.fr.French.srt.
        assertEquals("zh", first.subtitles.get(0).language);
        assertEquals("en", first.subtitles.get(1).language);
        assertEquals("French", first.subtitles.get(2).language);
        assertEquals("song.mp3", MainActivity.playlist.get(MainActivity.playOrder.get(MainActivity.currentIndex)).file.getName());
        app.host.settle(menu, java.time.Duration.ofSeconds(5));
        assertEquals(PlayLocal.class.getName(), startedClass(main));

        // A second SELECT_START loads the page kept in lastUrl again.
        menu = app.runStep(main, MainActivity.StartStep.SELECT_START);
        web = menu.findViewById(R.id.myWebPanel);
        assertEquals(page.toString(), Shadows.shadowOf(web).getLastLoadedUrl());
        // Finishing an ordinary page leaves the menu open, while a .pdf.html page replaces the
        // playlist with that one PDF and its cover.
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, page.resolve("about.htm").toString());
        assertTrue(!menu.isFinishing());
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, page.resolve("../Contents/Docs/book.pdf.html").toString());
        assertEquals(1, MainActivity.playlist.size());
        assertEquals("book.pdf", MainActivity.playlist.get(0).file.getName());
        assertEquals("cover.png", MainActivity.playlist.get(0).cover.getName());
    }

    void pick(MainActivity main, String... paths) {
        // Takes the next started activity, which must be a document picker, and answers it with
        // every path as an item of one ClipData, as a multi-select picker does.
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        ClipData clip = ClipData.newRawUri("files", document(paths[0]));
        for (int i = 1; i < paths.length; i++) clip.addItem(new ClipData.Item(document(paths[i])));
        Intent answer = new Intent();
        answer.setClipData(clip);
        Shadows.shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void filePickerBuildsThePlaylistOrSaysWhyNot() throws Exception {
        // Each file's content is just its name; the names alone sort the files into media,
        // subtitles and PDFs.
        for (String name : new String[]{"song.mp4", "song.en.srt", "song.2.fr.srt", "song.en.English.srt", "other.mp3",
                "my.song.mp4", "my.song.de.srt", "a.pdf", "b.pdf", "notes.txt"})
            write(app.stick, name, name);
        MainActivity main = mainFor(7);
        // At version 7, SELECT_START opens the system document picker.
        app.runStep(main, MainActivity.StartStep.SELECT_START);

        pick(main, "song.mp4", "song.en.srt", "song.2.fr.srt", "song.en.English.srt", "other.mp3", "my.song.mp4", "my.song.de.srt");
        // There are three playable files. Each .srt goes to the media with the same base name, so
        // my.song.de.srt goes to my.song.mp4 rather than song.mp4, and other.mp3 gets none.
        assertEquals(3, MainActivity.playlist.size());
        assertEquals(Arrays.asList("en", "fr", "English"), languages(MainActivity.playlist.get(0)));
        assertEquals(0, MainActivity.playlist.get(1).subtitles.size());
        assertEquals(Arrays.asList("de"), languages(MainActivity.playlist.get(2)));
        assertEquals(PlayLocal.class.getName(), startedClass(main));

        app.runStep(main, MainActivity.StartStep.SELECT_START);
        // Each bad choice shows a dialog. Since the next pick takes the next started activity,
        // pressing OK must also bring the picker back.
        pick(main, "notes.txt", "song.en.srt");
        assertEquals("Can not find file(s) for play!", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        pick(main, "a.pdf", "b.pdf");
        assertEquals("Sorry! You can only view one PDF file at a time.", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        pick(main, "a.pdf", "song.mp4");
        assertEquals("You cannot select both video and PDF files.", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult picker = Shadows.shadowOf(main).getNextStartedActivityForResult();
        // Cancelling the picker asks whether to quit instead.
        Shadows.shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Are you sure to quit?", dialog().getMessage().toString());

        // At version 16 with playLocalMode, a cancelled result for request 51 starts WebActivity.
        // After a PDF, an OK result for request 50 opens the picker again.
        MainActivity.settings.usbVersion = 16;
        MainActivity.appOptions.playLocalMode = true;
        main.onActivityResult(51, Activity.RESULT_CANCELED, null);
        assertEquals(WebActivity.class.getName(), startedClass(main));
        MainActivity.appOptions.playLocalMode = true;
        app.runStep(main, MainActivity.StartStep.SELECT_START);
        pick(main, "a.pdf");
        assertEquals(PdfActivity.class.getName(), startedClass(main));
        main.onActivityResult(50, Activity.RESULT_OK, new Intent());
        pick(main, "song.mp4");
        assertEquals(PlayLocal.class.getName(), startedClass(main));
    }

    static List<String> languages(MainActivity.PlaylistItem item) {
        List<String> languages = new ArrayList<>();
        for (MainActivity.SubtitleInfo subtitle : item.subtitles) languages.add(subtitle.language);
        return languages;
    }

    /**
     * Builds a playlist straight from stick files, with playOrder in identity order and the first
     * entry current, so playback can be tested without a choosing step.
     */
    void playlistOf(String... names) throws Exception {
        MainActivity.playlist.clear();
        MainActivity.playOrder.clear();
        for (int i = 0; i < names.length; i++) {
            write(app.stick, names[i], names[i]);
            MainActivity.PlaylistItem item = new MainActivity.PlaylistItem();
            item.file = app.doc(names[i]);
            MainActivity.playlist.add(item);
            MainActivity.playOrder.add(i);
        }
        MainActivity.currentIndex = 0;
    }

    @Test
    public void playbackGoesToThePlayerOfTheFileOrSaysWhyNot() throws Exception {
        // An installed recorder blocks playback. The title asks the user to stop it, and the
        // message lists it numbered and ending in CRLF. Removing the package lets the later runs
        // through.
        installRecorder();
        MainActivity main = mainFor(4);
        playlistOf("song.mp3");
        app.runStep(main, MainActivity.StartStep.PLAYBACK_START);
        assertEquals("Recorder Detected, Please 'close' and \nenter the application settings 'force stop' it!", dialog().getTitle().toString());
        assertEquals("(1) Screen Recorder\r\n", dialog().getMessage().toString());
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.rec.screen");

        // In network mode an MP3 needs an allowed prefix: "AB" does not admit song.mp3, while
        // adding "all" lets it through.
        MainActivity.settings.networkMode = true;
        MainActivity.allowedPrefixes.add("AB");
        app.runStep(main, MainActivity.StartStep.PLAYBACK_START);
        assertEquals("Not allowed MP3 file!", dialog().getMessage().toString());
        MainActivity.allowedPrefixes.add("all");

        app.runStep(main, MainActivity.StartStep.PLAYBACK_START);
        assertEquals(PlayLocal.class.getName(), startedClass(main));
        playlistOf("book.pdf");
        app.runStep(main, MainActivity.StartStep.PLAYBACK_START);
        assertEquals(PdfActivity.class.getName(), startedClass(main));
        // A .txt has no player, so a format message is shown.
        playlistOf("notes.txt");
        app.runStep(main, MainActivity.StartStep.PLAYBACK_START);
        assertEquals("File format doesn't support", dialog().getMessage().toString());

        // At version 16 the player follows the URLs in mediaFiles, and the mp4 goes to PlayHttp.
        MainActivity.settings.usbVersion = 16;
        for (String url : new String[]{"http://127.0.0.1:18080/a.mp4", "http://127.0.0.1:18080/b.pdf"}) {
            MainActivity.MediaFileInfo info = new MainActivity.MediaFileInfo();
            info.filePath = url;
            MainActivity.mediaFiles.add(info);
        }
        app.runStep(main, MainActivity.StartStep.PLAYBACK_START);
        assertEquals(PlayHttp.class.getName(), startedClass(main));
        MainActivity.currentIndex = 1;
        // playlistOf left a single playOrder entry, so one more is added for currentIndex 1, which
        // reaches the PDF URL and PdfActivity2.
        MainActivity.playOrder.add(1);
        app.runStep(main, MainActivity.StartStep.PLAYBACK_START);
        assertEquals(PdfActivity2.class.getName(), startedClass(main));
    }

    /**
     * Builds the result a player returns, with its closing state in PLAYSTATE.
     */
    static Intent state(String playState) {
        return new Intent().putExtra("PLAYSTATE", playState);
    }

    @Test
    public void afterPlaybackTheNextStepFollowsTheRepeatMode() throws Exception {
        MainActivity main = mainFor(7);
        // In the default DIR mode, NEXT from the last of three files wraps to 0 and PREVIOUS from
        // 0 wraps back to 2, and each starts PlayLocal again.
        playlistOf("a.mp3", "b.mp3", "c.mp3");
        MainActivity.currentIndex = 2;
        main.onActivityResult(47, Activity.RESULT_OK, state("NEXT"));
        assertEquals(0, MainActivity.currentIndex);
        assertEquals(PlayLocal.class.getName(), startedClass(main));
        main.onActivityResult(47, Activity.RESULT_OK, state("PREVIOUS"));
        assertEquals(2, MainActivity.currentIndex);
        // Takes the PREVIOUS run's started activity off the queue so that the next startedClass
        // reads the one from the ONE run.
        startedClass(main);

        MainActivity.repeatMode = MainActivity.RepeatMode.ONE;
        // ONE replays index 2 on NEXT instead of moving on.
        main.onActivityResult(47, Activity.RESULT_OK, state("NEXT"));
        assertEquals(2, MainActivity.currentIndex);
        assertEquals(PlayLocal.class.getName(), startedClass(main));

        MainActivity.settings.usbVersion = 16;
        MainActivity.appOptions.playLocalMode = true;
        MainActivity.repeatMode = MainActivity.RepeatMode.DIR;
        // At version 16 with playLocalMode, NEXT from the last file in DIR mode opens the picker
        // instead of wrapping.
        main.onActivityResult(47, Activity.RESULT_OK, state("NEXT"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, Shadows.shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        MainActivity.settings.usbVersion = 7;
        // In OFF mode, PREVIOUS and HOME both lead back to the picker.
        MainActivity.repeatMode = MainActivity.RepeatMode.OFF;
        main.onActivityResult(47, Activity.RESULT_OK, state("PREVIOUS"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, Shadows.shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        main.onActivityResult(47, Activity.RESULT_OK, state("HOME"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, Shadows.shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // A cancelled result carrying NOTENCRYPTED reports that the selected file was not
        // encrypted.
        main.onActivityResult(47, Activity.RESULT_CANCELED, state("NOTENCRYPTED"));
        assertEquals("Selected file is not encrypted!", dialog().getMessage().toString());
    }
}
