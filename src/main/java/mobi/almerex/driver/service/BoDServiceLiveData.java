/*
 * Holds the six observable values that BoDService and its clients share: the latest fix, the
 * current stop, the expedition, the leaving and last-stop flags and connectivity. The client
 * builds it from holders it already observes and passes it to BoDService.init. The service then
 * writes fixes, stop changes, delays and flags into the same holders.
 */
package mobi.almerex.driver.service;

import android.location.Location;

import androidx.lifecycle.MutableLiveData;

import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.ExpeditionStop;

public class BoDServiceLiveData {

    public final MutableLiveData<Location> currentLocation;
    public final MutableLiveData<ExpeditionStop> currentExpeditionStop;
    public final MutableLiveData<Expedition> expedition;
    public final MutableLiveData<Boolean> leavingCurrentExpeditionStop;
    public final MutableLiveData<Boolean> arrivingLastStop;
    public final MutableLiveData<Boolean> connected;

    /**
     * Holders are stored by reference, so values the service sets reach observers registered on
     * the caller's instances.
     */
    public BoDServiceLiveData(MutableLiveData<Location> currentLocation, MutableLiveData<ExpeditionStop> currentExpeditionStop,
            MutableLiveData<Expedition> expedition, MutableLiveData<Boolean> leavingCurrentExpeditionStop,
            MutableLiveData<Boolean> arrivingLastStop, MutableLiveData<Boolean> connected) {
        this.currentLocation = currentLocation;
        this.currentExpeditionStop = currentExpeditionStop;
        this.expedition = expedition;
        this.leavingCurrentExpeditionStop = leavingCurrentExpeditionStop;
        this.arrivingLastStop = arrivingLastStop;
        this.connected = connected;
    }
}
