package com.chat.uikit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.chat.base.config.AppConfig;
import com.chat.login.ui.ThirdLoginActivity;
import com.chat.uikit.fragment.WealthFragment;

import my.vipchat.app.R;

/**
 * The launcher: the sign-in screen without a session, else the tab host, which shows the wealth
 * tab unless the server hides its entry.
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
        WealthFragment wealth = new WealthFragment();
        wealth.queryEntryVisible(visible -> {
            if (!visible || isDestroyed()) return;
            TextView tab = new TextView(this);
            tab.setText(R.string.wealth_tab);
            ((ViewGroup) findViewById(R.id.tabBar)).addView(tab);
            getSupportFragmentManager().beginTransaction().replace(R.id.tabContent, wealth).commitAllowingStateLoss();
        });
    }

    /** The shown tab's page handles back first; otherwise back leaves the tabs. */
    @Override
    public void onBackPressed() {
        Fragment tab = getSupportFragmentManager().findFragmentById(R.id.tabContent);
        if (tab instanceof WealthFragment) {
            ((WealthFragment) tab).handleBackPressed(super::onBackPressed);
        } else {
            super.onBackPressed();
        }
    }
}
