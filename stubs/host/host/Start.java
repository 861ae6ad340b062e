// The start: runs the app in Robolectric, its host here. It puts in the host's parts (a USB stick
// device, the stick's storage over the folder named by -Dstick, the vendor server), starts
// MainActivity from the launcher intent, lets it run until it waits for the user and prints that
// screen. Run it as the README says; it is not part of the plain test run.
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStick.class)
public class Start {
    @Test
    public void start() throws Exception {
        String stick = System.getProperty("stick");
        File folder = stick != null ? new File(stick) : new File(System.getProperty("java.io.tmpdir"));
        UsbStick.plugIn(RuntimeEnvironment.getApplication(), 0x0781, 0x5581, "USB", "Flash Disk", "0123456789");
        StickStorage.insert(folder);
        VendorServer server = new VendorServer(folder);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            print(Host.settle(main, Duration.ofMinutes(2)));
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
