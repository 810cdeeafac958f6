/*
 * Describes one booked seat by its exit stop and a prm flag; Expedition.getOutReservations
 * compares the exit stop id of each reservation's first seat.
 */
package mobi.almerex.driver.model;

import java.io.Serializable;

public class ReservationSeat implements Serializable {

    private StopWithTimeDTO exitStop;
    private boolean prm;

    public StopWithTimeDTO getExitStop() {
        return exitStop;
    }

    public void setExitStop(StopWithTimeDTO exitStop) {
        this.exitStop = exitStop;
    }

    public boolean isPrm() {
        return prm;
    }

    public void setPrm(boolean prm) {
        this.prm = prm;
    }

}
