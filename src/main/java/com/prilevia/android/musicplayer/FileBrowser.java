package com.prilevia.android.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.core.ActionCallback;
import app.core.LocalizedDialogs;
import app.core.ResultCallback;
import filelist.ItemAdapter;
import filelist.ListItem;

public class FileBrowser extends Activity {
    private DisplayMetrics displayMetrics;
    private int iconSize;
    private float textSize;
    private LocalizedDialogs strings;
    private String logTag = "FileBrowser";
    private List<ListItem> items = new ArrayList<>();
    /**
     * -16777216 is 0xFF000000, opaque black; parseConfig can replace it before the list adapter is
     * built.
     */
    private int fontColor = -16777216;
    View rootView = null;
    ListView listView = null;
    /**
     * When true, the list has an extra "up" row at index 0.
     */
    private boolean inSubdirectory = false;
    private String upIconPath = null;
    private String folderIconPath = null;
    private String movieIconPath = null;
    private String audioIconPath = null;
    private String textIconPath = null;
    private int selectedPosition = 0;
    /**
     * Static, so the directory being browsed survives recreation of this activity and reopening
     * restores it.
     */
    private static DocumentFile currentDoc = null;
    private static DocumentFile rootDoc = null;

    public enum MediaType {
        MP3,
        MP4,
        PDF,
        OTHER
    }

