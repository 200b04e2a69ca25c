/*
 * Checks that CastMediaController takes the remote media client from a started session and drops
 * it once the session ends.
 */
package app.cast;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastMediaControllerTest {
    /** A cast session needs Google Play services' cast module, so the framework's session is a mock. */
    @Test
    public void startedSessionsMediaClientIsHeldUntilTheSessionEnds() {
        CastSession session = mock(CastSession.class);
        RemoteMediaClient client = mock(RemoteMediaClient.class);
        when(session.getRemoteMediaClient()).thenReturn(client);
        // An empty anonymous subclass is instantiated, which compiles whether or not the
        // controller is abstract.
        CastMediaController controller = new CastMediaController() { };

        controller.onSessionStarted(session);
        assertSame(client, controller.getClient());
        // onSessionEnded takes no session argument, so it clears whichever client is held.
        controller.onSessionEnded();
        assertNull(controller.getClient());
    }
}
