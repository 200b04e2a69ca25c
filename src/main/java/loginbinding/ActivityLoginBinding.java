/*
 * Binds the login layout's two text fields and its button by id once, at construction, so callers
 * reach them as final fields. inflate builds the view tree without a parent and casts its root to
 * LinearLayout, so the layout's root must be one.
 */
package loginbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import my.vipchat.app.R;

/**
 * View binding for R.layout.activity_login.
 */
public final class ActivityLoginBinding implements ViewBinding {
    public final EditText usernameEt;
    public final EditText passwordEt;
    public final Button loginBtn;
    private final LinearLayout rootView;

    private ActivityLoginBinding(LinearLayout rootView) {
        this.rootView = rootView;
        usernameEt = rootView.findViewById(R.id.usernameEt);
        passwordEt = rootView.findViewById(R.id.passwordEt);
        loginBtn = rootView.findViewById(R.id.loginBtn);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityLoginBinding inflate(LayoutInflater layoutInflater) {
        // With a null parent and no attach, the caller must put getRoot() on screen itself, for
        // example with setContentView.
        View view = layoutInflater.inflate(R.layout.activity_login, null, false);
        return new ActivityLoginBinding((LinearLayout) view);
    }
}
