package stub;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Stand-in for the REST server's wallet and red packet endpoints (not part of the app), in memory,
 * amounts in cents: the wallet and its ledger; red packets, debited from the sender, split among
 * their count, delivered as a type-9 message through the IM stand-in and claimed once per user
 * until they run out or expire; withdrawals; recharge channels and orders, kept by Billing. A
 * request whose idempotency_key was already used with the same body gets the first result again.
 */
public final class WalletApi {
    private static final class Packet {
        final JSONObject content;
        final List<Long> shares = new ArrayList<>();
        final Map<String, Long> claims = new HashMap<>();

        Packet(JSONObject content) {
            this.content = content;
        }
    }

    public final Billing billing = new Billing(this);
    private final Map<String, Long> balances = new HashMap<>();
    private final Map<String, List<JSONObject>> ledgers = new HashMap<>();
    private final Map<String, List<JSONObject>> withdrawals = new HashMap<>();
    private final Map<String, Packet> packets = new HashMap<>();
    /** uid/idempotency_key to the first request's body and result. */
    private final Map<String, Object[]> done = new HashMap<>();

    WalletApi(RestServer rest, ImServer im) {
        rest.route("GET", "redpacket/wallet", r -> new JSONObject().fluentPut("balance", balance(r.uid)));
        rest.route("GET", "redpacket/ledger", r -> rows(ledgers, r.uid));
        rest.route("POST", "redpacket/packets", r -> once(r, request -> send(request.uid, request.json(), rest.state, im)));
        rest.route("POST", "redpacket/packets/{no}/claim", r -> claim(r.uid, r.params.get("no")));
        rest.route("GET", "redpacket/withdrawals", r -> rows(withdrawals, r.uid));
        rest.route("POST", "redpacket/withdrawals", r -> once(r, request -> withdraw(request.uid, request.json())));
        rest.route("GET", "redpacket/recharge/channels", r -> Billing.CHANNELS);
        rest.route("GET", "redpacket/recharge/orders", r -> billing.orders(r.uid,
                Integer.parseInt(r.params.get("page_index")), Integer.parseInt(r.params.get("page_size"))));
        rest.route("POST", "redpacket/recharge/orders", r -> once(r, request ->
                billing.create(request.uid, request.json().getString("channel"), request.json().getLongValue("amount"))));
    }

    /** Adds to the balance (a negative amount takes from it) with a ledger row. */
    public synchronized void credit(String uid, long cents, String title) {
        balances.merge(uid, cents, Long::sum);
        ledgers.computeIfAbsent(uid, k -> new ArrayList<>())
                .add(0, new JSONObject().fluentPut("title", title).fluentPut("amount", cents).fluentPut("created_at", now()));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }

    public synchronized long balance(String uid) {
        return balances.getOrDefault(uid, 0L);
    }

    private synchronized List<JSONObject> rows(Map<String, List<JSONObject>> lists, String uid) {
        return new ArrayList<>(lists.getOrDefault(uid, List.of()));
    }

    private synchronized Object once(RestServer.Request request, RestServer.Handler action) throws RestServer.ApiError {
        JSONObject body = request.json();
        if (body.getString("idempotency_key") == null) throw new RestServer.ApiError(400, "缺少请求编号");
        String key = request.uid + "/" + body.getString("idempotency_key");
        Object[] first = done.get(key);
        if (first != null) {
            if (!first[0].equals(body)) throw new RestServer.ApiError(409, "请求编号已用于其他内容");
            return first[1];
        }
        Object result = action.handle(request);
        done.put(key, new Object[]{body, result});
        return result;
    }

    private void debit(String uid, long cents, String title) throws RestServer.ApiError {
        if (balance(uid) < cents) throw new RestServer.ApiError(400, "余额不足");
        credit(uid, -cents, title);
    }

    private Object send(String uid, JSONObject body, StubState state, ImServer im) throws RestServer.ApiError {
        long total = body.getLongValue("total_amount");
        int count = body.getIntValue("total_count");
        if (count < 1 || total < count) throw new RestServer.ApiError(400, "红包金额或个数无效");
        debit(uid, total, "发红包");
        String no = UUID.randomUUID().toString().replace("-", "");
        Packet packet = new Packet(new JSONObject().fluentPut("redpacket_no", no).fluentPut("packet_type", body.getIntValue("packet_type"))
                .fluentPut("greeting", body.getString("greeting")).fluentPut("total_count", count).fluentPut("sender_uid", uid)
                .fluentPut("sender_name", state.user(uid).name).fluentPut("expires_at", System.currentTimeMillis() + 24 * 3600_000L)
                .fluentPut("unit", "元"));
        // Type 2 draws each share at random between one cent and twice the mean of what is left,
        // which leaves a cent for every share after it; other types share equally.
        for (long left = total; packet.shares.size() < count; ) {
            long rest = count - packet.shares.size();
            long share = body.getIntValue("packet_type") == 2 && rest > 1 ? 1 + ThreadLocalRandom.current().nextLong(2 * left / rest - 1) : left / rest;
            packet.shares.add(share);
            left -= share;
        }
        JSONObject ack = im.route(uid, new JSONObject().fluentPut("t", "send").fluentPut("client_msg_no", "rp-" + no)
                .fluentPut("channel_id", body.getString("channel_id")).fluentPut("channel_type", body.getIntValue("channel_type"))
                .fluentPut("type", 9).fluentPut("payload", packet.content));
        if (ack.getIntValue("code") != 0) {
            credit(uid, total, "红包退回");
            throw new RestServer.ApiError(400, "红包发送失败，金额已退回");
        }
        packets.put(no, packet);
        return packet.content;
    }

    private synchronized Object claim(String uid, String no) throws RestServer.ApiError {
        Packet packet = packets.get(no);
        if (packet == null) throw new RestServer.ApiError(404, "红包不存在");
        if (packet.claims.containsKey(uid)) throw new RestServer.ApiError(400, "你已领取过这个红包");
        if (System.currentTimeMillis() > packet.content.getLongValue("expires_at")) throw new RestServer.ApiError(400, "红包已过期");
        if (packet.shares.isEmpty()) throw new RestServer.ApiError(400, "红包已被领完");
        long share = packet.shares.remove(0);
        packet.claims.put(uid, share);
        credit(uid, share, "领取红包");
        int count = packet.content.getIntValue("total_count");
        return new JSONObject().fluentPut("amount", share).fluentPut("sender_name", packet.content.getString("sender_name"))
                .fluentPut("greeting", packet.content.getString("greeting")).fluentPut("status", "已领取 " + packet.claims.size() + "/" + count + " 个");
    }

    private Object withdraw(String uid, JSONObject body) throws RestServer.ApiError {
        long amount = body.getLongValue("amount");
        if (amount < 10000) throw new RestServer.ApiError(400, "最低提现金额为 ¥100.00");
        debit(uid, amount, "提现");
        JSONObject record = new JSONObject().fluentPut("amount", amount).fluentPut("bank_name", body.getString("bank_name"))
                .fluentPut("status", "审核中").fluentPut("created_at", now());
        withdrawals.computeIfAbsent(uid, k -> new ArrayList<>()).add(0, record);
        return record;
    }
}
