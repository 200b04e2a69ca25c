/*
 * Third-party login screen: a provider button gets an auth code from ThirdPartyAuthManager, opens
 * the provider's web login page with that code, then polls the auth status once a second for up to
 * ten minutes. When a check returns 200, the screen runs every registered login menu callback and
 * closes. A long press on the tip text opens password login. A button shown only when the server
 * config allows it stores a new API base URL.
 */
package com.chat.login.ui

import android.content.Intent
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import com.chat.base.act.WKWebViewActivity
import com.chat.base.base.WKBaseActivity
import com.chat.base.common.AppCommonManager
import com.chat.base.config.ApiBaseUrlHolder
import com.chat.base.config.AppConfig
import com.chat.base.config.WKSharedPreferencesUtil
import java.util.Locale
import loginres.LoginStrings
import loginbinding.ActivityThirdLoginBinding
import thirdauth.ThirdPartyAuthManager
import notifications.InputDialogManager
import events.EventBus
import menus.LoginMenuEntry

class ThirdLoginActivity : WKBaseActivity<ActivityThirdLoginBinding>() {

    /**
     * Set in openThirdLoginWebPage just before the timer starts; each tick of checkAuthStatus
     * reads it.
     */
    private lateinit var authCode: String

    private lateinit var countDownTimer: CountDownTimer

    override fun initData() {
        super.initData()
        // The API URL button stays hidden until a config arrives with can_modify_api_url equal to
        // 1; nothing here hides it again.
        AppCommonManager.instance().addConfigListener { _, _, config ->
            config?.let {
                if (it.can_modify_api_url == 1) {
                    wkVBinding.apiUrlBtn.visibility = View.VISIBLE
                }
            }

        }
    }

    override fun getViewBinding(): ActivityThirdLoginBinding {
        return ActivityThirdLoginBinding.inflate(layoutInflater)
    }

    override fun initListener() {
        wkVBinding.loginTipTv.setOnLongClickListener {
            startActivity(Intent(this, WKLoginActivity::class.java)) // 密码登录页面
            true
        }
        wkVBinding.giteeBtn.setOnClickListener {
            loginWithThirdParty("gitee")
        }

        wkVBinding.githubBtn.setOnClickListener {
            loginWithThirdParty("github")
        }

        wkVBinding.apiUrlBtn.setOnClickListener {
            val config = AppConfig.getInstance().config
            // The flag is checked again at click time, so a config that now has it at 0 blocks
            // editing.
            if (config == null || config.can_modify_api_url == 0) return@setOnClickListener
            val apiUrl = WKSharedPreferencesUtil.getInstance().getString("api_base_url")
            InputDialogManager.instance().show(
                this,
                getString(LoginStrings.apiUrlTitle),
                getString(LoginStrings.apiUrlHint),
                apiUrl,
                getString(LoginStrings.apiUrlConfirm),
                100
            ) {
                saveApiBaseUrl(it)
            }
        }

        //10分钟 10*60*1000
        countDownTimer = object : CountDownTimer(10 * 60 * 1000, 1000) {
            // Each one-second tick runs one status check, so up to about 600 checks fit in the ten
            // minutes; onFinish is empty, so polling just stops when the time runs out.
            override fun onTick(millisUntilFinished: Long) {
                checkAuthStatus()
            }

            override fun onFinish() {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Polling stops with the screen.
        countDownTimer.cancel()
    }

    override fun initView() {
        wkVBinding.loginTipTv.text = String.format(getString(LoginStrings.thirdLoginTip), getString(LoginStrings.appName))
    }

    private fun saveApiBaseUrl(apiUrl: String) {
        if (!TextUtils.isEmpty(apiUrl)) {
            var baseUrl = apiUrl
            if (!baseUrl.lowercase(Locale.getDefault()).startsWith("http")) baseUrl = "http://$baseUrl"
            WKSharedPreferencesUtil.getInstance().putString("api_base_url", baseUrl)
            // Posted so listeners can switch to the new base URL; empty input saves and posts
            // nothing.
            EventBus.getInstance().post("update_base_url", baseUrl)
        }
    }

    private fun loginWithThirdParty(type: String) {
        loadingPopup.show()
        loadingPopup.setMessage(getString(LoginStrings.loading))
        ThirdPartyAuthManager.instance()
            .requestLogin { code: Int, errMsg: String, authCode: String ->
                loadingPopup.dismiss()
                // A 200 reply with an empty auth code leaves the screen as it is, with the loading
                // popup already closed.
                if (code == 200) {
                    if (!TextUtils.isEmpty(authCode)) {
                        openThirdLoginWebPage(type, authCode)
                    }
                } else {
                    showToast(errMsg)
                }
            }
    }

    private fun openThirdLoginWebPage(type: String, authCode: String) {
        this.authCode = authCode
        val intent= Intent(this, WKWebViewActivity::class.java)
        // The URL is the base URL plus user/<type>?authcode=<code>; type github and code abc give
        // baseUrl + "user/github?authcode=abc".
        intent.putExtra("url", ApiBaseUrlHolder.baseUrl + "user/" + type + "?authcode=" + authCode)
        startActivity(intent)
        // Polling starts only after the web page has been launched with the code stored above.
        countDownTimer.start()
    }

    private fun checkAuthStatus() {
        ThirdPartyAuthManager.instance().checkStatus(authCode) { code, _ ->
            if (code == 200) {
                countDownTimer.cancel()
                runOnUiThread {

                    // 稍后执行登录菜单回调，然后关闭页面
                    Handler(Looper.myLooper()!!).postDelayed({
                        // login_menus is read from EventBus as a list of LoginMenuEntry; a missing
                        // or empty list goes straight to finish.
                        val menus = EventBus.getInstance().get("login_menus", null)
                                as List<LoginMenuEntry>?
                        if (menus != null && menus.size > 0) {
                            for (entry in menus) {
                                if (entry.callback != null) {
                                    entry.callback!!.onClick()
                                }
                            }
                        }

                        finish()
                    }, 200)
                }
            }
        }
    }
}
