package filelist;

import android.graphics.drawable.Drawable;

import androidx.documentfile.provider.DocumentFile;

/**
 * One row of the file browser: the document it opens, the name and icon it shows, and the cover
 * that goes with a media file (null for other rows).
 */
public class ListItem {
    private final DocumentFile document;
    final String name;
    final Drawable icon;
    final int iconSize;
    private final DocumentFile cover;
    boolean selected = false;

    /**
     * cover may be null for rows that are not media files; icon may be null too, as ItemAdapter
     * allows.
     */
    public ListItem(DocumentFile document, String name, Drawable icon, int iconSize, DocumentFile cover) {
        this.document = document;
        this.name = name;
        this.icon = icon;
        this.iconSize = iconSize;
        this.cover = cover;
    }

    public DocumentFile getDocument() {
        return document;
    }

    // Marks the row as the one the user picked.
    public void select() {
        selected = true;
    }
}
