/*
 * Checks the wallet, recharge, withdrawal and red packet screens against the test wallet, billing
 * and REST servers. Each test starts from user(), which creates a user, credits an opening balance
 * in cents and signs in, keeping the server set in the servers field that sent() reads. Screens
 * are driven by setting text fields and clicking: submit() clears the toasts, clicks and returns
 * the toast the screen answers with, and text() joins the texts of a view tree. Balances are in
 * cents on the server and shown in yuan, so 12345 shows as ¥123.45.
 */
package com.chat.uikit.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestHost.await;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.uikit.UIKitConfig;
import com.chat.uikit.chat.ChatActivity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import my.vipchat.app.R;
import stub.StubServers;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class RedPacketScreensTest {
    private StubServers servers;

    @Test
    public void walletShowsBalanceAndLedgerAndHandsTheBalanceToWithdrawal() throws Exception {
        user("30001", 12345);
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // The balance and the ledger load asynchronously, so each one is awaited.
        await(() -> "¥123.45".equals(text(wallet, R.id.balanceText)));
        await(() -> text(wallet, R.id.billContainer).startsWith("初始余额+123.45"));
        wallet.findViewById(R.id.withdrawButton).performClick();
        Intent next = shadowOf(wallet).getNextStartedActivity();
        assertEquals(WithdrawalActivity.class.getName(), next.getComponent().getClassName());
        // The wallet hands the balance to the withdrawal screen in cents.
        assertEquals(12345, next.getLongExtra("balance", 0));
    }

    @Test
    public void rechargeOrderStaysUnpaidInTheHistoryUntilBillingPaysIt() throws Exception {
        user("30002", 0);
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        RadioGroup channels = recharge.findViewById(R.id.radioGroup);
        await(() -> channels.getChildCount() == 2);
        // Two payment channels load, and the second is picked.
        channels.getChildAt(1).performClick();
        fill(recharge, R.id.inputText, "50.5");
        // 50.5 yuan becomes an order of 5050 cents, which stays pending.
        assertEquals("充值订单已创建：待支付", submit(recharge, R.id.statusText));
        JSONObject order = servers.wallet.billing.orders("30002", 1, 10).get(0);
        assertEquals(5050, order.getLongValue("amount"));

        ActivityController<RechargeHistoryActivity> history = Robolectric.buildActivity(RechargeHistoryActivity.class).setup();
        await(() -> text(history.get(), R.id.contentLayout).matches("微信支付¥50.50.* 待支付"));
        assertEquals(0, servers.wallet.balance("30002"));
        // Marking the order paid on the billing side credits the balance; pausing and resuming the
        // history screen reloads it so it shows the paid state.
        servers.wallet.billing.markPaid(order.getString("order_no"));
        history.pause().resume();
        await(() -> text(history.get(), R.id.contentLayout).endsWith(" 已支付"));
        assertEquals(5050, servers.wallet.balance("30002"));
    }

    @Test
    public void withdrawalChecksItsFieldsThenSubmitsAndIsListed() throws Exception {
        user("30003", 50000);
        WithdrawalActivity form = Robolectric.buildActivity(WithdrawalActivity.class).setup().get();
        await(() -> text(form, R.id.balanceText).startsWith("可用余额 ¥500.00"));
        fill(form, R.id.nameInput, "张三");
        fill(form, R.id.cardInput, "6222 0000-0000 0000");
        fill(form, R.id.idInput, "11010519900307123x");
        fill(form, R.id.bankInput, "招商银行");
        // With the personal fields valid, each amount is refused with its own message: more than
        // two decimals, below 100, above the 500.00 balance, and 200 with the agreement unticked.
        String[][] refused = {{"100.001", "请输入正确的提现金额，最多保留两位小数"}, {"99.99", "最低提现金额为 ¥100.00"},
                {"500.01", "可用余额不足"}, {"200", "请先同意提现资料用于本次处理"}};
        for (String[] attempt : refused) {
            fill(form, R.id.amountInput, attempt[0]);
            assertEquals(attempt[1], submit(form, R.id.submitButton));
        }
        // With the agreement ticked, a short card number is refused, and then a 16-character ID.
        fill(form, R.id.cardInput, "6222-0000");
        ((CheckBox) form.findViewById(R.id.agreementCheck)).setChecked(true);
        assertEquals("请填写正确的银行卡号", submit(form, R.id.submitButton));
        fill(form, R.id.cardInput, "6222 0000-0000 0000");
        fill(form, R.id.idInput, "1101051990030712");
        assertEquals("请填写18位身份证号码", submit(form, R.id.submitButton));
        fill(form, R.id.idInput, "11010519900307123x");
        // With every field valid, 200.00 is withdrawn, leaving 50000 - 20000 = 30000 cents, and
        // the history lists the request as under review.
        assertEquals("提现申请已提交", submit(form, R.id.submitButton));
        assertEquals(30000, servers.wallet.balance("30003"));

        WithdrawalHistoryActivity history = Robolectric.buildActivity(WithdrawalHistoryActivity.class).setup().get();
        await(() -> text(history, R.id.historyContainer).startsWith("¥200.00审核中招商银行"));
    }

    @Test
    public void sendRefusesAmountsAndCountsOutsideTheLimitsAndBeyondTheBalance() throws Exception {
        user("30004", 1000);
        RedPacketSendActivity screen = Robolectric.buildActivity(RedPacketSendActivity.class, sendIntent("g-30004", 2)).setup().get();
        await(() -> !text(screen, R.id.labelText).isEmpty());
        // Amount 0, an amount over 1000, count 201, 0.05 split across 6 packets and a count that
        // is not a number all get the invalid text; 10.01 against a 10.00 balance gets the
        // insufficient-balance text.
        String invalid = screen.getString(R.string.red_packet_amount_invalid);
        String[][] refused = {{"0", "1", invalid}, {"1000.01", "1", invalid}, {"1", "201", invalid}, {"0.05", "6", invalid},
                {"1", "x", invalid}, {"10.01", "1", screen.getString(R.string.red_packet_balance_insufficient)}};
        for (String[] attempt : refused) {
            fill(screen, R.id.inputText, attempt[0]);
            fill(screen, R.id.valueEdit, attempt[1]);
            assertEquals(attempt[2], submit(screen, R.id.submitButton));
        }
        // No refused attempt may reach the server.
        assertTrue(sent("redpacket/packets").stream().noneMatch(body -> "g-30004".equals(body.getString("channel_id"))));
    }

    @Test
    public void sendKeepsItsKeyForAnIdenticalRetryAndRecreationAndRenewsItForChangedInput() throws Exception {
        servers = TestHost.servers();
        servers.state.addUser("30006", "Frank", "pw");
        String token = user("30005", 1000);
        ActivityController<RedPacketSendActivity> controller = Robolectric.buildActivity(RedPacketSendActivity.class, sendIntent("30006", 1)).setup();
        await(() -> !text(controller.get(), R.id.labelText).isEmpty());
        // Revoking the token makes each send fail, which shows whether the key is kept across
        // attempts.
        servers.state.revoke(token);
        fill(controller.get(), R.id.inputText, "1");
        // The first two submits have identical input and must share a key; changing the amount to
        // 2 must produce a new key.
        assertEquals("登录已失效，请重新登录", submit(controller.get(), R.id.submitButton));
        submit(controller.get(), R.id.submitButton);
        fill(controller.get(), R.id.inputText, "2");
        submit(controller.get(), R.id.submitButton);
        // After signing in again, the activity is recreated and keeps its key, so the retry of 2
        // succeeds with the third key.
        TestHost.signIn("30005");
        controller.recreate();
        await(() -> !text(controller.get(), R.id.labelText).isEmpty());
        assertEquals(controller.get().getString(R.string.red_packet_send_result), submit(controller.get(), R.id.submitButton));
        // Once sent, the same inputs make a new packet.
        assertEquals(controller.get().getString(R.string.red_packet_send_result), submit(controller.get(), R.id.submitButton));
        List<String> keys = sent("redpacket/packets").stream().filter(body -> "30006".equals(body.getString("channel_id")))
                .map(body -> body.getString("idempotency_key")).collect(Collectors.toList());
        // There are five POSTs: two failed with amount 1, one failed with amount 2, then two
        // successful sends of 2, which leave 1000 - 200 - 200 = 600 cents.
        assertEquals(5, keys.size());
        assertEquals(keys.get(0), keys.get(1));
        assertNotEquals(keys.get(1), keys.get(2));
        assertEquals(keys.get(2), keys.get(3));
        assertNotEquals(keys.get(3), keys.get(4));
        assertEquals(600, servers.wallet.balance("30005"));
    }

    @Test
    public void sentPacketReachesTheReceiverAsAMessageAndIsClaimedOnce() throws Exception {
        servers = TestHost.servers();
        servers.state.addUser("30008", "Grace", "pw");
        user("30007", 10000);
        RedPacketSendActivity send = Robolectric.buildActivity(RedPacketSendActivity.class, sendIntent("30008", 1)).setup().get();
        await(() -> !text(send, R.id.labelText).isEmpty());
        fill(send, R.id.inputText, "8.88");
        fill(send, R.id.noteEdit, "新年快乐");
        assertEquals("红包已发出", submit(send, R.id.submitButton));
        // 8.88 yuan is 888 cents taken from the sender.
        assertEquals(10000 - 888, servers.wallet.balance("30007"));

        TestHost.signIn("30008");
        List<WKMsg> received = new CopyOnWriteArrayList<>();
        // The listener is added before the connection starts so the packet message, of type 9, is
        // not missed.
        WKIM.getInstance().getMsgManager().addOnNewMsgListener("redpacket-test", received::add);
        UIKitConfig.getInstance().startConnection();
        await(() -> received.stream().anyMatch(msg -> msg.type == 9));
        // The packet's row in the receiver's chat opens it.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_CHANNEL_ID, "30007").putExtra(ChatActivity.EXTRA_CHANNEL_TYPE, (byte) 1)).setup().get();
        RecyclerView rows = chat.findViewById(R.id.recyclerView);
        // The newest row is the packet; clicking it asks to open the detail with the packet
        // number.
        rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1).itemView.performClick();
        Intent detailIntent = shadowOf(chat).getNextStartedActivity();
        RedPacketContent packet = (RedPacketContent) received.stream().filter(msg -> msg.type == 9).findFirst().get().baseContentMsgModel;
        assertEquals(packet.redpacketNo, detailIntent.getStringExtra("redpacket_no"));
        RedPacketDetailActivity detail = Robolectric.buildActivity(RedPacketDetailActivity.class, detailIntent).setup().get();
        await(() -> "¥8.88".equals(text(detail, R.id.subtitleText)));
        // The sender's name is the one user() gives every user it creates.
        assertEquals("Frank新年快乐", text(detail, R.id.nameText) + text(detail, R.id.itemTitle));
        assertEquals("已领取 1/1 个", text(detail, R.id.timeText));
        // Opening the detail claims the packet, so the receiver's balance rises by 888.
        assertEquals(888, servers.wallet.balance("30008"));

        // A second opening claims nothing: its toast says the packet was already taken, and the
        // balance stays the same.
        ShadowToast.reset();
        Robolectric.buildActivity(RedPacketDetailActivity.class, detailIntent).setup();
        await(() -> "你已领取过这个红包".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(888, servers.wallet.balance("30008"));
    }

    /** A new user with a balance, signed in; each test has its own, as the stand-ins outlive a test. */
    private String user(String uid, long cents) throws Exception {
        servers = TestHost.servers();
        servers.state.addUser(uid, "Frank", "pw");
        servers.wallet.credit(uid, cents, "初始余额");
        return TestHost.signIn(uid);
    }

    private static Intent sendIntent(String channelId, int channelType) {
        // The channel type is passed as a byte extra.
        return new Intent(RuntimeEnvironment.getApplication(), RedPacketSendActivity.class)
                .putExtra("channel_id", channelId).putExtra("channel_type", (byte) channelType);
    }

    private List<JSONObject> sent(String path) {
        // Keeps only the bodies of POSTs to exactly this path.
        return servers.rest.received.stream().filter(request -> path.equals(request.path) && "POST".equals(request.method))
                .map(request -> request.json()).collect(Collectors.toList());
    }

    private static void fill(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Clicks the button and returns the toast the screen answers with. */
    private static String submit(Activity screen, int button) throws InterruptedException {
        // Clearing first makes sure the returned toast comes from this click and not from an
        // earlier one.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the view and all views inside it, joined. */
    private static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    /**
     * A TextView gives its own text, a group joins its children's texts depth-first, and any other
     * view gives nothing.
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
