/*
 * Shows the subfolders of a document folder as a list and returns the user's pick to MainActivity
 * through the activity result. onCreate reads a font colour from the config document and copies
 * built-in icons to the cache. populateList then builds one row per subfolder: a folder row when
 * the subfolder holds no mp3, mp4 or pdf file, otherwise one row for its last media file by name,
 * which also goes into MainActivity.playlist and playOrder. handleItemClick enters folders through
 * that same path, or for a media file sets MainActivity.currentIndex and startDirUri and finishes.
 * The static currentDoc keeps the last folder entered for the next instance.
 */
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
    /**
     * Square icon edge in pixels, set in onCreate to three times the default TextView text size.
     */
    private int iconSize;
    private float textSize;
    private LocalizedDialogs strings;
    private String logTag = "FileBrowser";
    private List<ListItem> items = new ArrayList<>();
    /**
     * parseConfig can replace it before the list adapter is built.
     */
    private int fontColor = Color.BLACK;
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
    /**
     * Index of the last clicked row, taken from the row id.
     */
    private int selectedPosition = 0;
    /**
     * Static, so it outlives this activity: a new FileBrowser reopens the folder last entered,
     * while rootDoc is reset from MainActivity.initialDoc in each onCreate.
     */
    private static DocumentFile currentDoc = null;
    private static DocumentFile rootDoc = null;

    /**
     * A folder's type follows its last media file in name order; PDF and OTHER both use the text
     * icon.
     */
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
    private String cacheRawIcon(String name) {
        // The raw resource is found by name at run time; a name with no match makes
        // openRawResource throw before any file is written.
        InputStream openRawResource = getResources().openRawResource(getResources().getIdentifier(name, "raw", getPackageName()));
        try {
            try {
                // Any earlier copy is deleted, so each call rewrites the file from the packaged
                // resource.
                File file = new File(getCacheDir().getPath() + "/" + name + ".png");
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    try {
                        // Copies in 4 KB chunks until read returns -1 at the end of the resource.
                        byte[] buffer = new byte[4096];
                        while (true) {
                            int read = openRawResource.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                        }
                        fileOutputStream.flush();
                    } finally {
                        fileOutputStream.close();
                    }
                } catch (Exception e2) {
                    // A failed write only shows a dialog; the method still closes the resource and
                    // returns the path below.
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
            // Any other throwable still closes the resource and returns the path when closing
            // succeeds; it is rethrown only if closing fails.
            try {
                openRawResource.close();
                return getCacheDir().getPath() + "/" + name + ".png";
            } catch (Exception e4) {
                this.strings.showTextDialog(51, e4.getMessage());
                e4.printStackTrace();
                throw th;
            }
        }
        // On the normal path the cache path is returned; null comes back only when closing the
        // resource fails.
        try {
            openRawResource.close();
            return getCacheDir().getPath() + "/" + name + ".png";
        } catch (Exception e4) {
            this.strings.showTextDialog(51, e4.getMessage());
            e4.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes at full size for the window background; a missing file gives null, and a null
     * document throws, which onCreate catches.
     */
    private Drawable decodeDrawable(DocumentFile documentItem) {
        Uri uri = documentItem.getUri();
        try {
            return new BitmapDrawable(getResources(), BitmapFactory.decodeStream(getContentResolver().openInputStream(uri)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the whole image and scales it to an iconSize square; a missing file gives null.
     */
    private Drawable decodeScaledDrawable(DocumentFile documentItem) {
        Uri uri = documentItem.getUri();
        try {
            // decodeStream gives null for undecodable data: there is then no picture to show.
            Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
            if (bitmap == null) return null;
            return new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, this.iconSize, this.iconSize, false));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void enterDirectory(DocumentFile documentItem) {
        setTitle(documentItem.getName());
        populateList(documentItem);
    }

    /**
     * Reads the config line by line and splits each line on double quotes, so a line such as a
     * "fontColor" b "FF0000" c gives five parts, with the key at 1 and the value at 3; lines that
     * split into any other count are ignored.
     */
    private void parseConfig(DocumentFile documentItem) {
        try {
            // An empty config is skipped and fontColor stays black.
            if (documentItem.length() == 0) {
                return;
            }
            InputStream openInputStream = getContentResolver().openInputStream(documentItem.getUri());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(openInputStream));
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine != null) {
                    String[] split = readLine.split("\"");
                    if (split.length == 5) {
                        if (split[1].equals("leftMargin")) {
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
                            // The value gets a leading #, so FF0000 becomes #FF0000; a value
                            // Color.parseColor rejects throws, and the catch below ends the parse
                            // with the earlier lines already applied.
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
        // This is an identity comparison: any folder other than the rootDoc object gets an up row
        // at index 0 that carries the parent folder, so clicking it enters the parent through the
        // directory path.
        if (documentItem != rootDoc) {
            this.inSubdirectory = true;
            Drawable upIcon = scaleDrawable(decodeScaledDrawable(DocumentFile.fromSingleUri(this, Uri.fromFile(new File(this.upIconPath)))));
            this.items.add(new ListItem(documentItem.getParentFile(), this.strings.getMessage(63), upIcon, this.iconSize, null));
        }
        // Counts media rows, so playOrder starts as 0, 1, 2 and each value is that row's place in
        // playlist.
        int mediaIndex = 0;
        // Only subfolders become rows; files lying directly in the shown folder are never listed.
        for (DocumentFile folder : documentItem.listFiles()) {
            if (folder.isDirectory()) {
                MediaType mediaType = MediaType.OTHER;
                DocumentFile[] listFiles = folder.listFiles();
                if (listFiles != null && listFiles.length > 1) {
                    // Sorting by name with case-sensitive compareTo makes the last media file in
                    // that order the one shown, e.g. a.mp3 then b.mp4 gives an MP4 row for b.mp4.
                    Arrays.sort(listFiles, new Comparator<DocumentFile>() {
                        @Override
                        public int compare(DocumentFile first, DocumentFile second) {
                            return first.getName().compareTo(second.getName());
                        }
                    });
                }
                Drawable drawable = null;
                boolean hasMedia = false;
                DocumentFile coverDoc = null;
                DocumentFile mediaDoc = null;
                for (DocumentFile file : listFiles) {
                    if (file.isFile()) {
                        String lowerCase = file.getName().toLowerCase();
                        if (lowerCase.endsWith(".mp4")) {
                            mediaType = MediaType.MP4;
                        } else if (lowerCase.endsWith(".mp3")) {
                            mediaType = MediaType.MP3;
                        } else if (lowerCase.endsWith(".pdf")) {
                            mediaType = MediaType.PDF;
                        } else {
                            // A cover image becomes the folder's icon
                            if (file.getName().endsWith("cover.jpg") || file.getName().endsWith("cover.png")) {
                                // The match is on the end of the name and is case-sensitive, so
                                // mycover.jpg counts too, and the last cover in name order wins.
                                drawable = decodeScaledDrawable(file);
                                coverDoc = file;
                            }
                            continue;
                        }
                        mediaDoc = file;
                        hasMedia = true;
                    }
                }
                // A folder with no mp3, mp4 or pdf file gets a folder icon and a row whose click
                // enters it.
                if (!hasMedia) {
                    Drawable folderIcon = scaleDrawable(decodeScaledDrawable(DocumentFile.fromSingleUri(this, Uri.fromFile(new File(this.folderIconPath)))));
                    String name = folder.getName();
                    if (name.startsWith("(")) {
                        // A leading "(...)" prefix is removed, e.g. "(02)Intro" shows as "Intro".
                        name = name.substring(name.indexOf(')') + 1);
                    }
                    this.items.add(new ListItem(folder, name, folderIcon, this.iconSize, null));
                } else {
                    // Without a cover, MP3 takes the audio icon, MP4 the movie icon, and anything
                    // else the text icon.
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
                    if (mediaDoc != null) {
                        Log.i(this.logTag, "檔案:" + mediaDoc.getName());
                        // Drops the last four characters, the extension, e.g. song.mp3 becomes
                        // song; the same bracket prefix rule then applies.
                        String title = mediaDoc.getName().substring(0, mediaDoc.getName().length() - 4);
                        if (title.startsWith("(")) {
                            title = title.substring(title.indexOf(')') + 1);
                        }
                        this.items.add(new ListItem(mediaDoc, title, drawable, this.iconSize, coverDoc));
                        // The playlist entry is added in step with the row, so the rows and the
                        // playlist keep the same media order.
                        MainActivity.PlaylistItem playlistItem = new MainActivity.PlaylistItem();
                        playlistItem.file = mediaDoc;
                        playlistItem.cover = coverDoc;
                        MainActivity.playlist.add(playlistItem);
                        MainActivity.playOrder.add(mediaIndex);
                        mediaIndex++;
                    }
                }
            }
        }
        ItemAdapter itemAdapter = new ItemAdapter(this, this.textSize, this.fontColor);
        itemAdapter.setItems(this.items);
        this.listView.setAdapter(itemAdapter);
    }

    void handleItemClick(ListView listView, View view, int position, long id) {
        Intent intent;
        int resultCode;
        // The row index is taken from the id, not from position.
        this.selectedPosition = (int) id;
        DocumentFile document = this.items.get(this.selectedPosition).getDocument();
        this.items.get(this.selectedPosition).select();
        if (document.isDirectory()) {
            currentDoc = document;
            enterDirectory(document);
            return;
        }
        // The grandparent of the file is the folder that listed its subfolder, e.g.
        // root/Album/song.mp3 gives root; it is set before the type check, so unsupported files
        // change it too.
        MainActivity.startDirUri = document.getParentFile().getParentFile().getUri();
        String lowerCase = document.getName().toLowerCase();
        if (lowerCase.endsWith(".mp3") || lowerCase.endsWith(".mp4") || lowerCase.endsWith(".pdf")) {
            resultCode = RESULT_OK;
            // The playlist holds the media rows only, so the index is the chosen file's place in it.
            MainActivity.currentIndex = 0;
            while (!MainActivity.playlist.get(MainActivity.currentIndex).file.getUri().equals(document.getUri())) MainActivity.currentIndex++;
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(getBaseContext(), MainActivity.class);
            // EXIT carries the reason; the back-key path uses YES with the same canceled code.
            intent.putExtra("EXIT", "DOES NOT SUPPORT");
            resultCode = RESULT_CANCELED;
        }
        // Other files return canceled with EXIT set to "DOES NOT SUPPORT".
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.rootView = getLayoutInflater().inflate(R.layout.filelist, null);
        this.listView = this.rootView.findViewById(R.id.filelist);
        this.listView.setClickable(true);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                FileBrowser.this.listView.getItemAtPosition(position);
                FileBrowser.this.handleItemClick(FileBrowser.this.listView, view, position, id);
            }
        });
        Log.d(this.logTag, "進入 onCreate()");
        this.displayMetrics = getResources().getDisplayMetrics();
        this.strings = new LocalizedDialogs(this);
        // The config is read before the list is built, so its font colour reaches the adapter.
        if (MainActivity.configUri != null) {
            parseConfig(MainActivity.configDoc);
        }
        // E.g. a default text size of 42 px gives 126 px icons; the list text size is fixed at 20
        // whatever the default is.
        float defaultTextSize = new TextView(this).getTextSize();
        this.textSize = 20.0f;
        this.iconSize = (int) (defaultTextSize * 3.0f);
        // Icons are cached before enterDirectory, which reads these paths.
        this.audioIconPath = cacheRawIcon("audio");
        this.folderIconPath = cacheRawIcon("folder");
        this.movieIconPath = cacheRawIcon("movie");
        this.textIconPath = cacheRawIcon("text");
        this.upIconPath = cacheRawIcon("uponelevel");
        // rootDoc is refreshed each time, but a currentDoc left from an earlier instance is kept.
        rootDoc = MainActivity.initialDoc;
        if (currentDoc == null) {
            currentDoc = rootDoc;
        }
        enterDirectory(currentDoc);
        try {
            // With no background document, decodeDrawable throws on null and the catch falls back
            // to the plain blue colour.
            getWindow().getDecorView().setBackground(decodeDrawable(MainActivity.backgroundDoc));
        } catch (Exception unused) {
            getWindow().getDecorView().setBackground(getResources().getDrawable(R.color.myBlue, null));
        }
        setContentView(this.rootView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back asks for confirmation before exiting.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(this.logTag, "監控返回鍵");
            // Only on confirm does the activity finish, with RESULT_CANCELED and EXIT set to YES;
            // cancel leaves it open.
            this.strings.showConfirmDialog(14, 13, new ResultCallback<String>() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    Intent intent = new Intent(FileBrowser.this.getBaseContext(), MainActivity.class);
                    intent.putExtra("EXIT", "YES");
                    FileBrowser.this.setResult(RESULT_CANCELED, intent);
                    FileBrowser.this.finish();
                }
            });
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.d(this.logTag, "監控菜單鍵");
        }
        // Returns false for every key, the back key included.
        return false;
    }
}
