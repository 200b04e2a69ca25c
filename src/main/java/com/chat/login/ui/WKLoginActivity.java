/*
 * Sign-in screen built on WKBaseActivity. The title hook shows the submit string and initListener
 * wires the login button. login shows the shared loadingPopup and sends the username and password
 * through LoginModel. On success it clears the task and opens TabActivity; on failure it hides the
 * popup and shows the message as a toast.
 */
package com.chat.login.ui;

import android.content.Intent;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.login.entity.UserInfoEntity;
import com.chat.login.service.LoginModel;
import com.chat.uikit.TabActivity;

import app.net.ISGRequestCallback;
import loginbinding.ActivityLoginBinding;
import loginres.LoginStrings;
import my.vipchat.app.R;

/**
 * Password sign-in; on success the app starts again at its tabs.
 */
public class WKLoginActivity extends WKBaseActivity<ActivityLoginBinding> {
    @Override
    protected ActivityLoginBinding getViewBinding() {
        return ActivityLoginBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.login_submit);
    }

    @Override
    protected void initListener() {
        wkVBinding.loginBtn.setOnClickListener(v -> login());
    }

    private void login() {
        // The popup is modal and cannot be cancelled, so both callback branches dismiss it.
        loadingPopup.setMessage(getString(LoginStrings.loading));
        loadingPopup.show();
        // The username is trimmed but the password is not, so spaces typed in the password are
        // sent as part of it.
        new LoginModel().login(wkVBinding.usernameEt.getText().toString().trim(), wkVBinding.passwordEt.getText().toString(),
                new ISGRequestCallback<UserInfoEntity>() {
                    @Override
                    public void onSuccess(UserInfoEntity result) {
                        loadingPopup.dismiss();
                        // NEW_TASK with CLEAR_TASK removes every activity of the task, this one
                        // included, so back from the tabs cannot return to sign-in.
                        startActivity(new Intent(WKLoginActivity.this, TabActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        loadingPopup.dismiss();
                        showToast(msg);
                    }
                });
    }
}
