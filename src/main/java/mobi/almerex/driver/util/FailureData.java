/*
 * Immutable error report carried by BaseViewModel's LiveData: a message string resource ID,
 * whether the failure is fatal, and which Operation failed.
 */
package mobi.almerex.driver.util;

public class FailureData {
    public final Integer messageResId;
    public final Operation operation;
    public final boolean fatal;

    /**
     * Enums are Serializable, so IntentHelper.error can put an Operation into an intent.
     */
    public enum Operation{
        Generic,
        LoadExpedition,
        LoadLaterExpeditions,
        CloseExpedition,
        StartExpedition,
        SetDriver,
        LoadReservations;
    }

    public FailureData(Integer messageResId, boolean fatal, Operation operation) {
        this.messageResId = messageResId;
        this.fatal = fatal;
        this.operation = operation;
    }

}
