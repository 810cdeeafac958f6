package mobi.almerex.driver.ui.main;

/**
 * Map of the main screen. FragmentMapBase draws the expedition once the map is ready; nothing more
 * is needed here at that point.
 */
public class FragmentMap extends FragmentMapBase {

    /**
     * Runs once the map is ready; work added here needs no extra wait.
     */
    @Override
    protected void onFragmentReady() {
    }
}
