/*
 * Hosts a local wallet web page in a restricted WebView and answers the page's requests through a
 * JavaScript bridge. The page's own files are served only from a fixed allowlist taken from the
 * app's assets, and every other request or navigation is refused. Each message the page posts
 * moves to the UI thread and is parsed as JSON with a numeric id and a method. The activity
 * answers by calling a reply function in the page with that same id. The WebView is built in
 * onResume and torn down in onPause, in onDestroy and on lock, and replies meant for a torn-down
 * WebView or for a different signed-in user are dropped.
 */
package com.chat.uikit.web3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.AppConfig;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import io.reactivex.rxjava3.core.Observable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import retrofit2.http.Body;
import retrofit2.http.POST;

import app.net.SimpleCallback;

import res.ColorIds;

import cache.ConfigCacheManager;

public final class Web3WalletActivity extends Activity {
    /**
     * Values accepted as params.action for the "api" method; any other action, or a missing one,
     * is rejected before a request is sent.
     */
    private static final Set<String> ALLOWED_ACTIONS = new HashSet<>(Arrays.asList(
            "config", "challenge", "bind", "bindings", "assets", "resources", "prepare", "broadcast", "status", "history",
            "receive", "packet_detail"
    ));
    /**
     * Relative paths the WebView may load under the virtual origin, each mapped to a file under
     * the web3wallet asset folder; a path with a query string or fragment does not match.
     */
    private static final Set<String> ALLOWED_ASSETS = new HashSet<>(Arrays.asList(
            "index.html", "wallet.js", "wallet.css", "wallet-mainnet.css", "bootstrap.js", "icons/account_balance_wallet.svg", "icons/arrow_back.svg", "icons/backspace.svg", "icons/bolt.svg",
            "icons/content_copy.svg", "icons/currency_exchange.svg", "icons/history.svg", "icons/key.svg",
            "icons/lock.svg", "icons/network_check.svg", "icons/north_east.svg", "icons/qr_code_2.svg",
            "icons/receipt_long.svg", "icons/refresh.svg", "icons/send_money.svg", "icons/settings.svg",
            "icons/shield_lock.svg", "icons/south_west.svg", "icons/visibility.svg", "icons/trx.png",
            "icons/usdt.png"
    ));
    /**
     * Sends every "api" request for the life of the activity.
     */
    private final WalletActionModel actionModel = new WalletActionModel();
    /**
     * Signed-in user id read in onCreate; later steps compare it with the current one, so a user
     * switch stops the wallet.
     */
    private String uid;
    private WebView webView;
    private LinearLayout container;

