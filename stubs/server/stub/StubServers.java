package stub;

/**
 * Starts the stand-ins for the app's servers (not part of the app) on loopback: the REST server
 * over https and the IM server over TCP. Ports come from the settings stub.rest.port and
 * stub.im.port (0 picks a free port); the TLS key from stub.keystore.
 */
public final class StubServers {
    public final StubState state = new StubState();
    public final RestServer rest;
    public final ImServer im;
    public final WalletApi wallet;
    public final Web3Api web3;
    public final GroupApi groups;
    public final UploadApi uploads;

    public StubServers(int restPort, int imPort) throws Exception {
        im = new ImServer(state, imPort);
        rest = new RestServer(state, restPort, System.getProperty("stub.keystore", "target/stub-tls/server.p12"));
        new AccountApi(rest, "127.0.0.1:" + im.port());
        wallet = new WalletApi(rest, im);
        web3 = new Web3Api(rest);
        groups = new GroupApi(rest);
        new CallApi(rest);
        new DiagnosticsApi(rest);
        uploads = new UploadApi(rest);
        new SearchApi(rest, im);
    }

    public void stop() throws Exception {
        rest.stop();
        im.stop();
    }

    public static void main(String[] args) throws Exception {
        StubServers servers = new StubServers(Integer.getInteger("stub.rest.port", 8443), Integer.getInteger("stub.im.port", 5100));
        servers.state.addUser("10001", "Alice", "alice123");
        servers.state.addUser("10002", "Bob", "bob123");
        servers.wallet.credit("10001", 100000, "初始余额");
        servers.wallet.credit("10002", 100000, "初始余额");
        System.out.println("REST stand-in at " + servers.rest.baseUrl() + " (users 10001/alice123, 10002/bob123)");
        System.out.println("IM stand-in at 127.0.0.1:" + servers.im.port());
        Thread.currentThread().join();
    }
}
