/*
 * Checks LocalizedDialogs under Robolectric: which text column the default locale selects, that a
 * message dialog shows the rows of that column, and that one-button dialogs hide the negative
 * button even after a confirm dialog has shown it.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalizedDialogsTest {
    /**
     * JUnit builds a new instance for each test, so this holds the locale as it was before that
     * test changed it.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        // dialogsFor changes the JVM-wide default locale; putting it back keeps later tests from
        // inheriting it.
        Locale.setDefault(saved);
    }

    private LocalizedDialogs dialogsFor(Locale locale) {
        Locale.setDefault(locale);
        return new LocalizedDialogs(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void countryPicksTheTextColumn() {
        assertEquals(1, dialogsFor(Locale.TAIWAN).languageIndex);
        assertEquals(2, dialogsFor(Locale.CHINA).languageIndex);
        // Hong Kong shares the zh language with Taiwan and mainland China but still falls back to
        // column 0, as the US does.
        assertEquals(0, dialogsFor(new Locale("zh", "HK")).languageIndex);
        assertEquals(0, dialogsFor(Locale.US).languageIndex);
    }

    @Test
    public void messageDialogShowsTheRowInTheLocaleColumn() {
        dialogsFor(Locale.TAIWAN).showMessageDialog(14, 13);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shown = org.robolectric.Shadows.shadowOf(dialog);
        assertEquals("提示", shown.getTitle().toString());
        assertEquals("確定要退出嗎?", shown.getMessage().toString());
        assertEquals("確認", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aDialogAfterAConfirmHasNoCancelLeftFromIt() {
        LocalizedDialogs dialogs = dialogsFor(Locale.US);
        dialogs.showConfirmDialog(14, 13, null);
        // getLatestAlertDialog returns the most recent dialog, so each check reads the one just
        // shown.
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // A text dialog and a message dialog with a callback each have one button, so Cancel must
        // be gone even right after the confirm.
        dialogs.showTextDialog(2, "text");
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialogs.showConfirmDialog(14, 13, null);
        dialogs.showMessageDialogWithCallback(2, 13, () -> { });
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }
}
