/*
 * Holds the state, expedition and reservation LiveData that ScannerActivity and its fragments
 * share; the fields are package-private so same-package classes set and observe them directly.
 */
package mobi.almerex.driver.ui.scanner;

import androidx.lifecycle.MutableLiveData;

import java.util.List;

import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.Reservation;
import mobi.almerex.driver.util.BaseViewModel;

public class ScannerViewModel extends BaseViewModel {

    public enum State {
        Loading,
        NoExpedition
    }

    private static final String TAG = ScannerViewModel.class.getSimpleName();

    final MutableLiveData<State> state;
    final MutableLiveData<Expedition> expedition;
    final MutableLiveData<List<Reservation>> reservations;

    public ScannerViewModel() {
        this.expedition = new MutableLiveData<>();
        this.state = new MutableLiveData<>();
        this.reservations = new MutableLiveData<>();
    }

    /**
     * LiveData.setValue must run on the main thread, as ScannerActivity's broadcast handlers do.
     */
    void setState(State state) {
        this.state.setValue(state);
    }

    void resetExpeditionValues() {
        // Clearing the value notifies the expedition observers with null.
        this.expedition.setValue(null);
    }
}
