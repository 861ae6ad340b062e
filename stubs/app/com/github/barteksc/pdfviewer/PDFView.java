// Stand-in for the PDF viewer library's view (a renderer, not served here). It takes the document
// and the viewing options the app sets and keeps them; it draws no pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

public class PDFView extends View {
    public Uri documentUri;
    public int defaultPage;
    public int spacing;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Starts configuring the view for the document at uri.
    public Configurator B(Uri uri) {
        return new Configurator(uri);
    }

    public class Configurator {
        private final Uri uri;
        private int page;
        private int pageSpacing;

        Configurator(Uri uri) {
            this.uri = uri;
        }

        // The page shown first.
        public Configurator f(int page) {
            this.page = page;
            return this;
        }

        // The gap between pages.
        public Configurator h(int spacing) {
            this.pageSpacing = spacing;
            return this;
        }

        // Loads the document with these options.
        public void g() {
            documentUri = uri;
            defaultPage = page;
            spacing = pageSpacing;
        }
    }
}
