/*
 * Tracks the remote media client of the current cast session for subclasses. It is taken from the
 * session when one starts and cleared when it ends, so getClient can return null.
 */
package app.cast;

public abstract class CastMediaController {
    
    private com.google.android.gms.cast.framework.media.RemoteMediaClient client;

    
    protected com.google.android.gms.cast.framework.media.RemoteMediaClient getClient() {
        return client;
    }

    
    public void onSessionStarted(com.google.android.gms.cast.framework.CastSession session) {
        client = session != null ? session.getRemoteMediaClient() : null;
    }

    
    public void onConnected() {
    }

    
    public void onDisconnected() {
    }

    public void onSessionEnded() {
        client = null;
    }
}
