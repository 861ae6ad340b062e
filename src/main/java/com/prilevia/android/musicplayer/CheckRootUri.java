/*
 * Polls the storage tree at MainActivity.usbRootUri until it holds a config file, then reports the
 * outcome to the caller through the activity result. onCreate posts checkRunnable on a main-thread
 * Handler after 100 ms. Each run calls scanDocumentTree, which fills MainActivity's static
 * document fields, and then either finishes with RESULT_OK, reposts itself, or finishes with
 * RESULT_CANCELED once retryCount passes maxRetries. onDestroy removes any pending run so that no
 * scan follows the end of the activity.
 */
package com.prilevia.android.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.core.LocalizedDialogs;

public class CheckRootUri extends Activity {
    private LocalizedDialogs strings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts failed scans; it is put back to zero whenever the activity finishes, whether or not
     * the folder was found.
     */
    private int retryCount = 0;
    /**
     * With the default of 5, the search ends after six failed scans, the first at 100 ms and then
     * one every 3 seconds, about 15 seconds in all.
     */
    private int maxRetries = 5;
    // Checks the storage every 3 seconds until the media folder is found or the retries run out.
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!CheckRootUri.this.scanDocumentTree(MainActivity.usbRootUri)) {
                CheckRootUri.this.retryCount = CheckRootUri.this.retryCount + 1;
                // The test is strictly greater: with maxRetries 5, the sixth failure lifts the
                // count to 6 and ends the search.
                if (CheckRootUri.this.retryCount > CheckRootUri.this.maxRetries) {
                    CheckRootUri.this.retryCount = 0;
                    CheckRootUri.this.setResultAndFinish(false);
                } else {
                    // Reposting the same Runnable schedules the next scan; the log line shows the
                    // retries left, e.g. 5 - 2 = 3 after the second failure.
                    handler.postDelayed(CheckRootUri.this.checkRunnable, 3000L);
                    Log.i("CheckRootUri", CheckRootUri.this.strings.getMessage(39) + "..."
                            + (CheckRootUri.this.maxRetries - CheckRootUri.this.retryCount));
                    Toast.makeText(CheckRootUri.this.getBaseContext(), CheckRootUri.this.strings.getMessage(39), Toast.LENGTH_SHORT).show();
                }
            } else {
                CheckRootUri.this.retryCount = 0;
                CheckRootUri.this.setResultAndFinish(true);
            }
        }
    };

    private void setResultAndFinish(boolean found) {
        // The result code carries the outcome; the intent only names MainActivity and holds no
        // extras.
        setResult(found ? RESULT_OK : RESULT_CANCELED, new Intent(getBaseContext(), MainActivity.class));
        finish();
    }

    /**
     * Searches the top level of the tree and one named folder below it, storing each match in a
     * static MainActivity field, and reports success only through configUri.
     */
    private boolean scanDocumentTree(Uri uri) {
        DocumentFile root = DocumentFile.fromTreeUri(this, uri);
        if (root == null) {
            Log.d("CheckRootUri", "usbdisk == null!");
            return false;
        }
        // An empty root returns false at once, so the caller retries instead of scanning.
        if (root.listFiles().length == 0) {
            return false;
        }
        for (DocumentFile documentItem : root.listFiles()) {
            if (documentItem.getName() != null) {
                // The media folder name must equal the media_path string resource exactly, case
                // included, and only its direct children are checked.
                if (documentItem.getName().equals(getString(R.string.media_path))) {
                    for (DocumentFile mediaItem : documentItem.listFiles()) {
                        if (mediaItem.getName() != null) {
                            if (mediaItem.getName().equals("Contents")) {
                                MainActivity.startDirUri = mediaItem.getUri();
                                MainActivity.initialDoc = mediaItem;
                                Log.d("CheckRootUri", "Contents路徑: " + mediaItem.getUri());
                            }
                            if (mediaItem.getName().equals("cover.jpg")) {
                                MainActivity.backgroundDoc = mediaItem;
                            }
                            if (mediaItem.getName().equals("watermark.png")) {
                                MainActivity.watermarkDoc = mediaItem;
                            }
                            if (mediaItem.getName().equals("HTML")) {
                                MainActivity.htmlDoc = mediaItem;
                                // Finding an HTML entry also switches the HTML setting on, and
                                // nothing here switches it off.
                                MainActivity.settings.htmlEnabled = true;
                            }
                            if (mediaItem.getName().equals("setting.sss")) {
                                MainActivity.passwordDoc = mediaItem;
                            }
                        }
                    }
                }
                // Names starting with a dot are skipped; if several .config files are listed, the
                // last one wins.
                if (documentItem.getName().endsWith(".config") && !documentItem.getName().startsWith(".")) {
                    MainActivity.configUri = documentItem.getUri();
                    MainActivity.configDoc = documentItem;
                }
                // Lower-casing the name first lets names such as OPTION.INI match as well.
                if (documentItem.getName().toLowerCase().equals("option.ini")) {
                    MainActivity.optionIniDoc = documentItem;
                }
                if (documentItem.getName().toLowerCase().equals("publish.ini")) {
                    MainActivity.md5Doc = documentItem;
                }
            }
        }
        // These logs are written only in debug mode and change no state.
        if (MainActivity.appOptions.debugMode) {
            if (MainActivity.backgroundDoc != null) {
                Log.d("CheckRootUri", "BackgroundDoc: " + MainActivity.backgroundDoc.getUri());
            }
            if (MainActivity.watermarkDoc != null) {
                Log.d("CheckRootUri", "_WatermarkDoc: " + MainActivity.watermarkDoc.getUri());
            }
            if (MainActivity.htmlDoc != null) {
                Log.d("CheckRootUri", "_HTMLDoc: " + MainActivity.htmlDoc.getUri());
            }
            if (MainActivity.passwordDoc != null) {
                Log.d("CheckRootUri", "_PasswordDoc: " + MainActivity.passwordDoc.getUri());
            }
            if (MainActivity.configDoc != null) {
                Log.d("CheckRootUri", "_ConfigDoc: " + MainActivity.configDoc.getUri());
            }
            if (MainActivity.optionIniDoc != null) {
                Log.d("CheckRootUri", "_OptionIniDoc: " + MainActivity.optionIniDoc.getUri());
            }
            if (MainActivity.md5Doc != null) {
                Log.d("CheckRootUri", "_PublishIniDoc: " + MainActivity.md5Doc.getUri());
            }
        }
        // Static fields from an earlier scan are not cleared, so a configUri set before still
        // counts as success here.
        return MainActivity.configUri != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackground(getResources().getDrawable(R.color.myBlue, null));
        this.strings = new LocalizedDialogs(this);
        // On Android 11 and later, only 3 retries are allowed, giving four scans over about 9 seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.i("CheckRootUri", "VERSION.SDK_INT(" + Build.VERSION.SDK_INT + ")");
            this.maxRetries = 3;
        }
        // The first scan is posted rather than run inline, and it runs 100 ms later on the main
        // thread like every retry.
        handler.postDelayed(this.checkRunnable, 100L);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending run keeps a queued scan from setting a result and calling finish
        // after the activity is destroyed.
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }
}
