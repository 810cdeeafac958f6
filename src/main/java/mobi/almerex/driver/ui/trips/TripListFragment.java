package mobi.almerex.driver.ui.trips;

import androidx.fragment.app.Fragment;

/**
 * Added by TripsActivity beside FragmentTrips, which shows the trip list itself; this one has no
 * view of its own.
 */
public class TripListFragment extends Fragment {
}
