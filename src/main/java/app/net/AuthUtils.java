/*
 * Decides whether an HTTP 401 was issued for the token still in use by requiring both tokens to be
 * non-empty and equal.
 */
package app.net;

public abstract class AuthUtils {
    public static boolean isAuthRejected(int code, String rejectedToken, String currentToken) {
        return code == 401
                && rejectedToken != null
                && !rejectedToken.isEmpty()
                && currentToken != null
                && !currentToken.isEmpty()
                && rejectedToken.equals(currentToken);
    }
}
