/*
 * Holds the trips screen's observable state: a State value and the later expeditions list, which
 * TripsActivity fills from its LATER_EXPEDITIONS broadcast. resetLaterExpeditionsValues clears the
 * list to null for observers.
 */
package mobi.almerex.driver.ui.trips;

import androidx.lifecycle.MutableLiveData;

import java.util.List;

import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.util.BaseViewModel;

public class TripsViewModel extends BaseViewModel {

	private static final String TAG = TripsViewModel.class.getSimpleName();

	// Entidades
	final MutableLiveData<List<Expedition>> laterExpeditions = new MutableLiveData<>(); //Lista view model data
	final MutableLiveData<State> state = new MutableLiveData<>(); // estados viewmodel

	public enum State {Loading, NoExpedition}

	void setState(State state) {
		this.state.setValue(state);
	}

	void resetLaterExpeditionsValues() {
		laterExpeditions.setValue(null);
	}

}
