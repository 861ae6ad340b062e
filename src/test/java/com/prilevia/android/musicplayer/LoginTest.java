/*
 * Drives the login screens that MainActivity opens at its LOGIN_START step under Robolectric,
 * checking what they show and what they send. The account form sends its checks to a local
 * VendorServer, and the local-password form checks against setting.sss in a stick folder.
 * Login2Activity encrypts the password with a public key it fetches from the server, and a final
 * test feeds MainActivity the result a login screen returns. Each test gets fresh stick and server
 * folders, and static MainActivity settings are changed between mainAfterStart and runStep so the
 * login step reads the changed values. The helpers type, text and click reach views by id, and
 * asked searches the paths the server recorded.
 */
package com.prilevia.android.musicplayer;

import static com.prilevia.android.musicplayer.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.core.CredentialCipher;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;

import host.Host;
import host.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * TemporaryFolder makes new folders for each test and deletes them afterwards, so no stick or
     * server files carry over.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    AppRun app;
    /**
     * The assertions read the request paths the server recorded from requests, and the private
     * half of its RSA pair from keys.
     */
    VendorServer server;

    @Before
    public void setUp() throws Exception {
        app = new AppRun(temp.newFolder("stick"));
        server = new VendorServer(temp.newFolder("server"));
        // Clears the static account on GoogleSignIn so that a sign-in left by one test cannot
        // carry into the next.
        com.google.android.gms.auth.api.signin.GoogleSignIn.account = null;
    }

    @After
    public void stopServer() {
        // This also runs when the test has already stopped the server itself, as
        // login2KeyFetchFailureIsShownAsAServerError does.
        server.stop();
    }

    /**
     * Sets the text directly, with no key events; the id must name an EditText or the cast throws.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Works for any TextView, EditText included, and gives an empty string for an empty field.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * performClick runs the view's click listener before it returns, so a dialog it opens can be
     * checked on the next line.
     */
    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Returns whatever activity the LOGIN_START step ends on, so callers check its type with
     * instanceof.
     */
    Activity login(int usbVersion) {
        MainActivity main = mainAfterStart(usbVersion);
        return app.runStep(main, MainActivity.StartStep.LOGIN_START);
    }

    /**
     * Matches on a substring of any recorded request, so a path with its query counts too; neither
     * order nor count is checked.
     */
    boolean asked(String name) {
        return server.requests.stream().anyMatch(r -> r.contains(name));
    }

    // The state a version 4 stick in local mode leaves, with its setting.sss.
    void localStick(String settingLine) throws Exception {
        // Local allowed, network off and advanced auth together make the login screen hide the
        // account field, as localPasswordWithoutSettingFileReturnsItsError asserts.
        MainActivity.settings.allowLocal = true;
        MainActivity.settings.networkMode = false;
        MainActivity.settings.authMode = MainActivity.AuthMode.ADVANCED;
        // A null line writes no setting file and leaves passwordDoc as it was.
        if (settingLine != null) {
            write(app.stick, "Media/setting.sss", settingLine + "\r\n");
            // passwordDoc is found through the stick's document tree, Media and then setting.sss,
            // so it points at the file that was just written.
            MainActivity.passwordDoc = androidx.documentfile.provider.DocumentFile.fromTreeUri(
                    MainActivity.appContext, app.tree).findFile("Media").findFile("setting.sss");
        }
    }

    @Test
    public void accountLoginChecksTheFormThenShowsTheServersRefusal() {
        Activity screen = login(6);
        assertTrue(screen instanceof LoginActivity);

        // Pressing OK with both fields empty is refused with a dialog on the form itself.
        click(screen, R.id.buttonOK);
        assertEquals("Account or password input error!", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        type(screen, R.id.account, "reader");
        type(screen, R.id.oldpassword, "secret");
        click(screen, R.id.buttonOK);
        // The server's answer comes after the click returns, so the looper is run until a dialog
        // shows.
        app.settleUntil(screen, Host::dialogShowing);

        assertEquals("Server connect error!", dialog().getTitle().toString());
        // The message carries the server's refusal text on its second line.
        assertEquals("N\nThis content is not licensed here.", dialog().getMessage().toString());
        // The refusal clears the password field, so the next try must type it again.
        assertEquals("", text(screen, R.id.oldpassword));
        // Version 6 asks startup.php with the stick serial, then checkUSB.php with account and
        // password together in the account value, separated by a space.
        assertTrue(asked("/v6/startup.php?id=" + SERIAL));
        assertTrue(asked("/v6/checkUSB.php?id=" + SERIAL + "&account=reader password=secret"));
        // No separate password parameter is sent in any request.
        assertTrue(server.requests.stream().noneMatch(r -> r.contains("&password=")));
    }

    @Test
    public void networkModeWithTmpUrlAsksItAndShowsItsRefusal() {
        // useTmpUrl is set before the start, but the two modes are set after it so that the login
        // step sees them whatever the start set.
        MainActivity.appOptions.useTmpUrl = true;
        MainActivity main = mainAfterStart(4);
        MainActivity.settings.networkMode = true;
        MainActivity.settings.authMode = MainActivity.AuthMode.NETWORK;
        Activity screen = app.runStep(main, MainActivity.StartStep.LOGIN_START);

        type(screen, R.id.account, "reader");
        type(screen, R.id.oldpassword, "secret");
        click(screen, R.id.buttonOK);
        app.settleUntil(screen, Host::dialogShowing);

        // With useTmpUrl, both default/checkUSB.php and tmp.php are requested.
        assertTrue(asked("/default/checkUSB.php"));
        assertTrue(asked("/tmp.php"));
        assertEquals("Server connect error!", dialog().getTitle().toString());
    }

    @Test
    public void localPasswordWithoutSettingFileReturnsItsError() throws Exception {
        MainActivity main = mainAfterStart(4);
        localStick(null);
        Activity screen = app.runStep(main, MainActivity.StartStep.LOGIN_START);
        // In local mode only the password is asked for; the account field is GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.account).getVisibility());

        type(screen, R.id.oldpassword, "secret");
        click(screen, R.id.buttonOK);
        // settle runs up to five seconds; the login screen ends and MainActivity shows the error
        // it returned.
        Activity top = app.host.settle(screen, java.time.Duration.ofSeconds(5));

        assertTrue(top instanceof MainActivity);
        assertEquals("Password error", dialog().getTitle().toString());
        assertEquals("Can't find  password setting!", dialog().getMessage().toString());
    }

    @Test
    public void localPasswordIsRefusedWithoutTheKey() throws Exception {
        MainActivity main = mainAfterStart(4);
        // The setting line was not made with this stick's key, so no typed password matches it.
        localStick("c29tZXRoaW5nIGVsc2U=");
        Activity screen = app.runStep(main, MainActivity.StartStep.LOGIN_START);

        type(screen, R.id.oldpassword, "secret");
        click(screen, R.id.buttonOK);

        assertEquals("Password input error!", dialog().getMessage().toString());
        // A refused password keeps the screen open for another try.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void localPasswordBehindTheKeyIsAcceptedAndCached() throws Exception {
        // After ownKeyFor, MainActivity.keyBytes and ivBytes are the pair that encrypts the stored
        // password below and that the login screen checks against.
        app.ownKeyFor("0781", "5581", SERIAL);
        MainActivity main = mainAfterStart(4);
        localStick(CredentialCipher.encrypt("secret", MainActivity.keyBytes, MainActivity.ivBytes));
        Activity screen = app.runStep(main, MainActivity.StartStep.LOGIN_START);

        // A wrong password first, which must be refused without ending the screen.
        type(screen, R.id.oldpassword, "wrong");
        click(screen, R.id.buttonOK);
        assertEquals("Password input error!", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        type(screen, R.id.oldpassword, "secret");
        click(screen, R.id.buttonOK);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        File cached = new File(screen.getCacheDir(), SERIAL);
        String line = Files.readAllLines(cached.toPath()).get(0);
        assertEquals("secret", CredentialCipher.decrypt(line, MainActivity.keyBytes, MainActivity.ivBytes));
    }

    @Test
    public void changePasswordBoxChecksEmptyMismatchAndMatch() throws Exception {
        app.ownKeyFor("0781", "5581", SERIAL);
        MainActivity main = mainAfterStart(4);
        localStick(CredentialCipher.encrypt("secret", MainActivity.keyBytes, MainActivity.ivBytes));
        // STANDARD auth with usbRootUri set shows the change-password box, which the next
        // assertion requires.
        MainActivity.settings.authMode = MainActivity.AuthMode.STANDARD;
        MainActivity.usbRootUri = app.tree;
        Activity screen = app.runStep(main, MainActivity.StartStep.LOGIN_START);
        CheckBox change = screen.findViewById(R.id.modifycheckBox);
        assertEquals(View.VISIBLE, change.getVisibility());
        // With the box checked, OK also needs a new password and a matching confirmation.
        change.performClick();

        // Only the old password is given, so the empty new password is refused.
        type(screen, R.id.oldpassword, "secret");
        click(screen, R.id.buttonOK);
        assertEquals("Passwod empty!", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        type(screen, R.id.oldpassword, "secret");
        type(screen, R.id.newpassword, "new1");
        type(screen, R.id.confirmpassword, "new2");
        // A new password and a confirmation that differ are refused.
        click(screen, R.id.buttonOK);
        assertEquals("New and confirm password not matched!", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        type(screen, R.id.oldpassword, "secret");
        type(screen, R.id.newpassword, "new1");
        type(screen, R.id.confirmpassword, "new1");
        click(screen, R.id.buttonOK);
        assertEquals("Please input new password next login!", dialog().getMessage().toString());
        // The file is read before the dialog is dismissed, so the new password is already written,
        // encrypted, when the dialog shows.
        String stored = Files.readAllLines(new File(app.stick, "Media/setting.sss").toPath()).get(0);
        assertEquals("new1", CredentialCipher.decrypt(stored, MainActivity.keyBytes, MainActivity.ivBytes));
        press(AlertDialog.BUTTON_POSITIVE);
        // RESULT_OK is set only once the dialog's OK has been pressed.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
    }

    @Test
    public void rememberedAccountFillsTheForm() throws Exception {
        app.ownKeyFor("0781", "5581", SERIAL);
        // The store is in the application's cache folder, named by the serial: the encrypted
        // account, then the encrypted password, each ending in CRLF.
        File cached = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), SERIAL);
        Files.write(cached.toPath(), (CredentialCipher.encrypt("reader", MainActivity.keyBytes, MainActivity.ivBytes) + "\r\n"
                + CredentialCipher.encrypt("secret", MainActivity.keyBytes, MainActivity.ivBytes) + "\r\n").getBytes());

        // On version 6 the account form opens with both fields filled from that store.
        Activity screen = login(6);

        assertEquals("reader", text(screen, R.id.account));
        assertEquals("secret", text(screen, R.id.oldpassword));
    }

    @Test
    public void cancelAsksToQuitAndOkReturnsExit() {
        Activity screen = login(6);
        click(screen, R.id.buttonCANCEL);
        assertEquals("Are you sure to quit?", dialog().getMessage().toString());
        // Confirming the quit ends the screen with RESULT_CANCELED and an ERROR extra of EXIT.
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(screen).getResultCode());
        assertEquals("EXIT", Shadows.shadowOf(screen).getResultIntent().getStringExtra("ERROR"));
    }

    // Login2Activity as MainActivity starts it, once its key has come and its form shows.
    Activity login2() {
        // loginRequired on a version 6 stick makes LOGIN_START open Login2Activity rather than
        // LoginActivity.
        MainActivity.appOptions.loginRequired = true;
        MainActivity main = mainAfterStart(6);
        Activity screen = app.runStep(main, MainActivity.StartStep.LOGIN_START);
        // Stops when the form is laid out, which happens once the key has come, or when the screen
        // finishes because the key fetch failed; callers tell the two apart.
        return app.settleUntil(screen, () -> screen.isFinishing() || screen.findViewById(R.id.account) != null);
    }

    @Test
    public void login2FetchesTheKeyAndPostsTheEncryptedPassword() throws Exception {
        Activity screen = login2();
        assertTrue(screen instanceof Login2Activity);
        assertEquals("Account", ((EditText) screen.findViewById(R.id.account)).getHint().toString());

        click(screen, R.id.buttonOK);
        // Login2Activity refuses an empty form just as LoginActivity does.
        assertEquals("Account or password input error!", dialog().getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        type(screen, R.id.account, "reader");
        type(screen, R.id.oldpassword, "secret");
        click(screen, R.id.buttonOK);
        Activity login2 = screen;
        // The server's refusal is written into the error view, not a dialog, so the looper runs
        // until that text appears.
        app.settleUntil(screen, () -> !text(login2, R.id.error).isEmpty());

        assertEquals("This content is not licensed here.", text(screen, R.id.error));
        // The recorded login request to v18/login.php includes its form fields, which the
        // following lines search.
        String post = server.requests.stream().filter(r -> r.startsWith("/v18/login.php")).findFirst().get();
        assertTrue(post.contains("deviceUUID=5f3a9c1e2b7d4a60&"));
        assertTrue(post.contains("type=Account&Account=reader&"));
        // Form encoding turns spaces in the device model into '+'.
        assertTrue(post.contains("deviceName=" + MainActivity.deviceModel.replace(' ', '+')));
        // The regex keeps the value after Password= up to the next '&', and trim drops trailing
        // whitespace before URL-decoding.
        String password = URLDecoder.decode(post.replaceAll(".*Password=([^&]*).*", "$1").trim(), "UTF-8");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.keys.getPrivate());
        // The field is Base64 of an RSA PKCS#1 block made with the server's public key, and
        // decrypting it with the private key gives the typed password back.
        assertEquals("secret", new String(rsa.doFinal(Base64.getDecoder().decode(password)), StandardCharsets.UTF_8));
    }

    @Test
    public void login2FillsTheFormFromTheFirstTwoLinesOfItsStore() throws Exception {
        app.ownKeyFor("0781", "5581", SERIAL);
        File cached = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), SERIAL);
        // A third line is added, and only the first two lines are read.
        Files.write(cached.toPath(), (CredentialCipher.encrypt("reader", MainActivity.keyBytes, MainActivity.ivBytes) + "\r\n"
                + CredentialCipher.encrypt("secret", MainActivity.keyBytes, MainActivity.ivBytes) + "\r\nleft from a longer one\r\n").getBytes());

        Activity screen = login2();

        assertEquals("reader", text(screen, R.id.account));
        assertEquals("secret", text(screen, R.id.oldpassword));
    }

    @Test
    public void login2KeyFetchFailureIsShownAsAServerError() {
        // With the server stopped before the start, the public key fetch fails and the screen
        // finishes.
        server.stop();
        Activity top = login2();
        top = app.host.settle(top, java.time.Duration.ofSeconds(5));

        assertTrue(top instanceof MainActivity);
        assertEquals("Server connect error!", dialog().getTitle().toString());
        // MainActivity shows the failure as a server error, with GET_PUBLIC_KEY as the message.
        assertEquals("GET_PUBLIC_KEY", dialog().getMessage().toString());
    }

    @Test
    public void signInButtonsAreHiddenUnlessTurnedOnAndThenAnswerCancelled() {
        Activity screen = login2();
        // By default both sign-in buttons are INVISIBLE, not GONE, so they still take up space in
        // the layout.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.google_sign_in_button).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.facebook_login_button).getVisibility());

        // The flags are read when the screen is created, so a second Login2Activity is started
        // after they are set.
        MainActivity.appOptions.googleEnabled = true;
        MainActivity.appOptions.facebookEnabled = true;
        screen = login2();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.facebook_login_button).getVisibility());
        click(screen, R.id.google_sign_in_button);
        // Clicking sign-in starts an activity for a result; answering it with RESULT_CANCELED and
        // no data must put the cancel text into the error view.
        ShadowActivity.IntentForResult signIn = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        Shadows.shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // A second name is needed because screen is reassigned, and a lambda can only use an
        // effectively final variable.
        Activity login2 = screen;
        app.settleUntil(screen, () -> !text(login2, R.id.error).isEmpty());

        assertEquals("Sign in cancelled!", text(screen, R.id.error));
    }

    @Test
    public void loginResultGoesOnByVersion() {
        MainActivity main = mainAfterStart(4);
        MainActivity.settings.networkMode = true;
        // Version 4 in network mode with no allowed names: an OK result shows the no-play-list
        // dialog.
        main.onActivityResult(45, Activity.RESULT_OK, new Intent());
        assertEquals("No allowed play list!", dialog().getMessage().toString());

        // Version 6 gives the same dialog while allowedNames is empty.
        MainActivity.settings.usbVersion = 6;
        main.onActivityResult(45, Activity.RESULT_OK, new Intent());
        assertEquals("No allowed play list!", dialog().getMessage().toString());

        // With "all" allowed, the tree set and HTML off, the same OK result starts FileBrowser.
        MainActivity.allowedNames.add("all");
        MainActivity.usbRootUri = app.tree;
        MainActivity.settings.htmlEnabled = false;
        main.onActivityResult(45, Activity.RESULT_OK, new Intent());
        assertEquals(FileBrowser.class.getName(), waiting(main).intent.getComponent().getClassName());

        MainActivity.settings.usbVersion = 16;
        MainActivity.appOptions.loginRequired = true;
        // Version 16 with loginRequired takes the URL extra into webUrl.
        main.onActivityResult(45, Activity.RESULT_OK, new Intent().putExtra("URL", "http://127.0.0.1:18080/v16/home/"));
        assertEquals("http://127.0.0.1:18080/v16/home/", MainActivity.webUrl);

        // A cancelled result carrying an ERROR extra is shown under the title Password error.
        main.onActivityResult(45, Activity.RESULT_CANCELED, new Intent().putExtra("ERROR", "Can't find  password setting!"));
        assertEquals("Password error", dialog().getTitle().toString());
        assertEquals("Can't find  password setting!", dialog().getMessage().toString());
    }
}
