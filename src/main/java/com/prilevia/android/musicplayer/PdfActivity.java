/*
 * Shows a document from the current playlist entry behind a secure window, with an optional text
 * and image watermark. onCreate reads the entry's header through MainActivity and checks it is
 * authorized. It then either starts a background thread that XOR-decodes the entry into the cache
 * file tmp.pdf, or, when saved state says that copy already finished, opens the cache file at
 * once. The copy thread and the main-thread progressUpdater share the progress field: the thread
 * writes percentages, then 100 on success or -1 on failure, and the updater polls it to show a
 * percentage, an error dialog, or the loaded document. The dialogs and the back key all close the
 * activity through finishWithResult, which picks the result from state.
 */
package com.prilevia.android.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import androidx.documentfile.provider.DocumentFile;
import app.core.ActionCallback;
import app.core.LocalizedDialogs;
import app.core.ResultCallback;

public class PdfActivity extends Activity {

    public TextView loadingText;
    PDFView pdfView;
    /**
     * Holds "No" or "Yes": "No" makes onCreate start a fresh copy, while "Yes", restored from
     * saved state, reuses the cache file already written.
     */
    public String fileExisted;
    public Uri fileUri;
    /**
     * Written by the copy thread and read on the main thread; -1 marks failure, 100 completion,
     * and values between are percentages of headerInfo.fileSize.
     */
    public int progress = 0;
    public ProgressBar progressBar;
    /**
     * Starts as HOME and becomes NOTENCRYPTED when no header can be read; finishWithResult turns
     * it into the returned Intent.
     */
    ResultState state = ResultState.HOME;
    private LocalizedDialogs messageHelper;

    /**
     * Static wrappers let the anonymous callbacks below reach the private methods through the
     * activity reference.
     */
    static void applyWatermark(PdfActivity activity, boolean enabled) {
        activity.showWatermark(enabled);
    }

    static void finishActivity(PdfActivity activity) {
        activity.finishWithResult();
    }

