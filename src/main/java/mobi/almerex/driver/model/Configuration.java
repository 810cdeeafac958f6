/*
 * Holds one integer setting, closeExpeditionMinutesBefore, through a plain getter and setter, and
 * it reads 0 until set.
 */
package mobi.almerex.driver.model;

public class Configuration {

    private int closeExpeditionMinutesBefore;

    public int getCloseExpeditionMinutesBefore() {
        return closeExpeditionMinutesBefore;
    }

    public void setCloseExpeditionMinutesBefore(int closeExpeditionMinutesBefore) {
        this.closeExpeditionMinutesBefore = closeExpeditionMinutesBefore;
    }
}
