/*
 * Re-exports the string resource ids that the login screens use as constants; the private
 * constructor prevents instances.
 */
package loginres;

import my.vipchat.app.R;

/**
 * String ids of the login screens.
 */
public final class LoginStrings {
    public static final int apiUrlTitle = R.string.login_api_url_title;
    public static final int apiUrlHint = R.string.login_api_url_hint;
    public static final int apiUrlConfirm = R.string.login_api_url_confirm;
    public static final int appName = R.string.app_name;
    public static final int loading = R.string.login_loading;
    public static final int thirdLoginTip = R.string.login_third_tip;

    private LoginStrings() {
    }
}