    /**
     * Reposts itself every 100 ms, so polling stops only when progress reaches -1 or 100.
     */
    public final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (progress == -1) { // the copy failed: said, then left
                messageHelper.showMessageDialogWithCallback(56, 51, () -> finishActivity(PdfActivity.this));
            } else if (progress != 100) {
                // The first tick reveals the label and bar, which stay visible until the copy
                // ends.
                if (loadingText.getVisibility() == View.INVISIBLE) {
                    loadingText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
                // For example, 3 MB read of a 12 MB fileSize shows "25%".
                loadingText.setText(progress + "%");
                (new Handler(Looper.getMainLooper())).postDelayed(progressUpdater, 100);
            } else {
                loadingText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                // Opens the cache file through the same call chain used in onCreate's
                // restored-state branch.
                pdfView.B(fileUri).f(0).h(10).g();
                showWatermark(MainActivity.settings.watermarkEnabled);
            }
        }
    };

    private void showWatermark(boolean enabled) {
        TextView watermarkText = findViewById(R.id.watermark);
        ImageView watermarkIcon = findViewById(R.id.watermarkicon);
        if (enabled) {
            // The label shows pendingPath when customWatermark is set, otherwise the user id.
            watermarkText.setText(MainActivity.settings.customWatermark ? MainActivity.pendingPath : MainActivity.userInfo.userId);
            // The icon is replaced only when the watermark document exists; otherwise it keeps
            // whatever the layout gives it.
            if (MainActivity.settings.watermarkEnabled && MainActivity.watermarkDoc != null && MainActivity.watermarkDoc.exists()) {
                Drawable watermark = loadWatermark(MainActivity.watermarkDoc);
                watermarkIcon.setImageDrawable(watermark);
            }
        } else {
            watermarkText.setVisibility(View.INVISIBLE);
            watermarkIcon.setVisibility(View.INVISIBLE);
        }
    }

    private Drawable loadWatermark(DocumentFile doc) {
        Drawable watermark;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int maxWidth = displayMetrics.widthPixels;
        int maxHeight = displayMetrics.heightPixels;
        Uri uri = doc.getUri();
        InputStream ins = null;
        try {
            ins = getContentResolver().openInputStream(uri);
            Bitmap originalBitmap = BitmapFactory.decodeStream(ins);
            Bitmap scaledBitmap;
            // Landscape screens stretch the image to the full screen size; portrait keeps its
            // aspect ratio at screen width, so a 500x250 image on a 1080-wide screen becomes
            // 1080x540.
            if (maxWidth > maxHeight) {
                scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, maxWidth, maxHeight, false);
            } else {
                int width = originalBitmap.getWidth();
                int height = originalBitmap.getHeight();
                float scaleFactor = (float) height / width;
                int adjustedHeight = (int) (maxWidth * scaleFactor);
                scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, maxWidth, adjustedHeight, false);
            }
            watermark = new BitmapDrawable(getResources(), scaledBitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the stream on both the success and the not-found path.
            try {
                if (ins != null)
                    ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return watermark;
    }

    private void finishWithResult() {
        Intent intent = new Intent(this, MainActivity.class);
        // HOME returns RESULT_OK with PLAYSTATE HOME and EXIT YES, NOTENCRYPTED returns
        // RESULT_CANCELED with PLAYSTATE NOTENCRYPTED, and any other state finishes without
        // setting a result.
        switch (state) {
            case HOME:
                intent.putExtra("PLAYSTATE", "HOME");
                intent.putExtra("EXIT", "YES");
                setResult(RESULT_OK, intent);
                break;
            case NOTENCRYPTED:
                intent.putExtra("PLAYSTATE", "NOTENCRYPTED");
                setResult(RESULT_CANCELED, intent);
                break;
            default:
                break;

        }
        finish();
    }

    private final Runnable copyTask = new Runnable() {
        public void run() {
            // Reads the same entry, playlist at playOrder[currentIndex], whose header onCreate
            // loaded into headerInfo.
            Uri uri = MainActivity.playlist.get(MainActivity.playOrder.get(MainActivity.currentIndex)).file.getUri();

            File tempFile = new File(getBaseContext().getCacheDir().getPath() + "/tmp.pdf");
            // Removes a leftover copy so the decode starts from an empty file.
            if (tempFile.exists()) {
                //delete file
                tempFile.delete();
            }

            try {
                InputStream is = getContentResolver().openInputStream(uri);
                OutputStream os = new FileOutputStream(tempFile);
                int bytesRead;
                long totalRead = 0;
                byte[] buffer = new byte[256 * 1024];
                // The key comes from the first byte of headerInfo.vendor XORed with a fixed
                // constant; XOR with the same key undoes itself, so each byte is restored by one
                // pass.
                int passw = MainActivity.headerInfo.vendor.getBytes()[0];
                int xorkey = passw ^ 0xE1;
                while ((bytesRead = is.read(buffer)) != -1) {
                    for (int i = 0; i < buffer.length; i++)
                        buffer[i] = (byte) (buffer[i] ^ xorkey);
                    // Only bytesRead bytes are written, so a short final read adds nothing past
                    // the data.
                    os.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;

                    // 计算复制进度
                    progress = (int) (totalRead * 100L / MainActivity.headerInfo.fileSize);
                }

                // Streams are flushed and closed before progress becomes 100, so the updater opens
                // a complete file.
                os.flush();
                os.close();
                is.close();
                // Marks the copy as done so a recreated activity skips it.
                fileExisted = "Yes";
                progress = 100;
            } catch (Exception e) {
                Log.d("NewPdfActivity", "copy error", e);
                progress = -1;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置窗口标志
        Window window = getWindow();
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Only a restored state can carry "Yes"; a fresh start always copies again.
        if (savedInstanceState != null) {
            fileExisted = savedInstanceState.getString("FileExisted");
        } else {
            fileExisted = "No";
        }

        getBaseContext();

        setContentView(R.layout.pdf);

        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.pdf, null);
        pdfView = findViewById(R.id.pdfView);

        messageHelper = new LocalizedDialogs(this);

        // Points at the same cache path that copyTask writes.
        fileUri = Uri.fromFile(new File(getBaseContext().getCacheDir().getPath() + "/tmp.pdf"));

        try {

            // A null header means the entry is not encrypted, which ends the activity with the
            // NOTENCRYPTED result.
            MainActivity.headerInfo = MainActivity.readHeaderInfo(MainActivity.playlist.get(MainActivity.playOrder.get(MainActivity.currentIndex)).file);
            if (MainActivity.headerInfo != null) {
                // 校验模块
                if (MainActivity.isFileAuthorized(MainActivity.headerInfo)) {
                    loadingText = findViewById(R.id.loading);
                    progressBar = findViewById(R.id.progressBar2);

                    // The updater is posted before the thread starts, and both then run at the
                    // same time, sharing progress.
                    if (fileExisted.equals("No")) {
                        loadingText.setText(messageHelper.getMessage(55));
                        (new Handler(Looper.getMainLooper())).postDelayed(progressUpdater, 100);
                        Thread thread = new Thread(copyTask);
                        thread.start();
                    } else {
                        progress = 100;
                        loadingText.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        pdfView.B(fileUri).f(0).h(10).g();
                        showWatermark(MainActivity.settings.watermarkEnabled);
                    }

                } else {
                    // An unauthorized file gets a dialog whose callback closes the activity.
                    messageHelper.showMessageDialogWithCallback(56, 54, new ActionCallback<String>() {
                        public void onAction() {
                            PdfActivity.finishActivity(PdfActivity.this);
                        }
                    });
                }
            } else {
                state = ResultState.NOTENCRYPTED;
                finishWithResult();
            }
        } catch (Exception e) {
            // An exception while reading the header or checking it shows its message, then closes
            // the activity.
            messageHelper.showTextDialogWithCallback(56, e.getMessage(), new ActionCallback<String>() {
                public void onAction() {
                    PdfActivity.finishActivity(PdfActivity.this);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {

        // Back asks for confirmation and closes only on confirm; cancelling leaves the viewer
        // open.
        if (keyCoder == KeyEvent.KEYCODE_BACK) {
            Log.d("NewPdfActivity", "监控返回键");
            messageHelper.showConfirmDialog(14, 83, new ResultCallback<String>() {
                @Override
                public void onConfirm() {
                    PdfActivity.finishActivity(PdfActivity.this);
                }

                @Override
                public void onCancel() {

                }
            });
        } else if (keyCoder == KeyEvent.KEYCODE_MENU) {
            Log.d("NewPdfActivity", "监控菜单键");
        }

        return false;

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the copy flag so onCreate can skip the decode after recreation.
        outState.putString("FileExisted", fileExisted);
    }

    enum ResultState {
        HOME,
        NEXT,
        PREVIOUS,
        NOTENCRYPTED
    }
}
