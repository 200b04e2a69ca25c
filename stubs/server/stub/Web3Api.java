package stub;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the REST server's web3/action endpoint (not part of the app), in memory. For the
 * wealth tab: its config (entryVisible) and the user's orders. For the Web3 wallet: TRON addresses
 * bound to a user through a challenge, their balances in the smallest unit (no chain stands
 * behind them, so a newly bound address starts with a test allowance), transfers prepared and then
 * broadcast, which move the balances at once, and red packets (a transfer with a count) that other
 * users receive shares of. Any other action is refused.
 */
public final class Web3Api {
    private static final List<String> PRODUCTS = List.of("wind", "solar", "compute");
    private static final List<String> ASSETS = List.of("TRX", "USDT");
    private static final String ADDRESS = "T[1-9A-HJ-NP-Za-km-z]{33}";

    /** What wealth_config answers as entryVisible. */
    public volatile boolean wealthEntryVisible = true;
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    /** Bound address to its account: uid, a balance per asset, bandwidth. */
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> transfers = new ConcurrentHashMap<>();

    Web3Api(RestServer rest) {
        rest.route("POST", "web3/action", request -> {
            JSONObject body = request.json();
            JSONObject params = body.getJSONObject("params");
            return handle(request.uid, String.valueOf(body.getString("action")), params == null ? new JSONObject() : params);
        });
    }

