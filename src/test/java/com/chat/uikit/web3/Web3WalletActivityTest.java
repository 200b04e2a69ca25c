/*
 * Exercises the wallet screen, which hosts a WebView and answers JSON requests that the page posts
 * to a native bridge. Each request carries an id, a method and params; the reply read back through
 * lastReply is an array of id, result and error, and asynchronous answers are polled with await.
 * The tests cover asset serving, the session, copy, api, lock, save, load and share methods,
 * storage kept per uid, handing the back key to the page first, and closing the wallet when the
 * signed-in uid changes.
 */
package com.chat.uikit.web3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestHost.await;
import static testsupport.TestHost.lastReply;
import static testsupport.TestHost.postToBridge;
import static testsupport.TestHost.request;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.AppConfig;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class Web3WalletActivityTest {
    private static final String ADDRESS = "TLa2f6VPqDgRE67v1736s7bJ8Ray5wYjU7";

    private static Web3WalletActivity open(Intent intent) {
        return Robolectric.buildActivity(Web3WalletActivity.class, intent).setup().get();
    }

    /** The page's view: the second child of the wallet's column, below the back bar. */
    private static WebView page(Web3WalletActivity wallet) {
        ViewGroup content = wallet.findViewById(android.R.id.content);
        // The content frame's first child is the wallet's column; index 1 skips the back bar at
        // index 0, so reordering that layout would make this cast fail.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void thePageIsServedAndItsBridgeAnswersSessionCopyApiAndLock() throws Exception {
        TestHost.signIn("10001");
        Web3WalletActivity wallet = open(null);
        WebView page = page(wallet);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page is loaded from a fixed https origin on the reserved .invalid domain, and
        // requests under that origin are answered with a MIME type that follows the file
        // extension.
        assertEquals("https://wallet.vipchat.invalid/index.html", url);
        assertEquals("text/html", request(page, "GET", url).getMimeType());
        assertEquals("application/javascript", request(page, "GET", "https://wallet.vipchat.invalid/wallet.js").getMimeType());

        postToBridge(page, "{\"id\":\"1\",\"method\":\"session\",\"params\":{}}");
        JSONObject session = lastReply(page).getJSONObject(1);
        assertEquals("10001", session.getString("uid"));
        // The session reply carries the signed-in uid and a 64-character lowercase hex secret,
        // which is 32 bytes.
        assertTrue(session.getString("deviceSecret").matches("[0-9a-f]{64}"));
        // The device secret comes from the kept keystore key, so it stays the same.
        postToBridge(page, "{\"id\":\"2\",\"method\":\"session\",\"params\":{}}");
        assertEquals(session.getString("deviceSecret"), lastReply(page).getJSONObject(1).getString("deviceSecret"));
        // A bad id is dropped without a reply.
        String before = shadowOf(page).getLastEvaluatedJavascript();
        postToBridge(page, "{\"id\":\"x3\",\"method\":\"session\",\"params\":{}}");
        // assertSame on the last evaluated script shows that no JavaScript ran at all, since any
        // reply would evaluate a new string; an id such as x3 is therefore dropped.
        assertSame(before, shadowOf(page).getLastEvaluatedJavascript());

        postToBridge(page, "{\"id\":\"4\",\"method\":\"copy\",\"params\":{\"text\":\"" + ADDRESS + "\"}}");
        // Copy puts the text on the clipboard and answers with an empty result object and a null
        // error.
        assertEquals("[\"4\",{},null]", lastReply(page).toJSONString());
        assertEquals(ADDRESS, wallet.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        postToBridge(page, "{\"id\":\"5\",\"method\":\"api\",\"params\":{\"action\":\"challenge\",\"params\":{\"address\":\"" + ADDRESS + "\"}}}");
        // The api method answers asynchronously, so the test waits until the last reply carries id
        // 5; the challenge text then contains the requested address.
        await(() -> lastReply(page).getString(0).equals("5"));
        assertTrue(lastReply(page).getJSONObject(1).getString("challenge").contains(ADDRESS));

        // Lock answers nothing: the page's view is replaced by a fresh one that loads the page again.
        postToBridge(page, "{\"id\":\"6\",\"method\":\"lock\",\"params\":{}}");
        // The old view is destroyed, and the helper now finds a different WebView in the same
        // position that has loaded the same url.
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertNotSame(page, page(wallet));
        assertEquals(url, shadowOf(page(wallet)).getLastLoadedUrl());
    }

    @Test
    public void saveThenLoadReturnsWhatWasStoredForThisUidOnly() throws Exception {
        TestHost.signIn("10001");
        WebView page = page(open(null));
        // The stored value has an address plus a vault with a version and 80 hex characters, 40
        // bytes, of ciphertext.
        String stored = "{\"address\":\"" + ADDRESS + "\",\"vault\":{\"version\":2,\"ciphertext\":\"" + "0f".repeat(40) + "\"}}";
        postToBridge(page, "{\"id\":\"1\",\"method\":\"save\",\"params\":" + stored + "}");
        assertEquals("[\"1\",{},null]", lastReply(page).toJSONString());
        postToBridge(page, "{\"id\":\"2\",\"method\":\"load\",\"params\":{}}");
        // Load hands back an object equal to what was saved.
        assertEquals(JSONObject.parseObject(stored), lastReply(page).getJSONObject(1));

        // Under another uid a new screen loads an empty result, so saved data is kept per uid and
        // one account cannot read another's.
        TestHost.signIn("10002");
        WebView other = page(open(null));
        postToBridge(other, "{\"id\":\"1\",\"method\":\"load\",\"params\":{}}");
        assertEquals("[\"1\",{},null]", lastReply(other).toJSONString());
    }

    @Test
    public void shareSendsToTheChatItCameFromOrOpensTheChooser() throws Exception {
        TestHost.signIn("10001");
        String text = "【VIPchat Web3 收款】" + ADDRESS;
        String share = "{\"id\":\"1\",\"method\":\"share\",\"params\":{\"text\":\"" + text + "\"}}";
        // With channel_id and channel_type extras the wallet shares into that chat; type 1 is the
        // same type the messages are read back with below.
        Intent fromChat = new Intent(RuntimeEnvironment.getApplication(), Web3WalletActivity.class)
                .putExtra("channel_id", "10002").putExtra("channel_type", 1);
        WebView page = page(open(fromChat));
        postToBridge(page, share);
        // Share first asks through an alert dialog; the positive button confirms it, and idling
        // the main looper lets the send and the reply run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[\"1\",{},null]", lastReply(page).toJSONString());
        // The message list for that channel must hold a text message whose content is exactly the
        // shared text.
        List<WKMsg> sent = WKIM.getInstance().getMsgManager().getMessages("10002", (byte) 1);
        assertTrue(sent.stream().anyMatch(msg -> msg.baseContentMsgModel instanceof WKTextContent
                && text.equals(((WKTextContent) msg.baseContentMsgModel).content)));

        // Without chat extras, the same share request goes to the system chooser instead.
        Web3WalletActivity wallet = open(null);
        postToBridge(page(wallet), share);
        // Dismissed with back, the dialog answers as cancelled.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        // Cancelling the dialog still answers the request, with a null result and an error string.
        assertEquals("[\"1\",null,\"已取消分享\"]", lastReply(page(wallet)).toJSONString());
        postToBridge(page(wallet), share);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[\"1\",{},null]", lastReply(page(wallet)).toJSONString());
        // The chooser wraps an inner intent whose EXTRA_TEXT is the shared text.
        Intent chooser = shadowOf(wallet).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(text, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backIsOfferedToThePageFirstAndAnAccountSwitchClosesTheWallet() throws Exception {
        TestHost.signIn("10001");
        Web3WalletActivity wallet = open(null);
        WebView page = page(wallet);
        wallet.onBackPressed();
        // Back does not finish at once: it evaluates this script in the page and waits for the
        // boolean it returns.
        assertEquals("Boolean(window.vipchatHandleBack && window.vipchatHandleBack())", shadowOf(page).getLastEvaluatedJavascript());
        // The callback is fed by hand: "true" means the page handled back, so the activity stays
        // open; "false" then lets it finish.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(wallet.isFinishing());
        wallet.onBackPressed();
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(wallet.isFinishing());

        Web3WalletActivity switched = open(null);
        // Changing the uid under a live screen makes the next bridge request close the wallet.
        AppConfig.getInstance().setUid("10002");
        postToBridge(page(switched), "{\"id\":\"1\",\"method\":\"session\",\"params\":{}}");
        assertTrue(switched.isFinishing());
    }
}
