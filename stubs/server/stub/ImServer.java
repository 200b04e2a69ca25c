package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's IM server (not part of the app): TCP on loopback, one JSON object per
 * line, messages kept in memory.
 * <ul>
 * <li>{"t":"connect","uid","token","last_message_id"} must come first. The token must be a live
 * session of that uid in StubState, else {"t":"connack","code":401} and the socket closes. On
 * {"t":"connack","code":0} follows every message routed to the uid with an id above
 * last_message_id.</li>
 * <li>{"t":"ping"} is answered with {"t":"pong"}.</li>
 * <li>{"t":"send","client_msg_no","channel_id","channel_type","type","payload",...} is routed as
 * "recv" (the send's fields plus message_id, message_seq, from_uid and timestamp in seconds) to
 * the other members of the channel: the uid of a type-1 channel, which sees the sender's uid as channel_id, or the members
 * of a type-2 group in StubState.groups. The sender then gets {"t":"sendack","client_msg_no",
 * "code","message_id","message_seq"}; code 403 when it is not in the group, 404 when the channel
 * is unknown.</li>
 * <li>A session whose token is revoked gets {"t":"kick"} and is closed.</li>
 * </ul>
 */
public final class ImServer {
    private final StubState state;
    private final int port;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    /** Every routed message: its id, recipients and "recv" frame. */
    private final List<Object[]> routed = new ArrayList<>();
    private final Map<String, Long> channelSeqs = new HashMap<>();
    private ServerSocket listener;
    private boolean serving;

    public ImServer(StubState state, int port) throws IOException {
        this.state = state;
        this.port = listen(port);
        Thread watcher = new Thread(this::watchRevocations, "stub-im-revocations");
        watcher.setDaemon(true);
        watcher.start();
    }

    public int port() {
        return port;
    }

    /**
     * Stops serving as a server whose host went away: the port closes and open connections get no
     * answer and no close.
     */
    public synchronized void stop() throws IOException {
        serving = false;
        listener.close();
    }

    /**
     * Serves again on the same port; connections left from before are closed.
     */
    public synchronized void start() throws IOException {
        for (Client client : clients) client.close();
        listen(port);
        notifyAll();
    }

    private synchronized int listen(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        listener = socket;
        serving = true;
        daemon("stub-im-accept", () -> {
            try {
                while (true) {
                    Client client = new Client(socket.accept());
                    clients.add(client);
                    daemon("stub-im-client", client::serve);
                }
            } catch (IOException closed) {
                // stop() closed the port.
            }
        });
        return socket.getLocalPort();
    }

    /** Blocks while stopped; false once the client was closed meanwhile. */
    private synchronized boolean awaitServing(Client client) throws InterruptedException {
        while (!serving && !client.closed) wait();
        return !client.closed;
    }

    private void watchRevocations() {
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (!serving) continue;
                for (Client client : clients) {
                    if (client.uid != null && state.uidForToken(client.token) == null) {
                        client.send(new JSONObject().fluentPut("t", "kick"));
                        client.close();
                    }
                }
            }
        }
    }

    private synchronized void connect(Client client, JSONObject frame) {
        String uid = state.uidForToken(frame.getString("token"));
        if (uid == null || !uid.equals(frame.getString("uid"))) {
            client.send(new JSONObject().fluentPut("t", "connack").fluentPut("code", 401));
            client.close();
            return;
        }
        client.send(new JSONObject().fluentPut("t", "connack").fluentPut("code", 0));
        long after = frame.getLongValue("last_message_id");
        for (Object[] message : routed) {
            if ((long) message[0] > after && ((Set<?>) message[1]).contains(uid)) client.send((JSONObject) message[2]);
        }
        client.token = frame.getString("token");
        client.uid = uid;
    }

    /** Routes a message sent by uid, from its client or from the REST server; returns the sendack. */
    synchronized JSONObject route(String uid, JSONObject frame) {
        String channelId = frame.getString("channel_id");
        int channelType = frame.getIntValue("channel_type");
        JSONObject ack = new JSONObject().fluentPut("t", "sendack").fluentPut("client_msg_no", frame.getString("client_msg_no"));
        Set<String> recipients = new HashSet<>();
        String channelKey;
        if (channelType == 1 && state.user(channelId) != null) {
            recipients.add(channelId);
            channelKey = uid.compareTo(channelId) < 0 ? uid + "/" + channelId : channelId + "/" + uid;
        } else if (channelType == 2 && state.groups.containsKey(channelId)) {
            if (!state.groups.get(channelId).contains(uid)) return ack.fluentPut("code", 403);
            recipients.addAll(state.groups.get(channelId));
            recipients.remove(uid);
            channelKey = "group/" + channelId;
        } else {
            return ack.fluentPut("code", 404);
        }
        long id = routed.size() + 1;
        long seq = channelSeqs.merge(channelKey, 1L, Long::sum);
        JSONObject recv = new JSONObject(new LinkedHashMap<>(frame)).fluentPut("t", "recv")
                .fluentPut("message_id", id).fluentPut("message_seq", seq).fluentPut("from_uid", uid)
                .fluentPut("timestamp", System.currentTimeMillis() / 1000);
        if (channelType == 1) recv.put("channel_id", uid);
        routed.add(new Object[]{id, recipients, recv});
        for (Client other : clients) {
            if (other.uid != null && recipients.contains(other.uid)) other.send(recv);
        }
        return ack.fluentPut("code", 0).fluentPut("message_id", id).fluentPut("message_seq", seq);
    }

    /** The "recv" frames of the messages that uid sent or was sent, oldest first. */
    synchronized List<JSONObject> routedFor(String uid) {
        List<JSONObject> frames = new ArrayList<>();
        for (Object[] message : routed) {
            JSONObject recv = (JSONObject) message[2];
            if (uid.equals(recv.getString("from_uid")) || ((Set<?>) message[1]).contains(uid)) frames.add(recv);
        }
        return frames;
    }

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private final class Client {
        final Socket socket;
        final Writer out;
        volatile String uid;
        volatile String token;
        volatile boolean closed;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        void serve() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null && awaitServing(this)) {
                    JSONObject frame = JSON.parseObject(line);
                    String type = frame.getString("t");
                    if (uid == null && "connect".equals(type)) connect(this, frame);
                    else if (uid != null && "ping".equals(type)) send(new JSONObject().fluentPut("t", "pong"));
                    else if (uid != null && "send".equals(type)) send(route(uid, frame));
                    else break;
                }
            } catch (IOException | InterruptedException | RuntimeException ignored) {
                // A closed or broken connection ends it.
            }
            close();
        }

        synchronized void send(JSONObject frame) {
            try {
                out.write(frame.toJSONString());
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                // The reader then ends and closes the client; closing it here could deadlock.
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        void close() {
            closed = true;
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (ImServer.this) {
                ImServer.this.notifyAll();
            }
        }
    }
}
