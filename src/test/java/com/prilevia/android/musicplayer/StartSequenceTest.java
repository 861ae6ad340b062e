/*
 * Runs MainActivity's start sequence under Robolectric, one step per test: the privacy dialog, USB
 * stick detection and its ids, the folder picker, the stick's config and key check, the initial
 * video, and compare mode. Each test gets a new stick folder through AppRun. plugIn attaches a
 * stick before startPastPrivacy, and pickStick answers the tree picker with that folder. Several
 * tests set MainActivity.firstLaunch and launch again in the same process, to check which static
 * state a later start keeps.
 */
package com.prilevia.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.prilevia.android.musicplayer.AppRun.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.core.CredentialCipher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import host.Host;
import host.StickStorage;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartSequenceTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    AppRun app;

    @Before
    public void setUp() throws Exception {
        app = new AppRun(temp.newFolder("stick"));
    }

    @Test
    public void privacyOkGoesOnToUsbDetectionAndIsRememberedForTheNextStart() {
        MainActivity main = launch();
        assertEquals("Privacy Policy", dialog().getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // OK on the privacy dialog goes straight on to start the USB activity.
        assertEquals(USB.class.getName(), waiting(main).intent.getComponent().getClassName());

        // firstLaunch and the dialog reset make the second launch behave as a new start in this
        // process.
        MainActivity.firstLaunch = true;
        ShadowAlertDialog.reset();
        MainActivity next = launch();
        // The accepted privacy policy is not shown a second time.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(USB.class.getName(), waiting(next).intent.getComponent().getClassName());
    }

    @Test
    public void usbStickFoundGivesItsIdsThenTheFolderPickerIsAsked() {
        // The stick is plugged in before the start so that detection finds it.
        plugIn();
        Activity top = app.startPastPrivacy();

        assertTrue(top instanceof MainActivity);
        assertTrue(MainActivity.userInfo.verified);
        assertEquals("0781", MainActivity.userInfo.vendor);
        assertEquals("5581", MainActivity.userInfo.model);
        assertEquals(SERIAL, MainActivity.userInfo.userId);
        assertEquals("ExampleVendor", MainActivity.userInfo.token);
        // One start counts one login.
        assertEquals(1, MainActivity.userInfo.loginCount);
        // Once the ids are known, the app asks for the stick's document tree with
        // OPEN_DOCUMENT_TREE.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, waiting(top).intent.getAction());
    }

    @Test
    public void noUsbStickShowsSearchingWithThePlugInHint() {
        Activity top = app.startPastPrivacy();

        assertTrue(top instanceof MainActivity);
        // With no stick attached the user stays unverified and the searching dialog shows.
        assertFalse(MainActivity.userInfo.verified);
        assertEquals("Searching USB...", dialog().getTitle().toString());
        assertTrue(dialog().getMessage().toString().startsWith("Please check USB is plugged in?"));
    }

    @Test
    public void aLaterStartInTheSameProcessSearchesTheUsbAgain() {
        app.startPastPrivacy();
        assertEquals("Searching USB...", dialog().getTitle().toString());

        // A stick plugged in after the first start is found by a fresh start in the same process.
        plugIn();
        MainActivity.firstLaunch = true;
        ShadowAlertDialog.reset();
        // settle runs the looper for up to a minute, long enough for detection to finish and the
        // picker to be asked.
        Activity top = app.host.settle(launch(), Duration.ofMinutes(1));

        assertTrue(MainActivity.userInfo.verified);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, waiting(top).intent.getAction());
    }

    @Test
    public void twoSticksOneWithoutItsNameStringsGiveTheIds() {
        plugIn();
        // The second stick has the same vendor, model and serial but null name strings, and the
        // ids are still taken.
        host.UsbStick.plugIn(RuntimeEnvironment.getApplication(), 0x0781, 0x5581, null, null, SERIAL);
        Activity top = app.startPastPrivacy();

        assertTrue(MainActivity.userInfo.verified);
        assertEquals(SERIAL, MainActivity.userInfo.userId);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, waiting(top).intent.getAction());
    }

    @Test
    public void pickedVersion6StickGoesToLoginAndIsUsedOnTheNextStart() throws Exception {
        // The stick folder is laid out as version 6 with the standard config type.
        app.version6Stick(TYPE_STANDARD);
        plugIn();
        Activity top = app.pickStick(app.startPastPrivacy());

        assertTrue(top instanceof LoginActivity);
        assertEquals(6, MainActivity.settings.usbVersion);
        assertEquals(app.tree, MainActivity.usbRootUri);
        assertNotNull(MainActivity.startDirUri);
        // A version 6 stick turns HTML on.
        assertTrue(MainActivity.settings.htmlEnabled);

        MainActivity.firstLaunch = true;
        MainActivity next = launch();
        // usbRootUri is cleared so the next assertions show that the new start finds the tree
        // again without a picker.
        MainActivity.usbRootUri = null;
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new Host().settle(next, Duration.ofMinutes(1)) instanceof LoginActivity);
        assertEquals(app.tree, MainActivity.usbRootUri);
    }

    @Test
    public void pickedFolderWithoutConfigIsGivenUpAndThePickerAskedAgain() {
        plugIn();
        // A folder with no config is not kept, and the tree picker is asked for again.
        Activity top = app.pickStick(app.startPastPrivacy());

        assertTrue(top instanceof MainActivity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, waiting(top).intent.getAction());
    }

    @Test
    public void configLinesSetTheModesAndBlockedApps() throws Exception {
        // Extra config lines: continuousMode 2 and two app keys, one True and one False.
        app.version6Stick(TYPE_NETWORK, "    <add key=\"continuousMode\" value=\"2\" />",
                "    <add key=\"Skype\" value=\"True\" />", "    <add key=\"Zoom\" value=\"False\" />");
        plugIn();
        app.pickStick(app.startPastPrivacy());

        // The network type sets network mode, allows both local and remote, and uses NETWORK auth.
        assertTrue(MainActivity.settings.networkMode);
        assertTrue(MainActivity.settings.allowLocal);
        assertTrue(MainActivity.settings.allowRemote);
        assertEquals(MainActivity.AuthMode.NETWORK, MainActivity.settings.authMode);
        // continuousMode 2 gives RepeatMode.ONE.
        assertEquals(MainActivity.RepeatMode.ONE, MainActivity.repeatMode);
        assertTrue(MainActivity.blockedApps.skypeDetected);
        assertFalse(MainActivity.blockedApps.zoomDetected);
    }

    @Test
    public void version4StickIsRefusedWithoutTheKey() throws Exception {
        // The key line does not match this stick's ids, so the key check refuses it.
        app.version4Stick("bm90IGEgbGljZW5jZQ==", TYPE_STANDARD);
        plugIn();
        app.pickStick(app.startPastPrivacy());

        assertEquals(4, MainActivity.settings.usbVersion);
        assertEquals("USB disk error", dialog().getTitle().toString());
        assertEquals("USB is not authenticated!", dialog().getMessage().toString());
    }

    @Test
    public void unknownConfigTypeBehindTheCheckShowsTheConfigError() throws Exception {
        // ownKeyFor returns a key line that matches these ids, so the key check passes and the
        // unknown config type is what fails.
        app.version4Stick(app.ownKeyFor("0781", "5581", SERIAL), "    <add key=\"Type\" value=\"other\" />");
        plugIn();
        app.pickStick(app.startPastPrivacy());

        assertEquals("config file error", dialog().getTitle().toString());
        assertEquals("Please contact customer service!", dialog().getMessage().toString());
    }

    @Test
    public void initialVideoPlaysBehindTheCheckOnceReadyThenGoesToLogin() throws Exception {
        app.version4Stick(app.ownKeyFor("0781", "5581", SERIAL), TYPE_ADVANCED);
        // A Media/initial.mp4 on the stick makes the start play it in PlayInitial before the login
        // screen.
        write(app.stick, "Media/initial.mp4", "video");
        // Every source reports a 3000 ms duration and needs 120000 ms of scheduler time to
        // prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 120000));
        plugIn();
        Activity top = app.pickStick(app.startPastPrivacy());
        // After a short real wait the initial video screen is up and not finishing.
        Thread.sleep(1500);
        assertTrue(top instanceof PlayInitial);
        assertFalse(top.isFinishing());

        // mediaPlayer is private to the activity, so it is read by reflection.
        MediaPlayer first = ReflectionHelpers.getField(top, "mediaPlayer");
        SurfaceView surface = top.findViewById(R.id.surfaceView);
        // Destroying the surface must release the first player, leaving it in END; showSurfaces
        // then gives a surface back for a new player.
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(surface.getHolder());
        Host.showSurfaces(surface);
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(first).getState());

        // One long settle, then up to 50 more one-minute runs while the video screen is still up,
        // let both the prepare delay and the 3-second video pass.
        Activity end = app.host.settle(top, Duration.ofMinutes(5));
        for (int i = 0; i < 50 && end instanceof PlayInitial; i++) end = app.host.settle(end, Duration.ofMinutes(1));
        assertTrue(end instanceof LoginActivity);
        // After the video, playState is back at STOP when the login screen opens.
        assertEquals(MainActivity.PlayState.STOP, MainActivity.playState);
    }

    @Test
    public void compareModeAsksForTheOriginalThenDetectsTheUsbStick() throws Exception {
        write(app.stick, "original.mp4", "original");
        // The picker's answer is a document Uri under the StickStorage authority with the id
        // stick:original.mp4.
        Uri original = android.provider.DocumentsContract.buildDocumentUri(StickStorage.AUTHORITY, "stick:original.mp4");
        MainActivity.appOptions.compareFileMode = true;
        MainActivity main = launch();

        // In compare mode the first thing launch asks for is OPEN_DOCUMENT, before USB detection
        // starts.
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Shadows.shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(original));

        // The picked file becomes orgDoc, and only then does the USB activity start.
        assertEquals("original.mp4", MainActivity.orgDoc.getName());
        assertEquals(USB.class.getName(), waiting(main).intent.getComponent().getClassName());
    }
}
