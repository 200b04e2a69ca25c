package testsupport;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The other user, played over a raw socket to the IM stand-in. */
public final class Peer implements AutoCloseable {
    final Socket socket;
    final BufferedReader in;
    final Writer out;

    public Peer(int port, String uid, String token) throws Exception {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        socket.setSoTimeout(10_000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        send(new JSONObject().fluentPut("t", "connect").fluentPut("uid", uid).fluentPut("token", token).fluentPut("last_message_id", 0));
        assertEquals(0, next("connack").getIntValue("code"));
    }

    public void send(JSONObject frame) throws Exception {
        out.write(frame.toJSONString() + "\n");
        out.flush();
    }

    public JSONObject next(String type) throws Exception {
        while (true) {
            JSONObject frame = JSON.parseObject(in.readLine());
            if (type.equals(frame.getString("t"))) return frame;
        }
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
