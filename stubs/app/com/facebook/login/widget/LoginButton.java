// Stand-in for the Facebook SDK's login button (a sign-in service, not rebuilt): a button that
// starts a sign-in through the login manager.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.List;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
        setOnClickListener(v -> com.facebook.login.LoginManager.getInstance().logIn());
    }

    /**
     * Ignored here; the SDK asks for these permissions.
     */
    public void setPermissions(List<String> permissions) {
    }
}
