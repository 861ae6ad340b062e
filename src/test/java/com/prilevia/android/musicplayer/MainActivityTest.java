/*
 * Checks that a launcher start of MainActivity shows a privacy dialog in the language of the
 * default locale. AppRun.resetApp runs before each test, and the default locale saved when the
 * test object is made is put back afterwards.
 */
package com.prilevia.android.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new test object for each test, so this holds the locale that was in force
     * before the test changed it.
     */
    private final Locale saved = Locale.getDefault();

    @Before
    public void newProcess() {
        AppRun.resetApp();
    }

    @After
    public void restore() {
        Locale.setDefault(saved);
    }

    @Test
    public void launcherStartShowsThePrivacyPolicyOfTheLocale() {
        Locale.setDefault(Locale.TAIWAN);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume, and the dialog is shown
        // during those steps.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shown = Shadows.shadowOf(dialog);
        assertEquals("穩私權政策", shown.getTitle().toString());
        String message = shown.getMessage().toString();
        // The message is the privacy_tw string, then CRLF, then further text.
        assertTrue(message.startsWith(activity.getString(R.string.privacy_tw) + "\r\n"));
        assertTrue(message.contains("本程式播放您授權的USB隨身碟中的影音內容。"));
    }
}
