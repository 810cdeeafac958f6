/*
 * Builds the Intents that carry expedition, reservation, ticket, notification and error events.
 * Each factory sets one of the INTENT_ action strings and attaches its payload under the matching
 * EXTRA_ key. The same action can carry different payloads, so handlers must check which extras
 * are present. Utils.redirectionActivity imports EXTRA_CLICK_ACTION and EXPEDITION_ID, so changing
 * those values changes what it reads.
 */
package mobi.almerex.driver.util;

import android.content.Intent;

import java.io.Serializable;
import java.util.List;

import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.NotificationData;
import mobi.almerex.driver.model.Reservation;
import mobi.almerex.driver.model.ReservationQR;

public class IntentHelper {
    /**
     * Action strings set on the built Intents; INTENT_EXPEDITION and INTENT_RESERVATIONS are each
     * shared by a payload intent and an empty-result intent.
     */
    public static final String INTENT_EXPEDITION = "EXPEDITION";
    public static final String INTENT_LATER_EXPEDITIONS = "LATER_EXPEDITIONS";
    public static final String INTENT_RESERVATIONS = "RESERVATIONS";
    public static final String INTENT_ERROR = "ERROR";
    public static final String INTENT_TICKET_VALIDATED = "TICKET_VALIDATED";
    public static final String INTENT_TICKET_PAID = "TICKET_PAID";
    public static final String INTENT_NOTIFICATION = "NOTIFICATION_DATA";

    /**
     * Extra keys; handlers look up these exact string values, so changing one requires changing
     * every reader.
     */
    public static final String EXTRA_EXPEDITION = "expedition";
    public static final String EXTRA_LATER_EXPEDITIONS = "later_expeditions";
    public static final String EXTRA_RESERVATIONS = "reservations";
    public static final String EXTRA_RESERVATION_QR = "reservation_qr";
    public static final String EXTRA_NO_EXPEDITION = "no_expedition";
    public static final String EXTRA_NO_RESERVATIONS = "no_reservations";
    public static final String EXTRA_FATAL = "fatal";
    public static final String EXTRA_ERROR_TYPE = "error_TYPE";
    public static final String EXTRA_CLICK_ACTION = "click-action";
    public static final String EXTRA_NOTIFICATION_STOP_NAME = "notification_stop_name";
    public static final String EXTRA_NOTIFICATION_EXPEDITION_NAME = "notification_expedition_name";
    public static final String EXTRA_NOTIFICATION_EXPEDITION_DATETIME = "notification-expedition-datetime";
    public static final String EXTRA_NOTIFICATION_RESERVATION_TYPE = "notification-reservation-type";
    public static final String EXTRA_NOTIFICATION_EXPEDITION_CHANGED = "notification-expedition-changed";
    /**
     * These keys have no EXTRA_ prefix but are used the same way: inside notification(), and by
     * Utils.redirectionActivity for EXPEDITION_ID.
     */
    public static final String PUSH_CONTENT = "push-content";
    public static final String RESERVATION_PUSH_HEADER = "push-header";
    public static final String DRIVER_EMAIL = "driver-email";
    public static final String EXPEDITION_ID = "expedition-id";
    public static final String VEHICLE_LICENSE_NUMBER = "vehicle-license-number";

    public IntentHelper() {
    }

    public static Intent expedition(Expedition expedition) {
        Intent intent = new Intent(INTENT_EXPEDITION);
        intent.putExtra(EXTRA_EXPEDITION, expedition);
        return intent;
    }

    public static Intent laterExpeditions(List<Expedition> expeditions) {
        Intent intent = new Intent(INTENT_LATER_EXPEDITIONS);
        // The cast compiles for any List, but it throws ClassCastException here unless the runtime
        // list is Serializable; ArrayList qualifies.
        intent.putExtra(EXTRA_LATER_EXPEDITIONS, (Serializable) expeditions);
        return intent;
    }

    public static Intent reservations(List<Reservation> reservations) {
        Intent intent = new Intent(INTENT_RESERVATIONS);
        intent.putExtra(EXTRA_RESERVATIONS, (Serializable) reservations);
        return intent;
    }

    public static Intent ticketValidated(ReservationQR reservationQR) {
        Intent intent = new Intent(INTENT_TICKET_VALIDATED);
        intent.putExtra(EXTRA_RESERVATION_QR, reservationQR);
        return intent;
    }

    public static Intent ticketPaid() {
        return new Intent(INTENT_TICKET_PAID);
    }

    /**
     * Same action as expedition(), but with a true EXTRA_NO_EXPEDITION flag and no
     * EXTRA_EXPEDITION payload, so a handler tells the two apart by the flag.
     */
    public static Intent noExpedition() {
        Intent intent = new Intent(INTENT_EXPEDITION);
        intent.putExtra(EXTRA_NO_EXPEDITION, true);
        return intent;
    }

    /**
     * Mirrors noExpedition() for the reservations action: EXTRA_NO_RESERVATIONS is true and
     * EXTRA_RESERVATIONS is absent.
     */
    public static Intent noReservations() {
        Intent intent = new Intent(INTENT_RESERVATIONS);
        intent.putExtra(EXTRA_NO_RESERVATIONS, true);
        return intent;
    }

    /**
     * Flattens a NotificationData into separate extras, one per getter, so each field is read back
     * by its own key; notificationData must be non-null.
     */
    public static Intent notification(NotificationData notificationData){
        Intent intent = new Intent(INTENT_NOTIFICATION);

        intent.putExtra(EXTRA_NOTIFICATION_STOP_NAME, notificationData.getStopName());
        intent.putExtra(EXTRA_NOTIFICATION_EXPEDITION_NAME, notificationData.getExpeditionName());
        intent.putExtra(EXTRA_NOTIFICATION_EXPEDITION_DATETIME, notificationData.getExpeditionDateTime());
        intent.putExtra(EXTRA_NOTIFICATION_RESERVATION_TYPE, notificationData.getReservationType());
        intent.putExtra(EXTRA_NOTIFICATION_EXPEDITION_CHANGED, notificationData.getExpeditionChangedString());
        intent.putExtra(EXTRA_CLICK_ACTION, notificationData.getClickAction());
        intent.putExtra(PUSH_CONTENT, notificationData.getPushContent());
        intent.putExtra(RESERVATION_PUSH_HEADER, notificationData.getHeaderType());
        intent.putExtra(DRIVER_EMAIL, notificationData.getPushDriverEmail());
        intent.putExtra(EXPEDITION_ID, notificationData.getExpeditionId());
        intent.putExtra(VEHICLE_LICENSE_NUMBER, notificationData.getVehicleLicenseNumber());

        return intent;
    }

    /**
     * Non-fatal error with no operation, so EXTRA_ERROR_TYPE is left out entirely.
     */
    public static Intent error() {
        return error(false, null);
    }

    /**
     * EXTRA_FATAL is always present, but EXTRA_ERROR_TYPE is added only when operation is
     * non-null, so readers must handle a missing type. Example: error(true,
     * Operation.LoadReservations) carries fatal=true and the enum under error_TYPE.
     */
    public static Intent error(boolean fatal, FailureData.Operation operation) {
        Intent intent = new Intent(INTENT_ERROR);
        intent.putExtra(EXTRA_FATAL, fatal);
        if(operation != null) intent.putExtra(EXTRA_ERROR_TYPE, operation);
        return intent;
    }


}
