package com.prilevia.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import app.core.CredentialCipher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import host.Host;
import host.StickStorage;
import host.UsbStick;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStick.class)
public class StartSequenceTest {
    // Copied as they stand from MainActivity.parseConfig's keys[]: 0 standard, 1 advanced, 4 network.
    static final String TYPE_STANDARD = "    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB2mFYp3+KCGzRiheDA+THVjBkevgWQZOBlwhgCVxMQ73Q==\" />";
    static final String TYPE_ADVANCED = "    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB0ijIwxK68iyaeHOGLT5hyBkZahITX4Vt2fewKS9AVlHg==\" />";
    static final String TYPE_NETWORK = "    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GnlURBMu0vAGMW4VNjBcFWJTZN8aB78Wk4m9y3NYXt2VxcyX4DoGIBiT7/6QI3dl9w==\" />";
    static final String SERIAL = "0123456789";

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    File stick;
    Uri tree;
    final Host host = new Host();
    final Locale savedLocale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        Locale.setDefault(Locale.US);
        resetApp();
        stick = temp.newFolder("stick");
        tree = StickStorage.insert(stick);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    // A new process: MainActivity's state as it starts.
    static void resetApp() {
        MainActivity.firstLaunch = true;
        MainActivity.appOptions = new MainActivity.AppOptions();
        MainActivity.settings = new MainActivity.SettingsState();
        MainActivity.blockedApps = new MainActivity.BlockedAppFlags();
        MainActivity.repeatMode = MainActivity.RepeatMode.DIR;
        MainActivity.userInfo = null;
        MainActivity.usbRootUri = null;
        MainActivity.keyBytes = null;
        MainActivity.ivBytes = null;
        MainActivity.playingUri = null;
        MainActivity.configDoc = MainActivity.optionIniDoc = MainActivity.md5Doc = MainActivity.sourceDoc = null;
        MainActivity.rootDoc = MainActivity.cacheDoc = MainActivity.subtitleDoc = MainActivity.initialDoc = null;
        MainActivity.orgDoc = null;
        MainActivity.allowedNames.clear();
        MainActivity.allowedPrefixes.clear();
        MainActivity.playlist.clear();
        MainActivity.playOrder.clear();
        MainActivity.mediaFiles.clear();
        MainActivity.currentIndex = 0;
        ReflectionHelpers.setStaticField(USB.class, "attempts", 0);
    }

    static File write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static void plugIn() {
        UsbStick.plugIn(RuntimeEnvironment.getApplication(), 0x0781, 0x5581, "USB", "Flash Disk", SERIAL);
    }

    static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static ShadowAlertDialog dialog() {
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static ShadowActivity.IntentForResult waiting(Activity activity) {
        return Shadows.shadowOf(activity).peekNextStartedActivityForResult();
    }

    // Accepts the privacy notice and runs the start until it waits for the user.
    Activity startPastPrivacy() {
        MainActivity main = launch();
        press(AlertDialog.BUTTON_POSITIVE);
        return host.settle(main, Duration.ofMinutes(1));
    }

    // Answers the folder picker with the stick's root and runs on.
    Activity pickStick(Activity main) {
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Shadows.shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        return host.settle(main, Duration.ofMinutes(1));
    }

    // A version 6 stick: media folder with Contents and HTML, a .config at the root, no OPTION.INI.
    void version6Stick(String... configLines) throws Exception {
        new File(stick, "Media/Contents").mkdirs();
        write(stick, "Media/HTML/index.html", "<html></html>");
        write(stick, "Player.config", "<configuration>\n" + String.join("\n", configLines) + "\n</configuration>\n");
    }

    // A version 4 stick: OPTION.INI beside the .config, and the media folder's HTML.
    void version4Stick(String optionLine, String typeLine) throws Exception {
        write(stick, "Media/HTML/index.html", "<html></html>");
        new File(stick, "Media/Contents").mkdirs();
        write(stick, "Player.config", "<configuration>\n" + typeLine + "\n</configuration>\n");
        write(stick, "OPTION.INI", optionLine + "\n");
    }

    // The state the licence check leaves: the test's own key, and OPTION.INI naming this stick.
    String ownKeyFor(String vendor, String model, String serial) throws Exception {
        MainActivity.keyBytes = "0123456789abcdef".getBytes();
        MainActivity.ivBytes = "fedcba9876543210".getBytes();
        return CredentialCipher.encrypt(vendor + "," + model + "," + serial, MainActivity.keyBytes, MainActivity.ivBytes);
    }

    @Test
    public void privacyOkGoesOnToUsbDetectionAndIsRememberedForTheNextStart() {
        MainActivity main = launch();
        assertEquals("Privacy Policy", dialog().getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(USB.class.getName(), waiting(main).intent.getComponent().getClassName());

        MainActivity.firstLaunch = true;
        ShadowAlertDialog.reset();
        MainActivity next = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(USB.class.getName(), waiting(next).intent.getComponent().getClassName());
    }

    @Test
    public void usbStickFoundGivesItsIdsThenTheFolderPickerIsAsked() {
        plugIn();
        Activity top = startPastPrivacy();

        assertTrue(top instanceof MainActivity);
        assertTrue(MainActivity.userInfo.verified);
        assertEquals("0781", MainActivity.userInfo.vendor);
        assertEquals("5581", MainActivity.userInfo.model);
        assertEquals(SERIAL, MainActivity.userInfo.userId);
        assertEquals("ExampleVendor", MainActivity.userInfo.token);
        assertEquals(1, MainActivity.userInfo.loginCount);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, waiting(top).intent.getAction());
    }

    @Test
    public void noUsbStickShowsSearchingWithThePlugInHint() {
        Activity top = startPastPrivacy();

        assertTrue(top instanceof MainActivity);
        assertFalse(MainActivity.userInfo.verified);
        assertEquals("Searching USB...", dialog().getTitle().toString());
        assertTrue(dialog().getMessage().toString().startsWith("Please check USB is plugged in?"));
    }

    @Test
    public void pickedVersion6StickGoesToLoginAndIsUsedOnTheNextStart() throws Exception {
        version6Stick(TYPE_STANDARD);
        plugIn();
        Activity top = pickStick(startPastPrivacy());

        assertTrue(top instanceof LoginActivity);
        assertEquals(6, MainActivity.settings.usbVersion);
        assertEquals(tree, MainActivity.usbRootUri);
        assertNotNull(MainActivity.startDirUri);
        assertTrue(MainActivity.settings.encrypted);

        MainActivity.firstLaunch = true;
        ReflectionHelpers.setStaticField(USB.class, "attempts", 0);
        MainActivity next = launch();
        MainActivity.usbRootUri = null;
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new Host().settle(next, Duration.ofMinutes(1)) instanceof LoginActivity);
        assertEquals(tree, MainActivity.usbRootUri);
    }