    private Drawable scaleDrawable(Drawable drawable) {
        // Assumes a BitmapDrawable; icons are drawn square at iconSize by iconSize with no
        // filtering. A missing icon stays missing.
        if (drawable == null) return null;
        Bitmap createScaledBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), this.iconSize, this.iconSize, false);
        return new BitmapDrawable(getResources(), createScaledBitmap);
    }

    // Copies a raw resource into the cache directory and returns the path of the copy.
    private String cacheRawIcon(String str) {
        // The resource is looked up by name, so the name must match a file in res/raw.
        InputStream openRawResource = getResources().openRawResource(getResources().getIdentifier(str, "raw", getPackageName()));
        try {
            try {
                // Any older copy is deleted first, so the icon is rewritten in full on every
                // launch.
                File file = new File(getCacheDir().getPath() + "/" + str + ".png");
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    try {
                        byte[] bArr = new byte[4096];
                        while (true) {
                            int read = openRawResource.read(bArr);
                            if (read == -1) {
                                break;
                            }
                            fileOutputStream.write(bArr, 0, read);
                        }
                        fileOutputStream.flush();
                    } finally {
                        fileOutputStream.close();
                    }
                } catch (Exception e2) {
                    this.strings.showMessageDialogWithCallback(14, 51, new ActionCallback<String>() {
                        @Override
                        public void onAction() {
                        }
                    });
                    e2.printStackTrace();
                }
            } catch (Exception e3) {
                this.strings.showTextDialog(51, e3.getMessage());
                e3.printStackTrace();
            }
        } catch (Throwable th) {
            // Reached only when a Throwable escapes the inner handlers; the stream is still closed
            // and the path returned, so the error is swallowed.
            try {
                openRawResource.close();
                return getCacheDir().getPath() + "/" + str + ".png";
            } catch (Exception e4) {
                this.strings.showTextDialog(51, e4.getMessage());
                e4.printStackTrace();
                throw th;
            }
        }
        try {
            openRawResource.close();
            // The path is returned even when copying failed and was reported, so callers can get a
            // path to a missing or partial file.
            return getCacheDir().getPath() + "/" + str + ".png";
        } catch (Exception e4) {
            this.strings.showTextDialog(51, e4.getMessage());
            e4.printStackTrace();
            // null is returned only when closing the resource stream fails.
            return null;
        }
    }

    private Drawable decodeDrawable(DocumentFile documentItem) {
        Uri uri = documentItem.getUri();
        try {
            return new BitmapDrawable(getResources(), BitmapFactory.decodeStream(getContentResolver().openInputStream(uri)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Drawable decodeScaledDrawable(DocumentFile documentItem) {
        Uri uri = documentItem.getUri();
        try {
            // decodeStream gives null for undecodable data: there is then no picture to show.
            Bitmap decodeStream = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
            if (decodeStream == null) return null;
            int i = this.iconSize;
            return new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(decodeStream, i, i, false));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void enterDirectory(DocumentFile documentItem) {
        setTitle(documentItem.getName());
        populateList(documentItem);
    }

    private void parseConfig(DocumentFile documentItem) {
        try {
            // A zero-length config is skipped without opening it.
            if (documentItem.length() == 0) {
                return;
            }
            InputStream openInputStream = getContentResolver().openInputStream(documentItem.getUri());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(openInputStream));
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine != null) {
                    // Lines are split on double quotes; a line like name="fontColor"
                    // value="FF0000" gives exactly 5 parts, with the key at index 1 and the value
                    // at index 3.
                    String[] split = readLine.split("\"");
                    if (split.length == 5) {
                        if (split[1].equals("leftMargin")) {
                            // The margin and font-size values are parsed only to validate them; a
                            // bad number throws and stops reading the rest of the file.
                            Float.parseFloat(split[3]);
                        } else if (split[1].equals("rightMargin")) {
                            Float.parseFloat(split[3]);
                        } else if (split[1].equals("topMargin")) {
                            Float.parseFloat(split[3]);
                        } else if (split[1].equals("bottomMargin")) {
                            Float.parseFloat(split[3]);
                        } else if (split[1].equals("fontSize")) {
                            Float.parseFloat(split[3]);
                        } else if (split[1].equals("fontColor")) {
                            // The value has no leading "#", so "FF0000" becomes #FF0000; an
                            // invalid color ends parsing in the generic catch.
                            this.fontColor = Color.parseColor("#" + split[3]);
                        }
                    }
                } else {
                    openInputStream.close();
                    bufferedReader.close();
                    return;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Rebuilds the list and the shared playlist of its media rows together.
     */
    private void populateList(DocumentFile documentItem) {
        items.clear();
        this.inSubdirectory = false;
        MainActivity.playlist.clear();
        MainActivity.playOrder.clear();
        // Identity comparison, so only the exact root document object counts as root and has no
        // "up" row.
        if (documentItem != rootDoc) {
            this.inSubdirectory = true;
            Drawable scaleDrawable = scaleDrawable(decodeScaledDrawable(DocumentFile.fromSingleUri(this, Uri.fromFile(new File(this.upIconPath)))));
            List<ListItem> list = this.items;
            DocumentFile parentFile = documentItem.getParentFile();
            list.add(new ListItem(parentFile, this.strings.getMessage(63), scaleDrawable, this.iconSize, null));
        }
        int i2 = 0;
        for (DocumentFile documentItem2 : documentItem.listFiles()) {
            // Only subfolders become rows; loose files at this level are not listed.
            if (documentItem2.isDirectory()) {
                MediaType mediaType = MediaType.OTHER;
                DocumentFile[] listFiles = documentItem2.listFiles();
                if (listFiles != null && listFiles.length > 1) {
                    // Contents are sorted by name, so when a folder holds several media files the
                    // last one by name is the one used.
                    Arrays.sort(listFiles, new Comparator<DocumentFile>() {
                        @Override
                        public int compare(DocumentFile documentItem3, DocumentFile documentItem4) {
                            return documentItem3.getName().compareTo(documentItem4.getName());
                        }
                    });
                }
                Drawable drawable = null;
                int i3 = 0;
                DocumentFile documentItem3 = null;
                DocumentFile documentItem4 = null;
                // listFiles is assumed non-null here even though the check above allows null.
                for (int i4 = 0; i4 < listFiles.length; i4++) {
                    DocumentFile documentItem5 = listFiles[i4];
                    if (documentItem5.isFile()) {
                        String lowerCase = documentItem5.getName().toLowerCase();
                        if (lowerCase.endsWith(".mp4")) {
                            mediaType = MediaType.MP4;
                        } else if (lowerCase.endsWith(".mp3")) {
                            mediaType = MediaType.MP3;
                        } else if (lowerCase.endsWith(".pdf")) {
                            mediaType = MediaType.PDF;
                        } else {
                            // A cover image becomes the folder's icon
                            if (documentItem5.getName().endsWith("cover.jpg") || documentItem5.getName().endsWith("cover.png")) {
                                drawable = decodeScaledDrawable(documentItem5);
                                documentItem3 = documentItem5;
                            }
                            // Non-media files never set the media flag, so a folder holding only a
                            // cover is shown as a plain folder.
                            continue;
                        }
                        documentItem4 = documentItem5;
                        i3 = 1;
                    }
                }
                if (i3 == 0) {
                    Drawable scaleDrawable2 = scaleDrawable(decodeScaledDrawable(DocumentFile.fromSingleUri(this, Uri.fromFile(new File(this.folderIconPath)))));
                    String name = documentItem2.getName();
                    if (name.startsWith("(")) {
                        // A leading "(...)" prefix is removed, e.g. "(02)Intro" shows as "Intro";
                        // 41 is the code for ')'.
                        name = name.substring(name.indexOf(41) + 1);
                    }
                    this.items.add(new ListItem(documentItem2, name, scaleDrawable2, this.iconSize, null));
                } else {
                    if (drawable == null) {
                        DocumentFile iconDoc;
                        switch (mediaType) {
                            case MP3:
                                iconDoc = DocumentFile.fromSingleUri(this, Uri.fromFile(new File(this.audioIconPath)));
                                break;
                            case MP4:
                                iconDoc = DocumentFile.fromSingleUri(this, Uri.fromFile(new File(this.movieIconPath)));
                                break;
                            default:
                                iconDoc = DocumentFile.fromSingleUri(this, Uri.fromFile(new File(this.textIconPath)));
                                break;
                        }
                        drawable = scaleDrawable(decodeScaledDrawable(iconDoc));
                    }
                    if (documentItem4 != null) {
                        Log.i(this.logTag, "檔案:" + documentItem4.getName());
                        // Drops the last 4 characters, which is the extension for .mp3, .mp4 and
                        // .pdf, e.g. "(1)Song.mp3" becomes "Song" once the prefix is removed too.
                        String substring = documentItem4.getName().substring(0, documentItem4.getName().length() - 4);
                        if (substring.startsWith("(")) {
                            substring = substring.substring(substring.indexOf(41) + 1);
                        }
                        this.items.add(new ListItem(documentItem4, substring, drawable, this.iconSize, documentItem3));
                        MainActivity.PlaylistItem playlistItem = new MainActivity.PlaylistItem();
                        playlistItem.file = documentItem4;
                        playlistItem.companionFile = documentItem3;
                        MainActivity.playlist.add(playlistItem);
                        // Play order starts as the identity order 0, 1, 2, ... of the media rows.
                        MainActivity.playOrder.add(Integer.valueOf(i2));
                        i2++;
                    }
                }
            }
        }
        ItemAdapter itemAdapter = new ItemAdapter(this, this.textSize, this.fontColor);
        itemAdapter.setItems(this.items);
        this.listView.setAdapter(itemAdapter);
    }

    void handleItemClick(ListView listView, View view, int i, long j) {
        Intent intent;
        int i2;
        // The row id is used as the position; this relies on the adapter returning ids equal to
        // positions.
        this.selectedPosition = (int) j;
        DocumentFile document = this.items.get(this.selectedPosition).getDocument();
        this.items.get(this.selectedPosition).select();
        if (document.isDirectory()) {
            currentDoc = document;
            enterDirectory(document);
            return;
        }
        // Records the grandparent of the chosen file, that is the folder holding the media
        // subfolders.
        MainActivity.startDirUri = document.getParentFile().getParentFile().getUri();
        String lowerCase = document.getName().toLowerCase();
        if (lowerCase.endsWith(".mp3") || lowerCase.endsWith(".mp4") || lowerCase.endsWith(".pdf")) {
            i2 = -1;
            // The playlist holds the media rows only, so the index is the chosen file's place in it.
            MainActivity.currentIndex = 0;
            while (!MainActivity.playlist.get(MainActivity.currentIndex).file.getUri().equals(document.getUri())) MainActivity.currentIndex++;
            intent = new Intent(this, (Class<?>) MainActivity.class);
        } else {
            Intent intent2 = new Intent(getBaseContext(), MainActivity.class);
            intent2.putExtra("EXIT", "DOES NOT SUPPORT");
            i2 = 0;
            intent = intent2;
        }
        // -1 is RESULT_OK for supported media; other files return canceled with EXIT set to "DOES
        // NOT SUPPORT".
        setResult(i2, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        View inflate = getLayoutInflater().inflate(R.layout.filelist, null);
        this.rootView = inflate;
        ListView listView = (ListView) inflate.findViewById(R.id.filelist);
        this.listView = listView;
        listView.setClickable(true);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                FileBrowser.this.listView.getItemAtPosition(i);
                FileBrowser.this.handleItemClick(FileBrowser.this.listView, view, i, j);
            }
        });
        Log.d(this.logTag, "進入 onCreate()");
        this.displayMetrics = getResources().getDisplayMetrics();
        int i = this.displayMetrics.widthPixels;
        int i2 = this.displayMetrics.heightPixels;
        this.strings = new LocalizedDialogs(this);
        if (MainActivity.playingUri != null) {
            parseConfig(MainActivity.configDoc);
        }
        float f = new TextView(this).getTextSize();
        this.textSize = 20.0f;
        // Icons are three times the default TextView text size in pixels.
        this.iconSize = (int) (f * 3.0f);
        this.audioIconPath = cacheRawIcon("audio");
        this.folderIconPath = cacheRawIcon("folder");
        this.movieIconPath = cacheRawIcon("movie");
        this.textIconPath = cacheRawIcon("text");
        this.upIconPath = cacheRawIcon("uponelevel");
        rootDoc = MainActivity.initialDoc;
        // Keeps the previously browsed folder across launches; only the first launch starts at the
        // root.
        if (currentDoc == null) {
            currentDoc = rootDoc;
        }
        enterDirectory(currentDoc);
        try {
            // Falls back to the plain blue background when there is no cover or it cannot be
            // decoded.
            getWindow().getDecorView().setBackground(decodeDrawable(MainActivity.subtitleDoc));
        } catch (Exception unused) {
            getWindow().getDecorView().setBackground(getResources().getDrawable(R.color.myBlue, null));
        }
        setContentView(this.rootView);
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Key code 4 is BACK and 82 is MENU; back asks for confirmation before exiting.
        if (i == 4) {
            Log.d(this.logTag, "監控返回鍵");
            this.strings.showConfirmDialog(14, 13, new ResultCallback<String>() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    Intent intent = new Intent(FileBrowser.this.getBaseContext(), MainActivity.class);
                    intent.putExtra("EXIT", "YES");
                    // Canceled result with EXIT set to "YES" tells the caller to exit rather than
                    // play.
                    FileBrowser.this.setResult(0, intent);
                    FileBrowser.this.finish();
                }
            });
        } else if (i == 82) {
            Log.d(this.logTag, "監控菜單鍵");
        }
        // Returning false leaves back-key handling to the default as well, which can finish the
        // activity before the user confirms.
        return false;
    }
}
