/*
 * Robolectric tests drive the app's catalog web page against a local vendor server on port 18080
 * that serves a temporary folder. Each test starts the main activity through the AppRun helpers
 * and reaches a page with a start step. It then hands page-finished URLs to the web view's client,
 * which stands in for the page's own navigation. The tests check what follows: server requests,
 * logs, toasts, dialogs, started activities and the static state on MainActivity. That state
 * outlives a single page, so a test resets the options it changed before opening the next page.
 */
package com.prilevia.android.musicplayer;

import static com.prilevia.android.musicplayer.AppRun.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import host.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebCatalogTest {
    /**
     * V16 matches the 16 passed to mainAfterStart and begins every page URL; FILES begins every
     * link in the catalog and in remotePdf, and the server answers it from the served folder's
     * files directory.
     */
    static final String V16 = "http://127.0.0.1:18080/v16/";
    static final String FILES = "http://127.0.0.1:18080/files/";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    AppRun app;
    VendorServer server;
    File served;

    @Before
    public void setUp() throws Exception {
        // Every test gets a fresh stick folder, server folder and server; TemporaryFolder removes
        // both folders after the test.
        app = new AppRun(temp.newFolder("stick"));
        served = temp.newFolder("server");
        server = new VendorServer(served);
        // These four activity classes are registered by name in the host before any step runs; the
        // tests later read PlayHttp and Login2Activity starts from main's next started activity.
        for (Class<?> player : new Class<?>[]{PlayLocal.class, PlayHttp.class, PdfActivity.class, Login2Activity.class})
            app.host.held.add(player.getName());
    }

    @After
    public void stopServer() {
        // Stops the server created in setUp, since each test builds its own.
        server.stop();
    }

    // A catalog of one title "T1" with a PDF (Sno 1) and two videos (Sno 2, 3), the second with a subtitle.
    static String catalog() {
        // Arguments, in order: Sno, Name, file name, size, 480 file name, 480 size and the
        // children JSON. Sno 3 gives FILES + "b.mp4" at 3000 bytes and FILES + "480/b.mp4" at 300
        // bytes, which the second test reads back.
        String item = "{\"Sno\":\"%s\",\"Name\":\"%s\",\"FileURL\":\"" + FILES + "%s\",\"FileSize\":\"%d\","
                + "\"FileURL480\":\"" + FILES + "480/%s\",\"FileSize480\":\"%d\",\"Children\":[%s]}";
        String subtitle = "{\"FileURL\":\"" + FILES + "b.en.srt\",\"FileSize\":\"40\"}";
        // The second test shows where these land: ShopID in selectedPath, Account in pendingPath,
        // each name in APPList in its own blockedApps flag, and UUid in allowedNames. The same
        // UUid is the key the PDF test masks its file with.
        return "{\"ShopID\":\"S9\",\"Account\":\"reader\",\"APPList\":\"Skype;QQ\",\"USBId\":\"U1\",\"Contents\":[{\"Attr\":\"c\",\"Name\":\"Cat\","
                + "\"Children\":[{\"Attr\":\"t\",\"Name\":\"Title\",\"Id\":\"T1\",\"UUid\":\"A1B2C3D4E5F60\",\"CoverURL\":\"" + FILES + "cover.jpg\",\"CoverSize\":\"99\",\"Children\":["
                + String.format(item, "1", "Book", "a.pdf", 1000, "a.pdf", 1000, "") + ","
                + String.format(item, "2", "First", "a.mp4", 2000, "a.mp4", 200, "") + ","
                + String.format(item, "3", "Second", "b.mp4", 3000, "b.mp4", 300, subtitle) + "]}]}]}";
    }

    WebView web(Activity page) {
        return page.findViewById(R.id.myWebPanel);
    }

    Activity catalogPage(MainActivity main) {
        // Runs the SELECT_START step from main with a one-second duration and returns the page it
        // leaves open.
        return app.runStep(main, MainActivity.StartStep.SELECT_START, Duration.ofSeconds(1));
    }

    @Test
    public void pagesStartAtLoginAndEachFinishedPageGoesOn() {
        MainActivity main = mainAfterStart(16);
        Activity page = catalogPage(main);
        WebView view = web(page);
        WebViewClient engine = Shadows.shadowOf(view).getWebViewClient();
        // The first page loaded is the login page; its query carries the OS, the device UUID, the
        // device name and the SERIAL from AppRun.
        assertEquals(V16 + "home/index.php/gethtml/login?OS=Android&deviceUUID=5f3a9c1e2b7d4a60&deviceName=robolectric&id=" + SERIAL,
                Shadows.shadowOf(view).getLastLoadedUrl());

        // A finished menu page makes the app request getInfo.php with that page's token. No
        // getInfo answer is set in this test, and the app logs that the request failed.
        // settleUntil keeps running the page until that log line appears.
        engine.onPageFinished(view, V16 + "home/index.php/gethtml/menu?token=abc");
        app.settleUntil(page, () -> ShadowLog.getLogsForTag("WebActivity").stream().anyMatch(l -> l.msg.startsWith("GETINFO_HTML")));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/v16/home/getInfo.php?token=abc")));
        assertTrue(ShadowLog.getLogsForTag("WebActivity").stream().anyMatch(l -> l.msg.equals("GETINFO_HTML: Failed!")));
        assertEquals(V16 + "home/index.php/gethtml/menu?token=abc", MainActivity.lastUrl);

        // A player URL with a downloadId answers only with a toast; no player is started.
        engine.onPageFinished(view, V16 + "home/index.php/gethtml/player?downloadId=5");
        assertEquals("Download only support Windows and MAC!", ShadowToast.getTextOfLatestToast());

        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("Are you sure to quit?", dialog().getMessage().toString());
        // The negative button turns down the quit, so the same page and client are used
        // afterwards.
        press(AlertDialog.BUTTON_NEGATIVE);

        engine.onPageFinished(view, V16 + "home/index.php/gethtml/menu?token=abc&local=1");
        // Duration.ZERO runs only the work that is already pending before the started activity is
        // read.
        app.host.settle(page, Duration.ZERO);
        assertTrue(MainActivity.appOptions.playLocalMode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, Shadows.shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // appOptions is static and keeps this test's local mode, so it is cleared before the next
        // page is opened.
        MainActivity.appOptions.playLocalMode = false;
        MainActivity.appOptions.loginRequired = true;
        page = catalogPage(main);
        Shadows.shadowOf(web(page)).getWebViewClient().onPageFinished(web(page), V16 + "home/index.php/gethtml/login?x=1");
        app.host.settle(page, Duration.ZERO);
        assertEquals(Login2Activity.class.getName(), Shadows.shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        MainActivity.appOptions.loginRequired = false;
        MainActivity.appOptions.needsUsbRoot = true;
        page = catalogPage(main);
        page.sendBroadcast(new Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED));
        // Idling the main looper delivers the detach broadcast, which brings up the dialog
        // answered next.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
        assertEquals("YES", Shadows.shadowOf(page).getResultIntent().getStringExtra("EXIT"));
    }

    @Test
    public void catalogFillsTheStateAndAPlayIdBuildsThePlayOrder() {
        // Replaces the server's answer for getInfo.php with the three-item catalog, so the menu
        // page fills MainActivity.
        server.ownAnswers.put("getInfo.php", catalog());
        MainActivity main = mainAfterStart(16);
        Activity page = catalogPage(main);
        WebViewClient engine = Shadows.shadowOf(web(page)).getWebViewClient();
        engine.onPageFinished(web(page), V16 + "home/index.php/gethtml/menu?token=abc");
        app.settleUntil(page, () -> MainActivity.mediaFiles.size() == 3);

        assertEquals("S9", MainActivity.selectedPath);
        assertEquals("reader", MainActivity.pendingPath);
        assertTrue(MainActivity.blockedApps.skypeDetected && MainActivity.blockedApps.qqDetected);
        assertEquals(Arrays.asList("A1B2C3D4E5F60"), MainActivity.allowedNames);
        // Index 2 is the third child, Sno 3. Its id "T1-3" is the title Id, a dash and the Sno.
        MainActivity.MediaFileInfo second = MainActivity.mediaFiles.get(2);
        assertEquals("T1-3", second.id);
        assertEquals("Second", second.name);
        assertEquals("T1", second.titleId);
        assertEquals(FILES + "b.mp4", second.filePath);
        assertEquals(3000, second.fileSize);
        assertEquals(FILES + "480/b.mp4", second.fileUrl480);
        assertEquals(300, second.fileSize480);
        assertEquals(FILES + "cover.jpg", second.coverUrl);
        assertEquals(99, second.coverSize);
        assertEquals(FILES + "b.en.srt", second.subtitles.get(0).url);
        assertEquals(40, second.subtitles.get(0).size);

        engine.onPageFinished(web(page), V16 + "home/index.php/gethtml/player?token=abc&playId=T1-2");
        // playId T1-2 picks the video at index 1 and the video that follows it. The PDF at index 0
        // is not included.
        assertEquals(Arrays.asList(1, 2), MainActivity.playOrder);
        app.host.settle(page, Duration.ZERO);
        assertEquals(PlayHttp.class.getName(), Shadows.shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        page = catalogPage(main);
        Shadows.shadowOf(web(page)).getWebViewClient().onPageFinished(web(page), V16 + "home/index.php/gethtml/player?playId=T1-1&token=abc");
        // The playId is found whether it comes before or after the token. T1-1 names the PDF, and
        // the play order holds only that item.
        assertEquals(Arrays.asList(0), MainActivity.playOrder);
    }

    /**
     * Callers must create the served files folder first, because Files.write does not make
     * directories. The file is entered as the only media item, with its size equal to the stored
     * length, and the PLAYBACK_START step is expected to open PdfActivity2.
     */
    PdfActivity2 remotePdf(byte[] stored) throws Exception {
        Files.write(new File(served, "files/book.pdf").toPath(), stored);
        MainActivity main = mainAfterStart(16);
        MainActivity.settings.deviceIdType = MainActivity.DeviceIdType.UUID;
        MainActivity.MediaFileInfo info = new MainActivity.MediaFileInfo();
        info.filePath = FILES + "book.pdf";
        info.fileSize = stored.length;
        MainActivity.mediaFiles.add(info);
        MainActivity.playOrder.add(0);
        return (PdfActivity2) app.runStep(main, MainActivity.StartStep.PLAYBACK_START, Duration.ofSeconds(2));
    }

    @Test
    public void remotePdfIsCheckedDownloadedInRangesAndShown() throws Exception {
        new File(served, "files").mkdirs();
        byte[] plain = new byte[600 * 1024];
        // (byte) (i * 13) keeps only the low eight bits, for example 20 × 13 = 260 gives 4. The
        // 614400 bytes are therefore not all zero, and a wrong offset in the download shows up in
        // the comparison.
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 13);
        PdfActivity2 pdf = remotePdf(LocalPlayTest.maskPdf(plain, "A1B2C3D4E5F60"));
        app.settleUntil(pdf, () -> pdf.progress == 100);
        app.host.settle(pdf, Duration.ofSeconds(1));

        com.github.barteksc.pdfviewer.PDFView view = pdf.findViewById(R.id.pdfView);
        assertEquals(pdf.localUri, view.documentUri);
        byte[] shown = Files.readAllBytes(new File(pdf.localUri.getPath()).toPath());
        // Only the first plain.length bytes are compared, so the shown file may be longer than the
        // plain bytes.
        assertArrayEquals(plain, Arrays.copyOf(shown, plain.length));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/files/book.pdf")));
        assertEquals(SERIAL, ((android.widget.TextView) pdf.findViewById(R.id.watermark)).getText().toString());
    }

    @Test
    public void remoteFileWithoutTheBlockIsAPdfError() throws Exception {
        new File(served, "files").mkdirs();
        // 5000 zero bytes lack the block that maskPdf adds, so the download is rejected with an
        // error dialog.
        remotePdf(new byte[5000]);

        assertEquals("PDF file error!", dialog().getMessage().toString());
    }
}
