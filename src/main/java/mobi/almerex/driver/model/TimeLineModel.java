/*
 * Pairs an expedition stop with a timeline status and two flags for the initial and final stop.
 * The constructor sets only the stop and the status, so both flags stay false until their setters
 * are called.
 */
package mobi.almerex.driver.model;

public class TimeLineModel {

    private ExpeditionStop expeditionStop;
    private Status status;
    private boolean initialStop;
    private boolean finalStop;

    public ExpeditionStop getExpeditionStop() {
        return expeditionStop;
    }

    public void setExpeditionStop(ExpeditionStop expeditionStop) {
        this.expeditionStop = expeditionStop;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isInitialStop() {
        return initialStop;
    }

    public void setInitialStop(boolean initialStop) {
        this.initialStop = initialStop;
    }

    public boolean isFinalStop() {
        return finalStop;
    }

    public void setFinalStop(boolean finalStop) {
        this.finalStop = finalStop;
    }

    public TimeLineModel(ExpeditionStop expeditionStop, Status status) {
        this.expeditionStop = expeditionStop;
        this.status = status;
    }

    /**
     * A status is assigned per stop through the constructor or setStatus, and the constants carry
     * no ordering logic of their own.
     */
    public enum Status {
        Upcoming,
        Current,
        Passed
    }


}
