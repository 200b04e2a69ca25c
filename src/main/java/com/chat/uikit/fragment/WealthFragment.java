/*
 * Hosts a page packaged in the app's assets inside a WebView and answers its requests through one
 * JavaScript bridge. The WebViewClient serves only listed asset paths under a fixed virtual
 * origin, returns 403 for everything else and cancels every navigation. Page messages arrive in
 * postMessage on the WebView's bridge thread and are moved to the UI thread. handleMessage then
 * answers each one by its id through sendReply, which calls window.vipchatReply in the page. The
 * webView and uid fields are shared state: sendReply drops any reply once the view has been
 * replaced or destroyed, the fragment is detached or the logged-in uid has changed. Hosts call
 * handleBackPressed and queryEntryVisible from outside.
 */
package com.chat.uikit.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.AppConfig;

import app.net.ISGRequestCallback;

import cache.ConfigCacheManager;

import io.reactivex.rxjava3.core.Observable;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import res.ColorIds;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 致富宝页面。
 * <p>
 * WebView 通过本地 assets 加载内置页面，并与 Fragment 只通过 action 白名单、
 * id 回包交换消息；WebView 不直接访问钱包服务和原生能力。
 */
public final class WealthFragment extends Fragment {
    /**
     * Only these action names may be forwarded to the backend by "api" messages from the page.
     */
    private static final Set<String> allowedActions = new HashSet<>(Arrays.asList(
            "wealth_config",
            "wealth_create_order",
            "wealth_orders",
            "wealth_order"
    ));

    /**
     * Exact relative paths that may be served; each is read from the web3wallet folder in assets.
     */
    private static final Set<String> allowedAssets = new HashSet<>(Arrays.asList(
            "wealth.html",
            "wealth.js",
            "wealth.css",
            "wealth-bootstrap.js",
            "icons/arrow_back.svg",
            "icons/north_east.svg",
            "icons/receipt_long.svg",
            "wealth-assets/wind-hero.png",
            "wealth-assets/solar-power.png",
            "wealth-assets/compute-token.png"
    ));

    private WebView webView;
    /**
     * Shared by bridge requests and queryEntryVisible.
     */
    private final WealthApiModel model = new WealthApiModel();
    /**
     * The uid at view creation; sendReply compares it with the current uid.
     */
    private String uid = "";

    public interface VisibilityCallback {
        void onResult(boolean visible);
    }

    /**
     * Posts the given JSON unchanged to the web3/action endpoint and reports the outcome through
     * WKBaseModel.request.
     */
    static final class WealthApiModel extends WKBaseModel {
        void send(JSONObject params, ISGRequestCallback<JSONObject> callback) {
            request(
                    WKBaseModel.createService(WealthApi.class).postAction(params),
                    callback
            );
        }
    }

