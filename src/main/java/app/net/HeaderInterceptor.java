/*
 * Adds a fixed set of identity headers to every outgoing OkHttp request: auth token, device model,
 * OS, app id, version, package, and protocol and capability markers. buildHeaders reads current
 * values on each call, so a changed token applies from the next request. intercept skips any empty
 * value and then passes the rebuilt request down the chain.
 */
package app.net;

import android.os.Build;
import android.text.TextUtils;

import com.chat.base.config.AppConfig;

import appcontext.AppContextHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {
    private Map buildHeaders() {
        Map header = new HashMap();
        String token = AppConfig.getInstance().getToken();
        header.put("token", token);
        header.put("model", Build.MODEL);
        header.put("os", "Android");
        header.put("appid", AppContextHolder.getInstance().appId);
        header.put("version", AppContextHolder.getInstance().version);
        header.put("package", AppContextHolder.getInstance().packageName);
        header.put("X-VIPchat-Protocol-Version", "1");
        header.put("X-VIPchat-Capabilities", "base-im-v1,group-v1,redpacket-v1,wallet-v1");
        header.put("X-VIPchat-IM-SDK", "wukong-1.5.0.2");
        return header;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        Map headers = buildHeaders();
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // OkHttp's addHeader rejects null values, so this check also keeps a missing token
            // from throwing.
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            builder.addHeader(key, value);
        }
        return chain.proceed(builder.build());
    }
}
