package testsupport;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * Another user, played over a raw socket to the IM stand-in. Its frames are read on a thread of
 * their own, so a test waits for them while the app's main looper runs; it calls the REST stand-in
 * with its own session. It starts from now: nothing routed to it before is delivered again.
 */
public final class ImPeer implements AutoCloseable {
    private final Socket socket;
    private final Writer out;
    private final String token;
    private final List<JSONObject> frames = new CopyOnWriteArrayList<>();
    private int read;

    public ImPeer(int port, String uid, String token) throws Exception {
        this.token = token;
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) frames.add(JSON.parseObject(line));
            } catch (IOException closed) {
                // The test closed the peer.
            }
        });
        reader.setDaemon(true);
        reader.start();
        send(new JSONObject().fluentPut("t", "connect").fluentPut("uid", uid).fluentPut("token", token).fluentPut("last_message_id", Long.MAX_VALUE));
        assertEquals(0, next("connack").getIntValue("code"));
    }

    public void send(JSONObject frame) throws IOException {
        out.write(frame.toJSONString() + "\n");
        out.flush();
    }

    /** The next frame of this type, past the others; waits as TestHost.await does. */
    public JSONObject next(String type) throws InterruptedException {
        TestHost.await(() -> {
            for (; read < frames.size(); read++) {
                if (type.equals(frames.get(read).getString("t"))) return true;
            }
            return false;
        });
        return frames.get(read++);
    }

    /** POSTs the body to the REST stand-in with this user's session; the JSON answered. */
    public JSONObject post(String url, JSONObject body) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("token", token);
        connection.getOutputStream().write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