    @Test
    public void pickedFolderWithoutConfigIsGivenUpAndThePickerAskedAgain() {
        plugIn();
        Activity top = pickStick(startPastPrivacy());

        assertTrue(top instanceof MainActivity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, waiting(top).intent.getAction());
    }

    @Test
    public void configLinesSetTheModesAndBlockedApps() throws Exception {
        version6Stick(TYPE_NETWORK, "    <add key=\"continuousMode\" value=\"2\" />",
                "    <add key=\"Skype\" value=\"True\" />", "    <add key=\"Zoom\" value=\"False\" />");
        plugIn();
        pickStick(startPastPrivacy());

        assertTrue(MainActivity.settings.networkMode);
        assertTrue(MainActivity.settings.allowLocal);
        assertTrue(MainActivity.settings.allowRemote);
        assertEquals(MainActivity.AuthMode.NETWORK, MainActivity.settings.authMode);
        assertEquals(MainActivity.RepeatMode.ONE, MainActivity.repeatMode);
        assertTrue(MainActivity.blockedApps.skypeDetected);
        assertFalse(MainActivity.blockedApps.zoomDetected);
    }

    @Test
    public void version4StickIsRefusedWithoutTheKey() throws Exception {
        version4Stick("bm90IGEgbGljZW5jZQ==", TYPE_STANDARD);
        plugIn();
        pickStick(startPastPrivacy());

        assertEquals(4, MainActivity.settings.usbVersion);
        assertEquals("USB disk error", dialog().getTitle().toString());
        assertEquals("USB is not authenticated!", dialog().getMessage().toString());
    }

    @Test
    public void unknownConfigTypeBehindTheCheckShowsTheConfigError() throws Exception {
        version4Stick(ownKeyFor("0781", "5581", SERIAL), "    <add key=\"Type\" value=\"other\" />");
        plugIn();
        pickStick(startPastPrivacy());

        assertEquals("config file error", dialog().getTitle().toString());
        assertEquals("Please contact customer service!", dialog().getMessage().toString());
    }

    @Test
    public void initialVideoPlaysBehindTheCheckThenGoesToLogin() throws Exception {
        version4Stick(ownKeyFor("0781", "5581", SERIAL), TYPE_ADVANCED);
        write(stick, "Media/initial.mp4", "video");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        plugIn();
        Activity top = pickStick(startPastPrivacy());

        assertTrue(top instanceof LoginActivity);
        assertEquals(MainActivity.PlayState.STOP, MainActivity.playState);
    }

    @Test
    public void compareModeAsksForTheOriginalThenDetectsTheUsbStick() throws Exception {
        write(stick, "original.mp4", "original");
        Uri original = android.provider.DocumentsContract.buildDocumentUri(StickStorage.AUTHORITY, "stick:original.mp4");
        MainActivity.appOptions.compareFileMode = true;
        MainActivity main = launch();

        ShadowActivity.IntentForResult picker = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Shadows.shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(original));

        assertEquals("original.mp4", MainActivity.orgDoc.getName());
        assertEquals(USB.class.getName(), waiting(main).intent.getComponent().getClassName());
    }
}
