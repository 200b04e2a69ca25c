package com.lorvevan.wukongim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * The SDK's process state: the application context and the session it connects with.
 */
public class WKIMApplication {
    private static final WKIMApplication INSTANCE = new WKIMApplication();

    /**
     * True once a connection is started, false again after the server ends the session.
     */
    public volatile boolean isCanConnect;
    public volatile String uid;
    public volatile String token;
    private volatile Context context;

    public static WKIMApplication getInstance() {
        return INSTANCE;
    }

    public void initIM(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /**
     * True when the active network offers internet access.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private WKIMApplication() {
    }
}
