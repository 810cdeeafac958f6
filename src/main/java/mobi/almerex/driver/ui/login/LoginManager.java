/*
 * Keeps the session in one private SharedPreferences file: the token, the user's email and the
 * user id, each with set, get and clear. Writes go through apply, so they reach disk in the
 * background, while a get made right after sees the new value in memory. LoginActivity reads the
 * token to decide whether to skip login, and LoginViewModel writes all three after a successful
 * login.
 */
package mobi.almerex.driver.ui.login;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginManager {
    private static final String PREF_NAME = "NemiPrefs";
    private static final String KEY_TOKEN = "jwt";
    private static final String USER_EMAIL = "email";
    private static final String USER_ID = "userId";

    private SharedPreferences sharedPreferences;
    private Context context;

    public LoginManager(Context context) {
        this.context = context;
        // Every instance opens the same named file, so separate instances see each other's values.
        sharedPreferences = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setToken(String token) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_TOKEN, token);
        editor.apply();
    }

    public String getToken() {
        // Null when no token has been stored or after clearToken.
        return sharedPreferences.getString(KEY_TOKEN, null);
    }

    public void clearToken() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(KEY_TOKEN);
        editor.apply();
    }

    public void setUserEmail(String email) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_EMAIL, email);
        editor.apply();
    }

    public String getUserEmail() {
        return sharedPreferences.getString(USER_EMAIL, null);
    }

    public void clearUserEmail() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(USER_EMAIL);
        editor.apply();
    }

    public void setUserId(Long userId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // putLong takes a primitive, so a null userId throws when unboxed.
        editor.putLong(USER_ID, userId);
        editor.apply();
    }

    public Long getUserId() {
        // Returns 0, not null, when no id is stored, so a missing id reads as 0.
        return sharedPreferences.getLong(USER_ID, 0);
    }

    public void clearUserId() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(USER_ID);
        editor.apply();
    }
}
