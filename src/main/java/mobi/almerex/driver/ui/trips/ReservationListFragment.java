package mobi.almerex.driver.ui.trips;

import androidx.fragment.app.Fragment;

/**
 * Added by ReservationActivity beside FragmentReservations, which shows the stops and reservations
 * itself; this one has no view of its own.
 */
public class ReservationListFragment extends Fragment {
}
