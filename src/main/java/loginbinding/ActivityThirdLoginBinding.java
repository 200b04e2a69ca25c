/*
 * Binds the third-party login layout's tip text and three buttons by id once, at construction,
 * exposing them as final fields. inflate builds the tree without a parent and casts its root to
 * LinearLayout, so that layout's root must be one.
 */
package loginbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import my.vipchat.app.R;

/**
 * View binding for R.layout.activity_third_login.
 */
public final class ActivityThirdLoginBinding implements ViewBinding {
    public final TextView loginTipTv;
    public final Button giteeBtn;
    public final Button githubBtn;
    public final Button apiUrlBtn;
    private final LinearLayout rootView;

    private ActivityThirdLoginBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // findViewById returns null for an id the layout lacks, and that field then stays null.
        loginTipTv = rootView.findViewById(R.id.loginTipTv);
        giteeBtn = rootView.findViewById(R.id.giteeBtn);
        githubBtn = rootView.findViewById(R.id.githubBtn);
        apiUrlBtn = rootView.findViewById(R.id.apiUrlBtn);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityThirdLoginBinding inflate(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.activity_third_login, null, false);
        return new ActivityThirdLoginBinding((LinearLayout) view);
    }
}
