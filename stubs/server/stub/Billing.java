package stub;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the payment service behind recharges (not part of the app, and not rebuilt): the
 * recharge channels and orders. A new order stays unpaid; only a test's own call to markPaid pays
 * it, which credits the wallet. Its state is kept under the wallet's lock.
 */
public final class Billing {
    static final List<JSONObject> CHANNELS = List.of(
            new JSONObject().fluentPut("channel", "alipay").fluentPut("name", "支付宝"),
            new JSONObject().fluentPut("channel", "wechat").fluentPut("name", "微信支付"));
    private final WalletApi wallet;
    /** Newest first. */
    private final List<JSONObject> orders = new ArrayList<>();

    Billing(WalletApi wallet) {
        this.wallet = wallet;
    }

    JSONObject create(String uid, String channel, long amount) throws RestServer.ApiError {
        JSONObject named = CHANNELS.stream().filter(c -> c.getString("channel").equals(channel)).findFirst()
                .orElseThrow(() -> new RestServer.ApiError(400, "不支持的充值方式"));
        if (amount < 1) throw new RestServer.ApiError(400, "充值金额无效");
        JSONObject order = new JSONObject().fluentPut("order_no", UUID.randomUUID().toString().replace("-", "")).fluentPut("uid", uid)
                .fluentPut("amount", amount).fluentPut("channel_name", named.getString("name")).fluentPut("status", "待支付")
                .fluentPut("created_at", WalletApi.now());
        orders.add(0, order);
        return order;
    }

    /** The uid's orders, newest first, page_index from 1. */
    public List<JSONObject> orders(String uid, int page, int size) {
        synchronized (wallet) {
            return orders.stream().filter(o -> uid.equals(o.getString("uid"))).skip((long) (page - 1) * size).limit(size).toList();
        }
    }

    /** Pays an unpaid order and credits its amount to the wallet. */
    public void markPaid(String orderNo) {
        synchronized (wallet) {
            for (JSONObject order : orders) {
                if (order.getString("order_no").equals(orderNo) && "待支付".equals(order.getString("status"))) {
                    order.put("status", "已支付");
                    wallet.credit(order.getString("uid"), order.getLongValue("amount"), "充值");
                }
            }
        }
    }
}
