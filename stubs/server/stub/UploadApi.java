package stub;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the REST server's file upload (not part of the app): a signed-in user asks for an
 * upload URL for a path, then posts the file's bytes to it once; the bytes are kept under the path
 * and the file's URL, relative to the base URL with the path's segments percent-encoded, is
 * answered. A GET of that URL, without a token, serves the bytes.
 */
public final class UploadApi {
    /** The stored files: path to bytes. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Upload key to {uid, path}. */
    private final Map<String, String[]> pending = new ConcurrentHashMap<>();

    UploadApi(RestServer rest) {
        rest.route("GET", "file/upload", request -> {
            String path = request.params.get("path");
            if (path == null || path.isEmpty() || path.contains("..")) throw new RestServer.ApiError(400, "文件路径无效");
            String key = UUID.randomUUID().toString().replace("-", "");
            pending.put(key, new String[]{request.uid, path});
            return new JSONObject().fluentPut("url", rest.baseUrl() + "file/upload/" + key);
        });
        rest.route("POST", "file/upload/{key}", request -> {
            String[] upload = pending.get(request.params.get("key"));
            if (upload == null || !upload[0].equals(request.uid)) throw new RestServer.ApiError(404, "上传地址无效");
            pending.remove(request.params.get("key"));
            files.put(upload[1], request.bytes);
            StringBuilder url = new StringBuilder("file/preview");
            for (String segment : upload[1].split("/", -1)) url.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
            return new JSONObject().fluentPut("url", url.toString());
        });
        // The request path arrives decoded; a route's path is a pattern.
        rest.publicRoute("GET", "file/preview/.+", request -> {
            byte[] bytes = files.get(request.path.substring("file/preview/".length()));
            if (bytes == null) throw new RestServer.ApiError(404, "文件不存在");
            return bytes;
        });
    }
}
