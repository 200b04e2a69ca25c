package com.chat.uikit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.chat.base.config.AppConfig;
import com.chat.login.ui.ThirdLoginActivity;

import my.vipchat.app.R;

/**
 * The launcher: the sign-in screen without a session, else the tab host.
 */
public class TabActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(AppConfig.getInstance().getToken())) {
            startActivity(new Intent(this, ThirdLoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_tab);
    }
}
