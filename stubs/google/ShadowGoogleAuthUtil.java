package google;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google's OAuth token service (a sign-in service, not rebuilt): a Robolectric shadow
 * that hands out a token naming the chosen account.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    /**
     * Scope is ignored and nothing throws, whereas GoogleAuthUtil fetches a real OAuth token from
     * Google.
     */
    @Implementation
    protected static String getToken(Context context, Account account, String scope) {
        return "token-" + account.name;
    }

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return "token-" + accountName;
    }
}
