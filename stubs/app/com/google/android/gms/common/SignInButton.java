// Stand-in for Google sign-in's button (a sign-in service, not rebuilt): a frame holding its label.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {
    public static final int SIZE_WIDE = 1;
    public static final int COLOR_DARK = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText("Google");
        addView(label);
        setClickable(true);
    }

    public void setSize(int size) {
    }

    public void setColorScheme(int colorScheme) {
    }
}
