/*
 * Reads a saved sign-in account from a private SharedPreferences file. getInstance lazily creates
 * one shared instance under a static lock, using the application context. getSavedSignInAccount
 * does two lookups: first the default account ID, then the JSON stored under a key built from that
 * ID. Each preference read holds a separate per-instance lock.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.k_2;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class SignInStore {

    private static final Lock instanceLock = new ReentrantLock();
    @GuardedBy("instanceLock")
    private static SignInStore instance;
    private final Lock prefsLock = new ReentrantLock();
    @GuardedBy("prefsLock")
    private final SharedPreferences prefs;

    /**
     * Package-private, so outside this package instances come only from getInstance.
     */
    SignInStore(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static SignInStore getInstance(Context context) {
        k_2.j(context);
        instanceLock.lock();
        try {
            // Only the first call creates the instance, and contexts from later calls are ignored.
            // The application context is stored so the singleton does not keep an Activity alive.
            if (instance == null)
                instance = new SignInStore(context.getApplicationContext());
            return instance;
        } finally {
            instanceLock.unlock();
        }

    }

    /**
     * Joins the two parts with a colon: prefix "googleSignInAccount" and suffix "abc" give
     * "googleSignInAccount:abc". The builder is pre-sized to both lengths plus one, and a null
     * part is written as "null".
     */
    private static final String makeKey(String prefix, String suffix) {
        return (new StringBuilder((1 + String.valueOf(prefix).length()) + String.valueOf(suffix).length())).append(prefix).append(":").append(suffix).toString();
    }

    public GoogleSignInAccount getSavedSignInAccount() {
        String accountId = getString("defaultGoogleSignInAccount");
        GoogleSignInAccount googleSignInAccount = null;
        // A missing or empty default ID returns null without the second lookup. A JSONException
        // thrown by GoogleSignInAccount.D also leaves the result null.
        if (!TextUtils.isEmpty(accountId)) {
            String accountJson = getString(makeKey("googleSignInAccount", accountId));
            if (accountJson != null) {
                try {
                    googleSignInAccount = GoogleSignInAccount.D(accountJson);
                } catch (JSONException _ex) {
                }
            }
        }
        return googleSignInAccount;
    }

    /**
     * Returns null for a missing key; the lock serializes reads of prefs across threads.
     */
    protected final String getString(String key) {
        prefsLock.lock();
        try {
            return prefs.getString(key, null);
        } finally {
            prefsLock.unlock();
        }

    }
}
