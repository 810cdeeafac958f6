/*
 * Click-action names; Utils.redirectionActivity maps notification strings to them with valueOf, so
 * names must match exactly.
 */
package mobi.almerex.driver.util;

public enum NotificationRedirection {
    ReservationCreated,
    ReservationActualCreated,
    ReservationDeleted,
    ReservationActualDeleted,
    LaterExpedition,
    ExpeditionDetailed,
    ExpeditionDriverChanged;
}
