/*
 * Keeps the driver's vehicle code in the app's default shared preferences behind one lazily
 * created instance, so callers go through instance(context) and then read or write the code, with
 * a debugging run seeding a fixed code at creation.
 */
package mobi.almerex.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mobi.almerex.driver.util.Utils;

public class AppPreferences {

    private static AppPreferences singleton;
    private static final String PREF_NAME = "BoD_Preferences";

    private static final String KEY_VEHICLE_CODE = "vehicle_code";

    private final SharedPreferences mPrefs;

    private AppPreferences(final Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // When Utils.isDebugging() returns true, any stored code is replaced once per process.
        if (Utils.isDebugging()) {
            setVehicleCode("0000PLD");
        }
    }

    public String getVehicleCode() {
        // Returns null until a code has been stored.
        return mPrefs.getString(KEY_VEHICLE_CODE, null);
    }

    public void setVehicleCode(String code) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_VEHICLE_CODE, code);
        editor.apply();
    }

    public static AppPreferences instance(final Context context) {
        if (singleton == null) {
            singleton = new AppPreferences(context);
        }

        return singleton;
    }
}