    interface WealthApi {
        @POST("web3/action")
        Observable<JSONObject> postAction(@Body JSONObject params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        uid = AppConfig.getInstance().getUid();
        webView = new WebView(context);
        webView.setBackgroundColor(ContextCompat.getColor(context, ColorIds.pageBackground));
        WebSettings settings = webView.getSettings();
        // JavaScript stays on for the bridge, while storage, file and content access, network
        // loads, popups and caching are all turned off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Exposed to the page as window.VIPchatWallet and removed again in onDestroyView.
        webView.addJavascriptInterface(new WealthJsBridge(), "VIPchatWallet");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (isAdded()) {
                    boolean night = ConfigCacheManager.isDarkMode(requireContext());
                    // The theme is pushed as a data-theme attribute once loading finishes, and
                    // only while the fragment is attached.
                    view.evaluateJavascript("document.documentElement.dataset.theme='" + (night ? "dark" : "light") + "'", null);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // The path is the URL with the origin prefix cut off, so the prefix plus
                // "wealth.js" becomes "wealth.js". A query string or another origin gives a path
                // that is not in the set.
                String path = uri.toString().startsWith("https://wealth.app.example/")
                        ? uri.toString().substring("https://wealth.app.example/".length())
                        : "";
                if (allowedAssets.contains(path) && "GET".equals(request.getMethod())) {
                    // The MIME type is chosen by extension, and anything that is not html, css,
                    // svg or png is served as JavaScript.
                    String mimeType = path.endsWith(".html")
                            ? "text/html"
                            : path.endsWith(".css")
                                ? "text/css"
                                : path.endsWith(".svg")
                                    ? "image/svg+xml"
                                    : path.endsWith(".png")
                                        ? "image/png"
                                        : "application/javascript";
                    // If the asset cannot be opened, the request falls through to the 403
                    // response.
                    try {
                        return new WebResourceResponse(
                                mimeType,
                                "utf-8",
                                requireContext().getAssets().open("web3wallet/" + path)
                        );
                    } catch (Exception ignored) {
                    }
                }
                // Non-listed paths and methods other than GET get an empty 403 body.
                return new WebResourceResponse(
                        "text/plain",
                        "utf-8",
                        403,
                        "Blocked",
                        null,
                        new ByteArrayInputStream(new byte[0])
                );
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, so the page cannot leave itself.
                return true;
            }
        });
        webView.loadUrl("https://wealth.app.example/wealth.html");
        return webView;
    }

    @Override
    public void onDestroyView() {
        // The field is cleared first so that late handleMessage and sendReply calls see null or a
        // mismatch and do nothing.
        WebView view = webView;
        webView = null;
        if (view != null) {
            view.removeJavascriptInterface("VIPchatWallet");
            view.stopLoading();
            view.loadUrl("about:blank");
            view.clearHistory();
            view.destroy();
        }
        super.onDestroyView();
    }

    private final class WealthJsBridge {
        @JavascriptInterface
        public void postMessage(String payload) {
            // A null payload, one longer than 262144 characters, or a missing activity is dropped
            // silently, with no reply.
            if (payload == null || payload.length() > 262144 || getActivity() == null) {
                return;
            }
            // The message is handed to the UI thread, where the WebView and fragment state are
            // used.
            getActivity().runOnUiThread(() -> WealthFragment.this.handleMessage(payload));
        }
    }

    private void handleMessage(String payload) {
        WebView view = webView;
        if (view == null) {
            return;
        }
        String id = "";
        try {
            JSONObject message = JSON.parseObject(payload);
            id = message.getString("id");
            // Without an id of 1 to 10 digits the message is ignored with no reply. For example
            // "42" is accepted and "abc" is dropped.
            if (id == null || !id.matches("[0-9]{1,10}")) {
                return;
            }
            JSONObject params = message.getJSONObject("params");
            String type = message.getString("method");
            // "session" returns the uid captured at view creation.
            if ("session".equals(type)) {
                JSONObject result = new JSONObject();
                result.put("uid", uid);
                sendReply(view, id, result, null);
                return;
            }
            if ("copy".equals(type)) {
                String text = params.getString("text");
                // Only text shaped like a TRON address is copied: "T" followed by 33 base58
                // characters. A null params object throws here and ends in the generic error
                // reply.
                if (text == null || !text.matches("T[1-9A-HJ-NP-Za-km-z]{33}")) {
                    throw new IllegalArgumentException();
                }
                ClipboardManager clipboardManager = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("TRON 地址", text));
                sendReply(view, id, new JSONObject(), null);
                return;
            }
            // Any other method, missing params or an unlisted action becomes the generic error. An
            // allowed params object is forwarded whole.
            if (!"api".equals(type) || params == null || !allowedActions.contains(params.getString("action"))) {
                throw new IllegalArgumentException();
            }
            // The callbacks reach the fragment through a weak reference, so the reply is dropped
            // if the fragment has been collected.
            WeakReference<WealthFragment> fragment = new WeakReference<>(this);
            String requestId = id;
            model.send(params, new ISGRequestCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    WealthFragment current = fragment.get();
                    if (current != null) {
                        current.sendReply(view, requestId, result, null);
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    WealthFragment current = fragment.get();
                    if (current != null) {
                        current.sendReply(view, requestId, null, msg);
                    }
                }
            });
        } catch (Exception e) {
            // Any parse or validation error is answered with the id read so far, which is empty if
            // parsing failed.
            sendReply(view, id, null, "致富宝操作失败，请稍后重试");
        }
    }

    private void sendReply(WebView view, String id, Object result, String error) {
        // Replies are dropped after the view has been swapped or destroyed, after detachment, or
        // once another user is logged in.
        if (view != webView || !isAdded() || !uid.equals(AppConfig.getInstance().getUid())) {
            return;
        }
        // JSON.toJSONString turns each argument into a JavaScript literal, and a null becomes
        // null.
        view.evaluateJavascript(
                "window.vipchatReply(" + JSON.toJSONString(id) + "," + JSON.toJSONString(result) + "," + JSON.toJSONString(error) + ")",
                null
        );
    }

    /**
     * Asks the page to handle back first; exitTabs runs when there is no view or the page does not
     * return true.
     */
    public void handleBackPressed(Runnable exitTabs) {
        WebView view = webView;
        if (view == null) {
            exitTabs.run();
            return;
        }
        view.evaluateJavascript(
                "Boolean(window.vipchatHandleBack && window.vipchatHandleBack())",
                value -> runUnlessHandled(exitTabs, value)
        );
    }

    private void runUnlessHandled(Runnable exitTabs, String value) {
        // evaluateJavascript reports the Boolean as the string "true" or "false"; nothing runs
        // once the fragment is detached.
        if (!"true".equals(value) && isAdded()) {
            exitTabs.run();
        }
    }

    /**
     * Sends a wealth_config request. The entry counts as visible unless entryVisible is explicitly
     * false, so a null result or a missing field gives true. On failure the callback is not
     * called.
     */
    public void queryEntryVisible(VisibilityCallback callback) {
        JSONObject params = new JSONObject();
        params.put("action", "wealth_config");
        params.put("params", new JSONObject());
        model.send(params, new ISGRequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                Boolean visible = result == null ? null : result.getBoolean("entryVisible");
                callback.onResult(visible == null || visible);
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
    }
}
