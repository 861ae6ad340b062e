// The start: runs the app in Robolectric, its host here. It puts in the host's parts (a USB stick
// device, the stick's storage over the folder named by -Dstick, the vendor server), starts
// MainActivity from the launcher intent, lets it run until it waits for the user and prints that
// screen. With a stick folder it runs as a returning user: the privacy notice was accepted on an
// earlier start, and the folder picker is answered with the stick. Run it as the README says; it is
// not part of the plain test run.
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;

import com.prilevia.android.musicplayer.MainActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String stick = System.getProperty("stick");
        File folder = stick != null ? new File(stick) : new File(System.getProperty("java.io.tmpdir"));
        UsbStick.plugIn(RuntimeEnvironment.getApplication(), 0x0781, 0x5581, "USB", "Flash Disk", "0123456789");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e2b7d4a60");
        Uri tree = StickStorage.insert(folder);
        if (stick != null) {
            for (String name : new String[]{"privacy_en.txt", "privacy_tw.txt", "privacy_cn.txt"})
                new File(RuntimeEnvironment.getApplication().getCacheDir(), name).createNewFile();
        }
        VendorServer server = new VendorServer(folder);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            Host host = new Host();
            Activity top = host.settle(main, Duration.ofMinutes(2));
            ShadowActivity.IntentForResult picker = Shadows.shadowOf(top).peekNextStartedActivityForResult();
            if (stick != null && picker != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction())) {
                Shadows.shadowOf(top).getNextStartedActivityForResult();
                Shadows.shadowOf(top).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
                top = host.settle(top, Duration.ofMinutes(2));
            }
            print(top);
        } finally {
            server.stop();
        }
    }

    private static void print(Activity top) {
        System.out.println("Screen: " + top.getClass().getSimpleName() + (top.isFinishing() ? " (finished)" : ""));
        ShadowActivity.IntentForResult waiting = Shadows.shadowOf(top).peekNextStartedActivityForResult();
        if (waiting != null) System.out.println("Waits for: " + waiting.intent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (Host.dialogShowing()) {
            ShadowAlertDialog shown = Shadows.shadowOf(dialog);
            System.out.println("Dialog: " + shown.getTitle());
            System.out.println(shown.getMessage());
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == android.view.View.VISIBLE) System.out.println("[" + button.getText() + "]");
            }
        }
    }
}
