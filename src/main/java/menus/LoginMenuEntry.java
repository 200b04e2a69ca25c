package menus;

/**
 * An action another module asks the login screens to run once a sign-in has succeeded.
 */
public class LoginMenuEntry {
    public interface Callback {
        void onClick();
    }

    public final Callback callback;

    public LoginMenuEntry(Callback callback) {
        this.callback = callback;
    }
}
