/*
 * Carries the string fields of a push notification about an expedition: stop and expedition names,
 * expedition date-time and id, reservation type, change text, click action, content, header,
 * driver email and vehicle license number. An instance is built either from eleven explicit
 * arguments or from a string map that uses fixed hyphenated keys. Every value stays a String, so
 * the date-time and the expedition id are never parsed or checked here.
 */
package mobi.almerex.driver.model;

import java.util.Map;

public class NotificationData {

    private String stopName;
    private String expeditionName;
    private String expeditionDateTime;
    private String reservationType;
    private String expeditionChangedString;
    private String clickAction;
    private String pushContent;
    private String headerType;
    private String pushDriverEmail;
    /**
     * This id is kept as a String, while Expedition uses a Long id, so callers must convert
     * between the two themselves.
     */
    private String expeditionId;

    public String getVehicleLicenseNumber() {
        return vehicleLicenseNumber;
    }

    public void setVehicleLicenseNumber(String vehicleLicenseNumber) {
        this.vehicleLicenseNumber = vehicleLicenseNumber;
    }

    /**
     * This field is declared after its accessors, but like every other field it is assigned by
     * both constructors.
     */
    private String vehicleLicenseNumber;

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public String getExpeditionName() {
        return expeditionName;
    }

    public void setExpeditionName(String expeditionName) {
        this.expeditionName = expeditionName;
    }

    public String getExpeditionDateTime() {
        return expeditionDateTime;
    }

    public void setExpeditionDateTime(String expeditionDateTime) {
        this.expeditionDateTime = expeditionDateTime;
    }

    public String getReservationType() {
        return reservationType;
    }

    public void setReservationType(String reservationType) {
        this.reservationType = reservationType;
    }

    public String getExpeditionChangedString() {
        return expeditionChangedString;
    }

    public void setExpeditionChangedString(String expeditionChangedString) {
        this.expeditionChangedString = expeditionChangedString;
    }

    public String getClickAction() {
        return clickAction;
    }

    public void setClickAction(String clickAction) {
        this.clickAction = clickAction;
    }

    public String getPushContent() {
        return pushContent;
    }

    public void setPushContent(String pushContent) {
        this.pushContent = pushContent;
    }

    public String getHeaderType() {
        return headerType;
    }

    public void setHeaderType(String headerType) {
        this.headerType = headerType;
    }

    public String getPushDriverEmail() {
        return pushDriverEmail;
    }

    public void setPushDriverEmail(String pushDriverEmail) {
        this.pushDriverEmail = pushDriverEmail;
    }

    public String getExpeditionId() {
        return expeditionId;
    }

    public void setExpeditionId(String expeditionId) {
        this.expeditionId = expeditionId;
    }

    /**
     * Takes the eleven values positionally in field order, with vehicleLicenseNumber last. Every
     * parameter is a String, so the compiler cannot catch two arguments that have been swapped.
     */
    public NotificationData(String stopName, String expeditionName, String expeditionDateTime, String reservationType, String expeditionChangedString, String clickAction, String pushContent, String headerType, String pushDriverEmail, String expeditionId, String vehicleLicenseNumber) {
        this.stopName = stopName;
        this.expeditionName = expeditionName;
        this.expeditionDateTime = expeditionDateTime;
        this.reservationType = reservationType;
        this.expeditionChangedString = expeditionChangedString;
        this.clickAction = clickAction;
        this.pushContent = pushContent;
        this.headerType = headerType;
        this.pushDriverEmail = pushDriverEmail;
        this.expeditionId = expeditionId;
        this.vehicleLicenseNumber = vehicleLicenseNumber;
    }

    /**
     * Reads each field under a key that differs from the field name; for example, reservationType
     * comes from notification-reservation-type and headerType from push-header. A key that is
     * absent from a standard Map leaves its field null, and a null map throws NullPointerException
     * on the first get.
     */
    public NotificationData(Map<String, String> map) {
        this.stopName = map.get("stop-name");
        this.expeditionName = map.get("expedition-name");
        this.expeditionDateTime = map.get("expedition-date-time");
        this.reservationType = map.get("notification-reservation-type");
        this.expeditionChangedString = map.get("notification-expedition-changed");
        this.clickAction = map.get("click-action");
        this.pushContent = map.get("push-content");
        this.headerType = map.get("push-header");
        this.pushDriverEmail = map.get("driver-email");
        this.expeditionId = map.get("expedition-id");
        this.vehicleLicenseNumber = map.get("vehicle-license-number");
    }
}