    // HMAC of the uid under a non-exportable keystore key, as lowercase hex.
    private String deviceSecret() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        // The key is created once under a fixed alias and then reused, so the same uid always
        // gives the same 64-character result on this device; only the HMAC output leaves the
        // keystore.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("vipchat.wallet.device-secret.v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("vipchat.wallet.device-secret.v1", KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            generator.generateKey();
        }
        SecretKey key = (SecretKey) keyStore.getKey("vipchat.wallet.device-secret.v1", null);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        byte[] digest = mac.doFinal(("vipchat-wallet:" + uid).getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(64);
        for (byte item : digest) {
            // %02x prints a byte as its unsigned value in two digits, so byte -1 becomes "ff" and
            // the 32-byte digest gives 64 characters.
            builder.append(String.format("%02x", item));
        }
        // Only the raw digest array is cleared; the returned hex string still holds the same
        // value.
        java.util.Arrays.fill(digest, (byte) 0);
        return builder.toString();
    }

    private AtomicFile walletFile() throws NoSuchAlgorithmException {
        // The file name is the SHA-256 hex of the uid, so each user gets one vault, named web3-
        // plus 64 hex digits plus .json, kept in the no-backup directory.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(uid.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder("web3-");
        for (byte item : hash) {
            name.append(String.format("%02x", item));
        }
        name.append(".json");
        // AtomicFile lets save replace the stored file only after a full write has finished.
        return new AtomicFile(new File(getNoBackupFilesDir(), name.toString()));
    }

    private void destroyWebView() {
        // The field is cleared before teardown, so pending replies, which compare their captured
        // WebView with this field, are dropped instead of reaching a destroyed view.
        WebView current = webView;
        webView = null;
        if (current != null) {
            current.removeJavascriptInterface("VIPchatWallet");
            current.stopLoading();
            // The view is taken out of the layout and given a blank page before destroy, so it
            // holds no wallet page or history when released.
            container.removeView(current);
            current.loadUrl("about:blank");
            current.clearHistory();
            current.destroy();
        }
    }

    private void handleMessage(String value) {
        WebView currentWebView = webView;
        // A message that arrives after the WebView is gone, or after the signed-in user changed,
        // closes the activity and sends no reply.
        if (currentWebView == null || !uid.equals(AppConfig.getInstance().getUid())) {
            finish();
            return;
        }
        // Stays empty if parsing fails before the id is read, so such failures reach the page with
        // an empty id.
        String id = "";
        try {
            JSONObject message = JSON.parseObject(value);
            id = message.getString("id");
            // The id must be 1 to 10 digits; a malformed id gets no reply at all.
            if (id == null || !id.matches("[0-9]{1,10}")) return;
            JSONObject params = message.getJSONObject("params");
            // A missing method makes the switch throw, which ends in the generic error reply
            // below.
            switch (message.getString("method")) {
                case "load": {
                    AtomicFile file = walletFile();
                    // With no file yet, the page receives an empty object; otherwise it gets back
                    // exactly what the last save stored.
                    JSONObject wallet = file.getBaseFile().exists()
                            ? JSON.parseObject(new String(file.readFully(), StandardCharsets.UTF_8))
                            : new JSONObject();
                    replyToJs(currentWebView, id, wallet, null);
                    return;
                }
                case "save": {
                    JSONObject vault = params == null ? null : params.getJSONObject("vault");
                    // && binds tighter than ||, so the vault is rejected when it is absent, when
                    // its version is neither 1 nor 2, or when its ciphertext is not 64 to 2048
                    // lowercase hex characters; a missing ciphertext throws and also ends in the
                    // error reply.
                    if (vault == null || vault.getIntValue("version") != 1 && vault.getIntValue("version") != 2
                            || !vault.getString("ciphertext").matches("[0-9a-f]{64,2048}")) {
                        throw new IllegalArgumentException();
                    }
                    AtomicFile file = walletFile();
                    FileOutputStream output = null;
                    try {
                        output = file.startWrite();
                        // The whole params object is stored, not only the vault, and load returns
                        // it unchanged.
                        output.write(params.toJSONString().getBytes(StandardCharsets.UTF_8));
                        file.finishWrite(output);
                    } catch (Exception writeError) {
                        if (output != null) {
                            // Discards the partial write so the previous file stays in place, then
                            // rethrows so the generic error reply is sent.
                            file.failWrite(output);
                        }
                        throw writeError;
                    }
                    replyToJs(currentWebView, id, new JSONObject(), null);
                    return;
                }
                case "session":
                    JSONObject session = new JSONObject();
                    session.put("uid", uid);
                    // Recomputed on every call from the keystore key and the uid.
                    session.put("deviceSecret", deviceSecret());
                    replyToJs(currentWebView, id, session, null);
                    return;
                case "lock":
                    // Reloads the page from scratch and drops its in-memory state; no reply is
                    // sent, because the WebView that asked no longer exists.
                    destroyWebView();
                    createWebView();
                    return;
                case "api": {
                    // The size limit counts characters of the serialized params: 256 * 1024 =
                    // 262,144.
                    if (params == null || !ALLOWED_ACTIONS.contains(params.getString("action")) || params.toJSONString().length() > 256 * 1024) {
                        throw new IllegalArgumentException();
                    }
                    // The callback holds the activity only weakly, so a slow request does not keep
                    // a finished activity alive; if the reference has been cleared, the reply is
                    // dropped.
                    WeakReference<Web3WalletActivity> activityRef = new WeakReference<>(this);
                    String callbackId = id;
                    // The captured WebView travels with the callback, so replyToJs drops the
                    // answer if the WebView was rebuilt while the request was in flight.
                    actionModel.send(params, new SimpleCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            // The response is cast to JSONObject, the type declared by the
                            // service's Observable.
                            onResult((JSONObject) response);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            Web3WalletActivity activity = activityRef.get();
                            if (activity != null) sendReply(activity, currentWebView, callbackId, null, message);
                        }

                        // Not an override; a plain helper called from onSuccess.
                        public void onResult(JSONObject response) {
                            Web3WalletActivity activity = activityRef.get();
                            if (activity != null) sendReply(activity, currentWebView, callbackId, response, null);
                        }
                    });
                    return;
                }
                case "share": {
                    String summary = params == null ? null : params.getString("text");
                    // The text must be at most 4,096 characters and start with one of three fixed
                    // prefixes, so the page cannot share arbitrary text.
                    if (summary == null || summary.length() > 4096 || !summary.startsWith("【VIPchat Web3 收款")
                            && !summary.startsWith("【VIPchat Web3 交易")
                            && !summary.startsWith("【VIPchat 链上红包")) throw new IllegalArgumentException();
                    String callbackId = id;
                    // The user sees the exact text and must confirm it; both the cancel button and
                    // dismissing the dialog answer the page with a cancellation error.
                    new AlertDialog.Builder(this)
                            .setTitle("分享公开钱包信息")
                            .setMessage(summary)
                            .setNegativeButton("取消", (dialog, ignored) -> onShareCancelled(currentWebView, callbackId, dialog, ignored))
                            .setPositiveButton("确认分享", (dialog, ignored) -> onShareConfirmed(summary, currentWebView, callbackId, dialog, ignored))
                            .setOnCancelListener(dialog -> onShareCancelled(currentWebView, callbackId, dialog, 0))
                            .show();
                    return;
                }
                case "copy":
                    String address = params == null ? null : params.getString("text");
                    if (address == null || !address.matches("T[1-9A-HJ-NP-Za-km-z]{33}")) {
                        throw new IllegalArgumentException();
                    }
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("TRON 地址", address));
                    replyToJs(currentWebView, id, new JSONObject(), null);
                    return;
                default:
                    // Unknown methods get the generic error reply.
                    throw new IllegalArgumentException();
            }
        } catch (Exception ignored) {
            // Every failure in any branch, including storage, keystore and validation errors, maps
            // to one fixed message, so the page never receives exception details.
            replyToJs(currentWebView, id, null, "本地钱包操作失败，请检查存储或重新打开钱包");
        }
    }

    /**
     * Static entry used by the network callbacks, which reach the activity only through a weak
     * reference.
     */
    static void sendReply(Web3WalletActivity activity, WebView currentWebView, String callbackId, Object response, String error) {
        activity.replyToJs(currentWebView, callbackId, response, error);
    }

    private void onShareCancelled(WebView currentWebView, String callbackId, DialogInterface ignored, int position) {
        // The position is 0 when this is called from the cancel listener.
        replyToJs(currentWebView, callbackId, null, "已取消分享");
    }

    private void onShareConfirmed(String summary, WebView currentWebView, String callbackId, DialogInterface ignored, int position) {
        // With a non-empty channel id extra, the summary is sent as a text message into that chat,
        // using channel_type or 1 if that extra is absent; otherwise the system share sheet is
        // used.
        String channelId = getIntent().getStringExtra("channel_id");
        if (channelId != null && !channelId.isEmpty()) {
            WKIM.getInstance().getMsgManager().send(
                    new WKTextContent(summary),
                    new WKChannel(channelId, (byte) getIntent().getIntExtra("channel_type", 1))
            );
            replyToJs(currentWebView, callbackId, new JSONObject(), null);
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, summary);
            // The reply is queued before the chooser opens, while this WebView is still current;
            // once the activity pauses, onPause destroys the WebView and later replies are
            // dropped.
            replyToJs(currentWebView, callbackId, new JSONObject(), null);
            startActivity(Intent.createChooser(intent, "分享收款信息"));
        }
    }

    private void onBackHandled(String result) {
        // The page returns "true" when it handled back itself; any other result falls back to the
        // default back behaviour, unless the activity is already finishing.
        if (!"true".equals(result) && !isFinishing()) super.onBackPressed();
    }

    private void onBackButtonClicked(View ignored) {
        handleBack();
    }

    private void handleBack() {
        WebView currentWebView = webView;
        // Without a WebView, for example between onPause and onResume, back behaves normally.
        if (currentWebView == null) {
            super.onBackPressed();
            return;
        }
        // Boolean(...) makes the script yield true or false even when the page defines no handler,
        // so the result is "true" only when the page took the event.
        currentWebView.evaluateJavascript(
                "Boolean(window.vipchatHandleBack && window.vipchatHandleBack())",
                result -> onBackHandled(result)
        );
    }

    static Set<String> allowedAssets() {
        // Returns the shared static set itself.
        return ALLOWED_ASSETS;
    }

    private void createWebView() {
        // Each call builds a new WebView with a new bridge and adds it to the container, so
        // replacing a WebView must first go through destroyWebView.
        webView = new WebView(this);
        webView.setBackgroundColor(ContextCompat.getColor(this, ColorIds.pageBackground));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Storage, file and content access are off, network loads are blocked and the cache is
        // unused, so the page can reach only what shouldInterceptRequest serves.
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setBlockNetworkLoads(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Keeps the autofill service away from this view and its children.
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        // This bridge's postMessage is the page's only route into handleMessage.
        webView.addJavascriptInterface(new WalletJsBridge(), "VIPchatWallet");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation is refused, so the page can never leave the loaded document.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Only bundled assets under the virtual origin are served; everything else is refused.
                String path = url.startsWith("https://wallet.vipchat.invalid/") ? url.substring(31) : "";
                if (allowedAssets().contains(path) && "GET".equals(request.getMethod())) {
                    // The MIME type is chosen by file extension; .js and any other ending fall to
                    // application/javascript.
                    String mimeType = path.endsWith(".html") ? "text/html"
                            : path.endsWith(".css") ? "text/css"
                            : path.endsWith(".svg") ? "image/svg+xml"
                            : path.endsWith(".png") ? "image/png" : "application/javascript";
                    try {
                        return new WebResourceResponse(mimeType, "utf-8", getAssets().open("web3wallet/" + path));
                    } catch (Exception ignored) {
                        // Fall through to the generic deny response below.
                    }
                }
                // Non-GET requests, unlisted paths and assets that fail to open all get an empty
                // 403 response.
                return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", null,
                        new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After every load, including the reload on lock, the theme is applied by setting
                // data-theme on the page's root element.
                boolean isDark = ConfigCacheManager.isDarkMode(Web3WalletActivity.this);
                view.evaluateJavascript(
                        "document.documentElement.dataset.theme='" + (isDark ? "dark" : "light") + "'",
                        null);
            }
        });
        container.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        webView.loadUrl("https://wallet.vipchat.invalid/index.html");
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        int pageColor = ContextCompat.getColor(this, ColorIds.pageBackground);
        getWindow().setStatusBarColor(pageColor);
        getWindow().setNavigationBarColor(pageColor);
        // Dark status bar icons are requested only in light mode, so the icons stay readable
        // against the page colour.
        getWindow().getDecorView().setSystemUiVisibility(
                ConfigCacheManager.isDarkMode(this)
                        ? 0
                        : android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        uid = AppConfig.getInstance().getUid();
        // With no signed-in user the activity ends; container stays null, so onResume builds no
        // WebView.
        if (uid == null || uid.isEmpty()) {
            finish();
            return;
        }
        // One density unit rounded to whole pixels, at least 1; a density of 2.75 gives 3, which
        // makes the back button 48 * 3 = 144 px tall with 48 px side padding.
        int padding = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(pageColor);
        TextView backButton = new TextView(this);
        backButton.setText("‹  返回");
        backButton.setTextSize(16);
        backButton.setTextColor(ContextCompat.getColor(this, ColorIds.primaryText));
        backButton.setBackgroundColor(pageColor);
        backButton.setGravity(Gravity.CENTER_VERTICAL);
        backButton.setPadding(16 * padding, 0, 16 * padding, 0);
        backButton.setOnClickListener(clicked -> onBackButtonClicked(clicked));
        container.addView(backButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                48 * padding));
        // No WebView is added here; onResume adds it beneath the back button.
        setContentView(container);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new WebView is built on every resume after onPause destroyed the last one, but only
        // while the same user is signed in.
        if (container != null && webView == null && uid.equals(AppConfig.getInstance().getUid())) {
            createWebView();
        }
    }

    @Override
    protected void onPause() {
        // Tearing the WebView down on every pause drops the page's unlocked state whenever the
        // activity leaves the foreground.
        destroyWebView();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyWebView();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The page gets the first chance to handle back.
        handleBack();
    }

    static final class WalletActionModel extends WKBaseModel {
        void send(JSONObject params, SimpleCallback callback) {
            // The params object becomes the body of a POST to web3/action; request and
            // createService come from the base model.
            request(createService(WalletActionService.class).action(params), callback);
        }
    }

    interface WalletActionService {
        @POST("web3/action")
        Observable<JSONObject> action(@Body JSONObject params);
    }

    private final class WalletJsBridge {
        @JavascriptInterface
        public void postMessage(String value) {
            // WebView calls this on a background thread; a null value or one over 1,048,576
            // characters is dropped silently, with no reply.
            if (value == null || value.length() > 1024 * 1024) return;
            // Moves the work to the UI thread, where handleMessage and all WebView calls must run.
            runOnUiThread(() -> dispatch(value));
        }

        private void dispatch(String value) {
            handleMessage(value);
        }
    }

    private void replyToJs(WebView currentWebView, String id, Object result, String error) {
        // Replies are dropped when their WebView has been replaced, when the activity is finishing
        // or when the user has changed.
        if (currentWebView != webView || isFinishing() || !uid.equals(AppConfig.getInstance().getUid())) return;
        // Each argument is JSON-encoded, so strings arrive quoted and escaped and null stays null;
        // id "7" with an empty result and no error produces a call with ("7",{},null).
        currentWebView.evaluateJavascript(
                "window.vipchatReply(" + JSON.toJSONString(id)
                        + "," + JSON.toJSONString(result) + "," + JSON.toJSONString(error) + ")",
                null);
    }
}
