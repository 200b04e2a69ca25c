/*
 * Builds each screen's page in code: a vertical LinearLayout holding a title bar above the
 * subclass's binding root. onCreate fixes the call order. getViewBinding runs first, then
 * initPresenter, setTitle, getRightTvText, initView, initListener and initData. As a result, views
 * exist before listeners are set, and listeners before data loads. Every hook is empty by default,
 * so subclasses override only what they need. The shared loadingPopup is created in onCreate and
 * dismissed in onDestroy.
 */
package com.chat.base.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import notifications.DensityUtils;

/**
 * Base of the app's screens: a title bar (back, title, optional right action) above the view
 * binding's root, a loading popup, and the lifecycle getViewBinding, initPresenter, setTitle,
 * initView, initListener, initData.
 */
public abstract class WKBaseActivity<VB extends ViewBinding> extends AppCompatActivity {
    protected VB wkVBinding;
    protected ProgressDialog loadingPopup;

    protected abstract VB getViewBinding();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the page is built, because the binding's root goes into it. wkVBinding is
        // set for every later hook.
        wkVBinding = getViewBinding();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        int padding = DensityUtils.dpToPx(12f);
        titleBar.setPadding(padding, padding, padding, padding);
        TextView backTv = new TextView(this);
        backTv.setText("‹");
        backTv.setTextSize(22f);
        backTv.setOnClickListener(v -> finish());
        TextView titleTv = new TextView(this);
        titleTv.setTextSize(18f);
        titleTv.setPadding(padding, 0, padding, 0);
        TextView rightTv = new TextView(this);
        titleBar.addView(backTv);
        titleBar.addView(titleTv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        titleBar.addView(rightTv);
        page.addView(titleBar);
        // A height of 0 with weight 1 lets the content take all the height the title bar leaves.
        page.addView(wkVBinding.getRoot(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(page);
        loadingPopup = new ProgressDialog(this);
        // Not cancelable, so the back key cannot hide it. Callers must dismiss it themselves on
        // success and on failure.
        loadingPopup.setCancelable(false);
        initPresenter();
        setTitle(titleTv);
        // The default empty string leaves the right text blank and without a click listener.
        String rightText = getRightTvText(rightTv);
        if (!TextUtils.isEmpty(rightText)) {
            rightTv.setText(rightText);
            rightTv.setOnClickListener(v -> rightLayoutClick());
        }
        // Hidden only when both title and right text are empty. For example, a screen overriding
        // neither hook shows its content with no back arrow.
        titleBar.setVisibility(TextUtils.isEmpty(titleTv.getText()) && TextUtils.isEmpty(rightText) ? View.GONE : View.VISIBLE);
        initView();
        initListener();
        initData();
    }

    protected void initPresenter() {
    }

    protected void setTitle(TextView titleTv) {
    }

    protected String getRightTvText(TextView textView) {
        return "";
    }

    protected void rightLayoutClick() {
    }

    protected void initView() {
    }

    protected void initListener() {
    }

    protected void initData() {
    }

    protected void initAdapter(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the popup from staying attached to the window of a destroyed
        // activity.
        loadingPopup.dismiss();
        super.onDestroy();
    }
}
