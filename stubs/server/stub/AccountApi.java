package stub;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the REST server's account endpoints (not part of the app): the app config, password
 * login, the IM address, and third-party sign-in, whose outside provider is a plain page here that
 * signs the visitor in at once.
 */
final class AccountApi {
    /** Auth code to the session it was signed in with; empty until the provider page is visited. */
    private final Map<String, String> authCodes = new ConcurrentHashMap<>();

    AccountApi(RestServer rest, String imAddress) {
        StubState state = rest.state;
        rest.publicRoute("GET", "common/appconfig", request -> new JSONObject().fluentPut("can_modify_api_url", 1));
        rest.publicRoute("POST", "user/login", request -> {
            JSONObject body = request.json();
            String token = state.login(body.getString("username"), body.getString("password"));
            if (token == null) throw new RestServer.ApiError(400, "账号或密码错误");
            return session(state, token);
        });
        // Open to all: the IM server itself checks the session and rejects a revoked one.
        rest.publicRoute("GET", "users/{uid}/im", request -> new JSONObject().fluentPut("tcp_addr", imAddress));
        rest.publicRoute("GET", "user/thirdlogin/authcode", request -> {
            String code = UUID.randomUUID().toString().replace("-", "");
            authCodes.put(code, "");
            return new JSONObject().fluentPut("authcode", code);
        });
        rest.publicRoute("GET", "user/{type}", request -> {
            String code = request.params.get("authcode");
            if (code == null || !"".equals(authCodes.get(code))) throw new RestServer.ApiError(400, "授权码无效");
            String uid = request.params.get("type") + "_" + code.substring(0, 8);
            state.addUser(uid, uid, UUID.randomUUID().toString());
            authCodes.put(code, state.openSession(uid));
            return new RestServer.Html("<html><body><p>已登录，请返回应用</p></body></html>");
        });
        rest.publicRoute("GET", "user/thirdlogin/authstatus", request -> {
            String token = authCodes.get(String.valueOf(request.params.get("authcode")));
            if (token == null) throw new RestServer.ApiError(400, "授权码无效");
            if (token.isEmpty()) return new JSONObject().fluentPut("status", 0);
            authCodes.remove(request.params.get("authcode"));
            return new JSONObject().fluentPut("status", 1).fluentPut("result", session(state, token));
        });
    }

    private static JSONObject session(StubState state, String token) {
        StubState.User user = state.user(state.uidForToken(token));
        return new JSONObject().fluentPut("token", token).fluentPut("uid", user.uid).fluentPut("name", user.name);
    }
}
