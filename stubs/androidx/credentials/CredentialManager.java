// Stand-in for the Credential Manager sign-in service: Google ID credentials for the device's "com.google" accounts.
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class CredentialManager {
    private static final String ACCOUNT_TYPE = "com.google";
    private static final String PREFS = "credential_manager";
    private static final String KEY_AUTHORIZED = "authorized_accounts";

    private final Context mContext;

    private CredentialManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager(context);
    }

    /** Answers on executor with the first option the device's accounts satisfy, else with NoCredentialException. */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // Unlike Credential Manager, which shows an account picker and honours cancellationSignal,
        // this stub ignores the signal and the context. It answers at once, with no UI, from the
        // first GetGoogleIdOption that yields an account, and skips options of any other type.
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetGoogleIdOption) {
                Credential credential = signIn((GetGoogleIdOption) option);
                if (credential != null) {
                    GetCredentialResponse response = new GetCredentialResponse(credential);
                    executor.execute(() -> callback.onResult(response));
                    return;
                }
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No credentials available")));
    }

    /** Forgets the accounts authorised for this app, then answers on executor. */
    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                          Executor executor,
                                          CredentialManagerCallback<Void, ClearCredentialException> callback) {
        mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_AUTHORIZED).apply();
        executor.execute(() -> callback.onResult(null));
    }

    /**
     * Interactive: the first Google account, which becomes authorised for this app.
     * Filtered by authorised accounts: the first account already authorised. Null when there is none.
     */
    private Credential signIn(GetGoogleIdOption option) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> authorized = new HashSet<>(prefs.getStringSet(KEY_AUTHORIZED, Collections.emptySet()));
        Account chosen = null;
        for (Account account : AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE)) {
            // When the option does not filter by authorised accounts, the first device account is
            // taken, where the real sign-in lets the user choose one.
            if (!option.getFilterByAuthorizedAccounts() || authorized.contains(account.name)) {
                chosen = account;
                break;
            }
        }
        if (chosen == null) {
            return null;
        }
        if (authorized.add(chosen.name)) {
            prefs.edit().putStringSet(KEY_AUTHORIZED, authorized).apply();
        }
        int at = chosen.name.indexOf('@');
        String displayName = at > 0 ? chosen.name.substring(0, at) : chosen.name;
        // Device accounts carry no picture.
        return new GoogleIdTokenCredential(chosen.name,
                idToken(option.getServerClientId(), chosen.name, displayName), displayName, null);
    }

    /** An unsigned JWT (header.payload. with an empty signature) issued to the server client id for the account. */
    private static String idToken(String serverClientId, String accountName, String displayName) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "none");
        header.put("typ", "JWT");
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("iss", "https://accounts.google.com");
        payload.put("aud", serverClientId);
        payload.put("sub", accountName);
        payload.put("email", accountName);
        payload.put("name", displayName);
        payload.put("iat", now);
        payload.put("exp", now + 3600);
        // Real Google ID tokens are signed by Google. This one has alg none and an empty
        // signature.
        return base64Url(new JSONObject(header)) + "." + base64Url(new JSONObject(payload)) + ".";
    }

    private static String base64Url(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
