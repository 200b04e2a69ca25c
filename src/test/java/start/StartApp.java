/*
 * Runs the app in the Robolectric host and dumps its screens as text. If the vipchat.user property
 * is set, the login screen is filled in and submitted; otherwise TabActivity is opened directly.
 * It then follows every activity the app starts, one after another, letting each settle before
 * printing every visible TextView it contains, and ends with the IM connection state.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chat.login.ui.WKLoginActivity;
import com.chat.uikit.TabActivity;
import com.test.demo2.MessageConnectionCoordinator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestHost;

/**
 * The README's start command (not one of the tests): launches TabActivity in the Robolectric host
 * against the stub servers already running, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestHost.installHost();
        // This system property decides between the login path and opening TabActivity directly.
        String user = System.getProperty("vipchat.user");
        if (user != null) {
            WKLoginActivity login = Robolectric.buildActivity(WKLoginActivity.class).setup().get();
            ((TextView) login.findViewById(my.vipchat.app.R.id.usernameEt)).setText(user);
            ((TextView) login.findViewById(my.vipchat.app.R.id.passwordEt)).setText(System.getProperty("vipchat.password", ""));
            login.findViewById(my.vipchat.app.R.id.loginBtn).performClick();
            settle();
            show(login);
        } else {
            Activity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
            settle();
            show(tabs);
        }
        // Each activity started by the last screen is taken from the queue and built in turn,
        // until no started activity is left.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null) {
            // The activity class is loaded by the name in the intent's component and built with
            // that intent.
            Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle();
            show(activity);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        System.out.println("IM connection: " + MessageConnectionCoordinator.INSTANCE.getConnectionState());
    }

    private static void settle() throws InterruptedException {
        // Thirty rounds of 100 ms real sleep plus a main-looper idle give about three seconds for
        // background work to post its results back.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint, and any transformation method is applied, so
            // password fields print in their masked form.
            CharSequence shown = text.length() == 0 ? text.getHint() : text.getTransformationMethod() == null ? text.getText()
                    : text.getTransformationMethod().getTransformation(text.getText(), text);
            if (shown != null && shown.length() > 0) System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            // Children keep the same indent, so the output is a flat list of texts.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
