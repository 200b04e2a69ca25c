/*
 * Robolectric tests of the launch path against the stub servers from TestHost. Without a saved
 * session, the tab screen finishes at once and starts the third-party sign-in screen. That screen
 * shows its tip, reveals the API-address button once the server config arrives, and polls the
 * sign-in status after giteeBtn is clicked, stopping when it is destroyed. With a saved session,
 * re-running the Application's onCreate brings the IM connection to CONNECTED, and the tab screen
 * stays open with its content.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestHost.await;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.chat.login.ui.ThirdLoginActivity;
import com.chat.uikit.TabActivity;
import com.test.demo2.MessageConnectionCoordinator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import appcontext.AppContextHolder;
import my.vipchat.app.R;
import stub.StubServers;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void withoutSessionTheLauncherOpensSignInWhichReadsTheServerConfig() throws Exception {
        StubServers servers = TestHost.servers();
        // The shared context holder has to be the Robolectric application itself, not some other
        // context.
        assertEquals(RuntimeEnvironment.getApplication(), AppContextHolder.getInstance().getContext());
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // With no session the launcher finishes instead of showing tabs, and the screen it started
        // is read from the shadow application's record of started activities.
        assertTrue(tabs.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ThirdLoginActivity.class.getName(), next.getComponent().getClassName());

        // The sign-in screen is built from that very intent, so it gets whatever extras the
        // launcher put on it.
        ActivityController<ThirdLoginActivity> controller = Robolectric.buildActivity(ThirdLoginActivity.class, next).setup();
        ThirdLoginActivity login = controller.get();
        assertEquals("使用第三方账号登录VIPchat", ((TextView) login.findViewById(R.id.loginTipTv)).getText().toString());
        // The server's config allows changing the API address, so its button appears.
        await(() -> login.findViewById(R.id.apiUrlBtn).getVisibility() == View.VISIBLE);

        // The sign-in status is polled once a second until the screen is left.
        long before = polls(servers);
        login.findViewById(R.id.giteeBtn).performClick();
        // Waiting for exactly one more status request confirms that the click started the polling.
        await(() -> polls(servers) == before + 1);
        controller.destroy();
        // The main looper is advanced five seconds and real time also passes, so a poller driven
        // by either would have fired again; the count still being before + 1 shows polling stopped
        // with the screen.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Thread.sleep(500);
        assertEquals(before + 1, polls(servers));
    }

    private static long polls(StubServers servers) {
        // Only status requests are counted, so the config and auth-code requests don't disturb the
        // tally.
        return servers.rest.received.stream().filter(request -> request.path.equals("user/thirdlogin/authstatus")).count();
    }

    @Test
    public void withSessionTheAppConnectsAndTheLauncherShowsItsTabs() throws Exception {
        // A session for user 10001 is stored before the Application is created again, so startup
        // finds it.
        TestHost.signIn("10001");
        // A process start with the saved session: the Application starts the IM connection.
        RuntimeEnvironment.getApplication().onCreate();
        // The connection comes up asynchronously, so the coordinator's state is polled rather than
        // checked once.
        await(() -> MessageConnectionCoordinator.INSTANCE.getConnectionState() == MessageConnectionCoordinator.ConnectionState.CONNECTED);
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // Not finishing is what separates this case from the sign-in redirect in the test above.
        assertFalse(tabs.isFinishing());
        assertNotNull(tabs.findViewById(R.id.tabContent));
    }
}