    private synchronized Object handle(String uid, String action, JSONObject p) throws RestServer.ApiError {
        switch (action) {
            case "wealth_config":
                return new JSONObject().fluentPut("entryVisible", wealthEntryVisible).fluentPut("products", PRODUCTS);
            case "wealth_create_order": {
                if (!PRODUCTS.contains(p.getString("product")) || p.getLongValue("amount") <= 0) throw new RestServer.ApiError(400, "产品或金额无效");
                JSONObject order = new JSONObject().fluentPut("id", newId()).fluentPut("uid", uid).fluentPut("product", p.getString("product"))
                        .fluentPut("amount", p.getLongValue("amount")).fluentPut("status", "created").fluentPut("created_at", System.currentTimeMillis());
                orders.put(order.getString("id"), order);
                return order;
            }
            case "wealth_orders":
                return list(orders, order -> uid.equals(order.getString("uid")));
            case "wealth_order":
                return owned(orders, p.getString("id"), uid, "订单不存在");
            case "config":
                return new JSONObject().fluentPut("chain", "TRON").fluentPut("assets", ASSETS);
            case "challenge": {
                String challenge = "VIPchat wallet binding " + address(p.getString("address")) + " " + newId();
                challenges.put(uid + " " + p.getString("address"), challenge);
                return new JSONObject().fluentPut("challenge", challenge);
            }
            case "bind": {
                String address = address(p.getString("address"));
                if (p.getString("signature") == null || !challenges.remove(uid + " " + address, String.valueOf(p.getString("challenge")))) {
                    throw new RestServer.ApiError(400, "绑定签名无效");
                }
                if (accounts.containsKey(address)) throw new RestServer.ApiError(400, "地址已被绑定");
                accounts.put(address, new JSONObject().fluentPut("uid", uid).fluentPut("TRX", 1_000_000_000L).fluentPut("USDT", 100_000_000L).fluentPut("bandwidth", 600));
                return new JSONObject().fluentPut("address", address);
            }
            case "bindings":
                return new JSONObject().fluentPut("list", accounts.keySet().stream().filter(a -> uid.equals(accounts.get(a).getString("uid"))).sorted().collect(Collectors.toList()));
            case "assets": {
                JSONObject account = owned(accounts, p.getString("address"), uid, "地址未绑定");
                return new JSONObject().fluentPut("TRX", account.getLongValue("TRX")).fluentPut("USDT", account.getLongValue("USDT"));
            }
            case "resources":
                return new JSONObject().fluentPut("bandwidth", owned(accounts, p.getString("address"), uid, "地址未绑定").getIntValue("bandwidth"));
            case "prepare": {
                JSONObject from = owned(accounts, p.getString("from"), uid, "地址未绑定");
                String asset = p.getString("asset");
                long amount = p.getLongValue("amount");
                int count = p.getIntValue("count");
                if (!ASSETS.contains(asset) || amount <= 0 || amount > from.getLongValue(asset)
                        || (count > 0 ? amount < count : !String.valueOf(p.getString("to")).matches(ADDRESS))) {
                    throw new RestServer.ApiError(400, "转账参数无效或余额不足");
                }
                JSONObject transfer = new JSONObject().fluentPut("txid", newId()).fluentPut("uid", uid).fluentPut("from", p.getString("from"))
                        .fluentPut("to", count > 0 ? null : p.getString("to")).fluentPut("asset", asset).fluentPut("amount", amount)
                        .fluentPut("count", count).fluentPut("status", "prepared");
                transfers.put(transfer.getString("txid"), transfer);
                return transfer;
            }
            case "broadcast": {
                JSONObject transfer = owned(transfers, p.getString("txid"), uid, "交易不存在");
                JSONObject from = accounts.get(transfer.getString("from"));
                String asset = transfer.getString("asset");
                long amount = transfer.getLongValue("amount");
                if (!"prepared".equals(transfer.getString("status")) || amount > from.getLongValue(asset)) {
                    throw new RestServer.ApiError(400, "交易已广播或余额不足");
                }
                from.put(asset, from.getLongValue(asset) - amount);
                from.put("bandwidth", Math.max(0, from.getIntValue("bandwidth") - 300));
                JSONObject to = accounts.get(String.valueOf(transfer.getString("to")));
                if (to != null) to.put(asset, to.getLongValue(asset) + amount);
                if (transfer.getIntValue("count") > 0) transfer.fluentPut("remaining", amount).fluentPut("claims", new JSONObject());
                return transfer.fluentPut("status", "confirmed");
            }
            case "status": {
                JSONObject transfer = transfers.get(String.valueOf(p.getString("txid")));
                if (transfer == null) throw new RestServer.ApiError(404, "交易不存在");
                return new JSONObject().fluentPut("txid", transfer.getString("txid")).fluentPut("status", transfer.getString("status"));
            }
            case "history": {
                String address = p.getString("address");
                owned(accounts, address, uid, "地址未绑定");
                return list(transfers, t -> "confirmed".equals(t.getString("status")) && (address.equals(t.getString("from")) || address.equals(t.getString("to"))));
            }
            case "receive": {
                JSONObject to = owned(accounts, p.getString("address"), uid, "地址未绑定");
                JSONObject packet = packet(p.getString("packet_id"));
                JSONObject claims = packet.getJSONObject("claims");
                int left = packet.getIntValue("count") - claims.size();
                if (left == 0 || claims.containsKey(uid)) throw new RestServer.ApiError(400, "红包已领完或已领取");
                long remaining = packet.getLongValue("remaining");
                long share = left == 1 ? remaining : remaining / left;
                claims.put(uid, share);
                packet.put("remaining", remaining - share);
                to.put(packet.getString("asset"), to.getLongValue(packet.getString("asset")) + share);
                return new JSONObject().fluentPut("amount", share).fluentPut("asset", packet.getString("asset"));
            }
            case "packet_detail":
                return packet(p.getString("packet_id"));
            default:
                throw new RestServer.ApiError(400, "不支持的操作");
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String address(String address) throws RestServer.ApiError {
        if (address == null || !address.matches(ADDRESS)) throw new RestServer.ApiError(400, "地址无效");
        return address;
    }

    /** The record under the key, when it belongs to the uid; else a not-found error with the message. */
    private static JSONObject owned(Map<String, JSONObject> records, String key, String uid, String missing) throws RestServer.ApiError {
        JSONObject record = key == null ? null : records.get(key);
        if (record == null || !uid.equals(record.getString("uid"))) throw new RestServer.ApiError(404, missing);
        return record;
    }

    private JSONObject packet(String id) throws RestServer.ApiError {
        JSONObject packet = id == null ? null : transfers.get(id);
        if (packet == null || !packet.containsKey("claims")) throw new RestServer.ApiError(404, "红包不存在");
        return packet;
    }

    private static JSONObject list(Map<String, JSONObject> records, java.util.function.Predicate<JSONObject> filter) {
        return new JSONObject().fluentPut("list", records.values().stream().filter(filter).collect(Collectors.toList()));
    }
}
