/*
 * Checks the wealth tab of the main tab screen. Its WebView fragment loads a local page, its
 * request interception serves only GET requests for that page, and a JavaScript bridge answers
 * session, copy and api calls. Bridge messages go in through TestHost.postToBridge, and each reply
 * is read with lastReply as a JSON array of id, result and error. Back presses go first to the
 * page's handler, and the activity finishes only once the page answers false. A second test turns
 * the server's visibility flag off and restores it afterwards.
 */
package com.chat.uikit.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestHost.await;
import static testsupport.TestHost.lastReply;
import static testsupport.TestHost.postToBridge;
import static testsupport.TestHost.request;

import android.content.ClipboardManager;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.chat.uikit.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import my.vipchat.app.R;
import stub.Web3Api;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class WealthFragmentTest {
    private static final String ADDRESS = "TLa2f6VPqDgRE67v1736s7bJ8Ray5wYjU7";

    @Test
    public void theWealthTabServesItsPageAnswersTheBridgeAndOffersBackToThePage() throws Exception {
        TestHost.signIn("10001");
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // The fragment attaches asynchronously, so the test waits for it before reading the tab
        // bar and the page.
        await(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.tabContent) != null);
        assertEquals("致富宝", ((TextView) ((ViewGroup) tabs.findViewById(R.id.tabBar)).getChildAt(0)).getText().toString());
        WebView page = (WebView) tabs.getSupportFragmentManager().findFragmentById(R.id.tabContent).getView();

        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("https://wealth.app.example/wealth.html", url);
        WebResourceResponse served = request(page, "GET", url);
        assertEquals("text/html", served.getMimeType());
        assertTrue(new String(served.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<script src=\"wealth.js\">"));
        // Only a GET of the loaded page is served; any other path or method gets 403.
        assertEquals(403, request(page, "GET", "https://wealth.app.example/index.html").getStatusCode());
        assertEquals(403, request(page, "POST", url).getStatusCode());

        // The session call puts the signed-in user's uid in the result slot.
        postToBridge(page, "{\"id\":\"1\",\"method\":\"session\",\"params\":{}}");
        assertEquals("10001", lastReply(page).getJSONObject(1).getString("uid"));
        postToBridge(page, "{\"id\":\"2\",\"method\":\"copy\",\"params\":{\"text\":\"" + ADDRESS + "\"}}");
        // A successful copy replies with an empty object and a null error, and the text lands on
        // the system clipboard.
        assertEquals("[\"2\",{},null]", lastReply(page).toJSONString());
        ClipboardManager clipboard = tabs.getSystemService(ClipboardManager.class);
        assertEquals(ADDRESS, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Allowed api actions go to the server and are answered later, so the test waits for reply
        // id 3 before reading the echoed product and amount.
        postToBridge(page, "{\"id\":\"3\",\"method\":\"api\",\"params\":{\"action\":\"wealth_create_order\",\"params\":{\"product\":\"solar\",\"amount\":500}}}");
        await(() -> lastReply(page).getString(0).equals("3"));
        assertEquals("solar", lastReply(page).getJSONObject(1).getString("product"));
        assertEquals(500, lastReply(page).getJSONObject(1).getIntValue("amount"));
        // An action outside the whitelist is not forwarded: the page gets the generic error.
        postToBridge(page, "{\"id\":\"4\",\"method\":\"api\",\"params\":{\"action\":\"broadcast\",\"params\":{}}}");
        JSONArray refused = lastReply(page);
        assertEquals("4", refused.getString(0));
        assertNull(refused.get(1));
        assertEquals("致富宝操作失败，请稍后重试", refused.getString(2));

        // Back is first offered to the page through evaluated script; the activity stays open
        // while the callback reports true, and finishes once it reports false.
        tabs.onBackPressed();
        assertEquals("Boolean(window.vipchatHandleBack && window.vipchatHandleBack())", shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(tabs.isFinishing());
        tabs.onBackPressed();
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void anEntryTheServerHidesIsNotVisible() throws Exception {
        TestHost.signIn("10001");
        Web3Api web3 = TestHost.servers().web3;
        web3.wealthEntryVisible = false;
        try {
            // A one-element array lets the lambda record the callback's value, and null means it
            // has not been called yet.
            Boolean[] visible = {null};
            new WealthFragment().queryEntryVisible(value -> visible[0] = value);
            await(() -> visible[0] != null);
            assertFalse(visible[0]);
        } finally {
            web3.wealthEntryVisible = true;
        }
    }
}
