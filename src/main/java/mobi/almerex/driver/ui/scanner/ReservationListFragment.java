package mobi.almerex.driver.ui.scanner;

import androidx.fragment.app.Fragment;

/**
 * Added by ScannerActivity beside FragmentScanner, which shows the reservation list itself; this
 * one has no view of its own.
 */
public class ReservationListFragment extends Fragment {
}
