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
import android.provider.Settings;

import androidx.documentfile.provider.DocumentFile;

import app.core.CredentialCipher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import host.Host;
import host.StickStorage;
import host.UsbStick;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

// Test helper: runs the app as the device would, with the host's stand-ins, and builds sticks.
class AppRun {
    // Copied as they stand from MainActivity.parseConfig's keys[]: 0 standard, 1 advanced, 4 network.
    static final String TYPE_STANDARD = "    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB2mFYp3+KCGzRiheDA+THVjBkevgWQZOBlwhgCVxMQ73Q==\" />";
    static final String TYPE_ADVANCED = "    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GsRb+Em85/NaNxaa2GYWoB0ijIwxK68iyaeHOGLT5hyBkZahITX4Vt2fewKS9AVlHg==\" />";
    static final String TYPE_NETWORK = "    <add key=\"Type\" value=\"84fkcQrRAA8vHJiER9k6GnlURBMu0vAGMW4VNjBcFWJTZN8aB78Wk4m9y3NYXt2VxcyX4DoGIBiT7/6QI3dl9w==\" />";
    /**
     * The plugged stick reports this serial and mainAfterStart uses it as the user id, so both
     * match.
     */
    static final String SERIAL = "0123456789";

    final File stick;
    final Uri tree;
    final Host host = new Host();

    // A run of the app in a new process, in English, with the folder as the stick's storage.
    AppRun(File stick) {
        // English first, since the tests compare dialog text in English.
        Locale.setDefault(Locale.US);
        // MainActivity keeps its state in static fields, which outlive one test, so they are reset
        // before each run.
        resetApp();
        deviceId();
        this.stick = stick;
        // Later documents and picker answers are given under this tree uri.
        tree = StickStorage.insert(stick);
    }

    // A new process: MainActivity's state as it starts.
    static void resetApp() {
        MainActivity.firstLaunch = true;
        MainActivity.appOptions = new MainActivity.AppOptions();
        MainActivity.settings = new MainActivity.SettingsState();
        MainActivity.blockedApps = new MainActivity.BlockedAppFlags();
        MainActivity.repeatMode = MainActivity.RepeatMode.DIR;
        MainActivity.playState = MainActivity.PlayState.STOP;
        MainActivity.soundState = MainActivity.OnOffState.ON;
        MainActivity.headerInfo = null;
        MainActivity.userInfo = null;
        MainActivity.usbRootUri = null;
        MainActivity.keyBytes = null;
        MainActivity.ivBytes = null;
        MainActivity.configUri = null;
        MainActivity.configDoc = MainActivity.optionIniDoc = MainActivity.md5Doc = MainActivity.htmlDoc = null;
        MainActivity.passwordDoc = MainActivity.watermarkDoc = MainActivity.backgroundDoc = MainActivity.initialDoc = null;
        MainActivity.orgDoc = null;
        MainActivity.allowedNames.clear();
        MainActivity.allowedPrefixes.clear();
        MainActivity.playlist.clear();
        MainActivity.playOrder.clear();
        MainActivity.mediaFiles.clear();
        MainActivity.currentIndex = 0;
        MainActivity.lastUrl = null;
        MainActivity.webUrl = null;
        MainActivity.startDirUri = null;
        // These classes keep private static state; reflection resets it like the fields above.
        ReflectionHelpers.setStaticField(FileBrowser.class, "currentDoc", null);
        ReflectionHelpers.setStaticField(USB.class, "attempts", 0);
    }

    // The id that every device has.
    static void deviceId() {
        // A fixed ANDROID_ID, so anything the app derives from it is the same in every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e2b7d4a60");
    }

    static File write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        // Creates missing folders; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static void plugIn() {
        // The stick's serial is SERIAL; the other values are passed through as given.
        UsbStick.plugIn(RuntimeEnvironment.getApplication(), 0x0781, 0x5581, "USB", "Flash Disk", SERIAL);
    }

    static MainActivity launch() {
        // The home-screen launch intent, as the device sends it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static ShadowAlertDialog dialog() {
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Runs the work the click posted to the main thread before the test goes on.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static ShadowActivity.IntentForResult waiting(Activity activity) {
        // Peeks without removing, unlike getNextStartedActivityForResult in pickStick.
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
        // Takes the request off the queue, so a later check sees only newer starts.
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Shadows.shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        return host.settle(main, Duration.ofMinutes(1));
    }

    // A version 6 stick: media folder with Contents and HTML, a .config at the root, no OPTION.INI.
    void version6Stick(String... configLines) throws Exception {
        new File(stick, "Media/Contents").mkdirs();
        write(stick, "Media/HTML/index.html", "<html></html>");
        // The config lines are wrapped in one configuration element, one line each.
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
        // 16 bytes each: an AES-128 key and one cipher block of IV.
        MainActivity.keyBytes = "0123456789abcdef".getBytes();
        MainActivity.ivBytes = "fedcba9876543210".getBytes();
        // Returns the Base64 text of "vendor,model,serial", joined by commas in that order.
        return CredentialCipher.encrypt(vendor + "," + model + "," + serial, MainActivity.keyBytes, MainActivity.ivBytes);
    }


    // A main screen in the state that the start leaves, with no step started yet.
    static MainActivity mainAfterStart(int usbVersion) {
        // Set before launch so the activity starts as a later launch, not the first.
        MainActivity.firstLaunch = false;
        MainActivity main = launch();
        MainActivity.userInfo = new MainActivity.UserInfo();
        MainActivity.userInfo.verified = true;
        MainActivity.userInfo.userId = SERIAL;
        MainActivity.settings.usbVersion = usbVersion;
        return main;
    }

    // Runs one of MainActivity's start steps, as its own code does, and on until the app waits.
    Activity runStep(MainActivity main, MainActivity.StartStep step) {
        return runStep(main, step, Duration.ofMinutes(1));
    }

    Activity runStep(MainActivity main, MainActivity.StartStep step, Duration maxWait) {
        // runTask is private, so it is called by reflection with the step's enum type.
        ReflectionHelpers.callInstanceMethod(main, "runTask", ReflectionHelpers.ClassParameter.from(MainActivity.StartStep.class, step));
        return host.settle(main, maxWait);
    }

    // Waits for an answer that comes back from another thread, as the screen does.
    Activity settleUntil(Activity top, java.util.function.BooleanSupplier done) {
        // At most 100 rounds of up to 5 s each plus 50 ms; it returns without failing if done
        // never holds, so callers assert the result.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            top = host.settle(top, Duration.ofSeconds(5));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
        return top;
    }

    // The stick's document at a path below its root, as the app's own scan finds it.
    DocumentFile doc(String path) {
        DocumentFile file = DocumentFile.fromTreeUri(RuntimeEnvironment.getApplication(), tree);
        // findFile gives null for a missing name, so a wrong path fails on the next name or
        // returns null.
        for (String name : path.split("/")) file = file.findFile(name);
        return file;
    }

    // A small real image, as a cover on the stick.
    static void image(File dir, String path) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        // A real 8x8 PNG, so code that decodes covers gets a valid image.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // A screen recorder that the user installs, one of the detector's list.
    static void installRecorder() {
        android.content.pm.PackageInfo recorder = new android.content.pm.PackageInfo();
        recorder.packageName = "com.rec.screen";
        recorder.applicationInfo = new android.content.pm.ApplicationInfo();
        recorder.applicationInfo.packageName = recorder.packageName;
        // This label is what the recorder dialog lists.
        recorder.applicationInfo.nonLocalizedLabel = "Screen Recorder";
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(recorder);
    }
}
