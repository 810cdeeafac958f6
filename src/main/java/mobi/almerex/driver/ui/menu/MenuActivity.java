/*
 * Screen that stacks a menu header fragment and a floating panel fragment in one frame, and
 * switches the panel between the menu buttons and the vehicle data form. show() stores the chosen
 * layout, tells the panel which content to display and tells the header how to adjust, and back
 * navigation reads the stored layout to leave the form. setupFragments runs in onCreate and
 * assigns the fragment fields that show() uses, so show() must not run before onCreate.
 */
package mobi.almerex.driver.ui.menu;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;

import mobi.almerex.driver.R;
import mobi.almerex.driver.ui.MultipleFragmentsActivity;

public class MenuActivity extends MultipleFragmentsActivity {

    private static final String TAG = "MenuActivity";

    private static final String FRAGMENT_MAIN = "F_MENU";
    private static final String FRAGMENT_MENU = "F_MENU";

    private FragmentFloating fragmentMain;
    private FragmentMenu fragmentMenu;

    /**
     * Starts as Menu, matching the content FragmentFloating shows first.
     */
    private Layout currentLayout = Layout.Menu;

    public MenuActivity() {
        super(Arrays.asList(FRAGMENT_MAIN, FRAGMENT_MENU));
    }


    /* Lifecycle --------------------------------------------------------------------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        setupFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only the vehicle data layout reacts to back, by returning to the menu; on the menu
        // layout the press does nothing, because the superclass handler is not called.
        if(currentLayout.equals(Layout.VehicleData)) show(Layout.Menu);
    }


    /* Logic initialisation */

    private void setupFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Fragments restored after a recreation are dropped, so each one below is there once.
        for (Fragment restored : fragmentManager.getFragments()) fragmentTransaction.remove(restored);
        // The header is added first and the floating panel second, so the panel is drawn above the
        // header in the shared frame.
        fragmentTransaction.add(R.id.frameLayout, fragmentMenu = new FragmentMenu(), FRAGMENT_MENU);
        fragmentTransaction.add(R.id.frameLayout, fragmentMain = new FragmentFloating(), FRAGMENT_MAIN);
        fragmentTransaction.commit();
    }


    /* General logic */

    public void show(Layout layout) {
        // Stored before switching, so a later back press sees the new layout.
        currentLayout = layout;
        switch (layout) {
            case Menu:
                showFragments(FRAGMENT_MAIN);
                fragmentMain.showMenuButtons();
                fragmentMenu.update(layout);
                break;
            case VehicleData:
                showFragments(FRAGMENT_MAIN);
                fragmentMain.showVehicleData();
                fragmentMenu.update(layout);
                break;
        }
    }

    public enum Layout {
        VehicleData,
        Menu
    }
}
