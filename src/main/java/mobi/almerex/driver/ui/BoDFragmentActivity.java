/*
 * Locks every activity that extends it to landscape on tablets and to portrait elsewhere, as
 * decided by UtilsUI.isTablet, when the activity is created.
 */
package mobi.almerex.driver.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import mobi.almerex.driver.util.UtilsUI;

public class BoDFragmentActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenOrientation();
    }

    private void setScreenOrientation() {
        setRequestedOrientation(UtilsUI.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
