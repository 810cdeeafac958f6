/*
 * Holds the expedition and a loading state for the reservations screen as LiveData, shared by
 * ReservationActivity and FragmentReservations; broadcast handlers write the expedition and
 * observers redraw from it.
 */
package mobi.almerex.driver.ui.trips;

import androidx.lifecycle.MutableLiveData;

import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.util.BaseViewModel;

public class ReservationsViewModel extends BaseViewModel {

    private static final String TAG = "ReservationsViewModel";

    final MutableLiveData<Expedition> expedition = new MutableLiveData<>();
    final MutableLiveData<State> state = new MutableLiveData<>();

    public enum State {
        Loading,
        NoExpedition
    }

    void setState(State value) {
        state.setValue(value);
    }

    void resetExpeditionValues() {
        // Null notifies observers, but FragmentReservations.drawTable returns at once on null, so
        // the screen keeps its last content.
        expedition.setValue(null);
    }

}
