/*
 * Hosts a floating panel that swaps between a list of menu buttons and the vehicle data form, both
 * registered with the parent replaceable-content fragment under string keys. When the view is
 * created it computes one panel width from a screen percentage dimension, registers both contents
 * and shows the menu. Both show methods send the same centred, round-cornered layout at that width
 * and differ only in which key is displayed, so the view must exist before either is called.
 */
package mobi.almerex.driver.ui.menu;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import java.util.Arrays;

import mobi.almerex.driver.R;
import mobi.almerex.driver.ui.ReplaceableContentFragment;
import mobi.almerex.driver.util.UtilsUI;

public class FragmentFloating extends ReplaceableContentFragment {

    private static final String FRAGMENT_MENU = "MENU_BUTTONS";
    private static final String FRAGMENT_VEHICLE_DATA = "VEHICLE_DATA_FORM";

    /**
     * Width in pixels shared by both contents; it stays 0 until onViewCreated computes it from the
     * screen width percentage.
     */
    private int fragmentFloatingWidth;



    /* Lifecycle --------------------------------------------------------------------------------- */

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fragmentFloatingWidth = UtilsUI.getScreenWidthPercentage(getContext(), UtilsUI.getFloatDimen(getContext(), R.dimen.replaceable_fragment_width_percentage));
        setFragments(Arrays.asList(
                new Content(new MenuButtonsFragment(),   FRAGMENT_MENU),
                new Content(new VehicleDataFormFragment(),  FRAGMENT_VEHICLE_DATA) ));
        showMenuButtons();
    }

    public void showVehicleData() {
        update(new ContentUpdate.Builder()
                .fragmentKey(FRAGMENT_VEHICLE_DATA)
                .gravity(Gravity.CENTER)
                .roundCorners(true)
                .width(fragmentFloatingWidth)
                .build()
        );
    }

    public void showMenuButtons() {
        update(new ContentUpdate.Builder()
                .fragmentKey(FRAGMENT_MENU)
                .gravity(Gravity.CENTER)
                .roundCorners(true)
                .width(fragmentFloatingWidth)
                .build()
        );
    }
}
