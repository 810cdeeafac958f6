/*
 * Static helpers used across the app. They provide a shared Gson set up for Calendar,
 * LocalDateTime and GeoJSON geometry types, runtime permission and connectivity checks, location
 * comparison and locale switching. They also detect changes between an old and new Expedition or
 * reservation list, and map a notification's click action to the activity Intent to open. The
 * change checks return true when any compared field differs, and they compare selected fields
 * rather than whole objects.
 */
package mobi.almerex.driver.util;

import static mobi.almerex.driver.util.IntentHelper.EXPEDITION_ID;
import static mobi.almerex.driver.util.IntentHelper.EXTRA_CLICK_ACTION;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;

import com.github.filosganga.geogson.gson.GeometryAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import mobi.almerex.driver.api.CalendarDeserializer;
import mobi.almerex.driver.api.LocalDateTimeDeserializer;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.ExpeditionStop;
import mobi.almerex.driver.model.Reservation;
import mobi.almerex.driver.ui.main.MainActivity;
import mobi.almerex.driver.ui.menu.MenuActivity;
import mobi.almerex.driver.ui.trips.TripsActivity;

public class Utils {

    /**
     * The registered adapters replace Gson's default handling of Calendar and LocalDateTime, and
     * the factory adds geometry types; use this instance for data containing those types.
     */
    public static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Calendar.class, new CalendarDeserializer())
            .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeDeserializer())
            .registerTypeAdapterFactory(new GeometryAdapterFactory())
            .create();

    public static boolean checkLocationPermission(Context ctx) {
        // Both fine and coarse location must be granted; having only coarse returns false.
        int fineloc = ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseloc = ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        return fineloc == PackageManager.PERMISSION_GRANTED && coarseloc == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkCameraPermission(Context ctx) {
        return ctx.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkNotificationsPermission(Context ctx) {
        return ctx.checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkInternetConnection() {
        boolean result = false;
        Runtime runtime = Runtime.getRuntime();
        // Any exception from exec or waitFor, including interruption, is swallowed and yields
        // false.
        try {
            // Runs the system ping once and blocks the calling thread until it exits, so avoid
            // calling this on the main thread. Only exit code 0 counts as connected.
            Process  mIpAddrProcess = runtime.exec("ping -c 1 google.com");
            int mExitValue = mIpAddrProcess.waitFor();
            if (mExitValue == 0) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    //check if locations locA and locB are equal
    public static boolean areEqual(Location locA, Location locB){
        // Compares coordinates with exact double equality and no tolerance; altitude, accuracy and
        // time are ignored.
        return locA.getLatitude() == locB.getLatitude() && locA.getLongitude() == locB.getLongitude();
    }

    //returns distance between locations in meters
    public static int distance(Location locA, Location locB){
        // distanceTo returns float meters; the cast truncates toward zero, so 12.9 m becomes 12.
        return (int) locA.distanceTo(locB);
    }

    @SuppressWarnings("deprecation")
    public static void setLocale(Context context, String language) {
        // Changes the process-wide default Locale as well as this context's resources, so strings
        // resolved through those resources follow language.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns true if either expedition is null, or the ids, status or stop counts differ.
     * Otherwise it checks the stop ids as a multiset, then each stop's passenger in and out
     * counts.
     */
    public static boolean expeditionChanged(Expedition oldExpedition, Expedition newExpedition) {
        if(
                oldExpedition == null ||
                        newExpedition == null ||
                        !oldExpedition.getId().equals(newExpedition.getId()) ||
                        oldExpedition.getStatus() != newExpedition.getStatus() ||
                        oldExpedition.getStops().size() != newExpedition.getStops().size()
        ) {
            return true;
        } else {
            // Removing each new stop id once from the old list matches ids regardless of order.
            // Example: old [1,2,3] and new [3,1,2] empty the list, while old [1,1] and new [1,2]
            // leave [1] and report a change.
            List<Long> oldStopIds = oldExpedition.getStops().stream().map(ExpeditionStop::getId).collect(Collectors.toList());
            newExpedition.getStops().stream().forEach(newStop -> oldStopIds.remove(newStop.getId()));
            if(!oldStopIds.isEmpty()) {
                return true;
            }

            // The stop ids now match, so getStop should find each one. A null result still counts
            // as changed, as does any difference in passengersIn or passengersOut.
            return !oldExpedition.getStops().stream().allMatch(oldStop -> {
                ExpeditionStop newStop = newExpedition.getStop(oldStop.getId());
                if(newStop == null) {
                    return false;
                }

                return oldStop.getPassengersIn() == newStop.getPassengersIn() &&
                        oldStop.getPassengersOut() == newStop.getPassengersOut();
            });
        }
    }

    /**
     * Both null, or second null, gives false; first null with second present gives true. Lists are
     * compared position by position, so the same reservations in another order count as changed.
     */
    public static boolean reservationsChanged(List<Reservation> first, List<Reservation> second) {
        if(first == null && second == null) {
            return false;
        }
        else if (second == null) {
            return false;
        }
        else if(first == null) {
            return true;
        }
        // if length differs
        else if (second.size() != first.size()) {
            return true;
        }
        else {

            // firstReservation comes from second and secondReservation from first; every check
            // below is symmetric, so the outcome is the same either way.
            for(int i = 0; i < second.size(); i++) {
                Reservation firstReservation = second.get(i);
                Reservation secondReservation = first.get(i);

                if (!firstReservation.getId().equals(secondReservation.getId())) {
                    return true;
                } else if (!firstReservation.getBeginningStop().getId().equals(secondReservation.getBeginningStop().getId())) {
                    return true;
                } else if (!firstReservation.getUser().getId().equals(secondReservation.getUser().getId())) {
                    return true;
                } else if (firstReservation.getSeats().size() != secondReservation.getSeats().size()) {
                    return true;
                } else if (firstReservation.getPaidDateTime() == null && secondReservation.getPaidDateTime() != null) {
                    return true;
                } else if (firstReservation.getPaidDateTime() != null && secondReservation.getPaidDateTime() == null) {
                    return true;
                } else if (firstReservation.getValidatedDateTime() == null && secondReservation.getValidatedDateTime() != null) {
                    return true;
                } else if (firstReservation.getValidatedDateTime() != null && secondReservation.getValidatedDateTime() == null) {
                    return true;
                } else if (firstReservation.getPaymentStatus() == null && secondReservation.getPaymentStatus() != null) {
                    return true;
                } else if (firstReservation.getPaymentStatus() != null && secondReservation.getPaymentStatus() == null) {
                    return true;
                } else if (firstReservation.getPaymentStatus() != null && secondReservation.getPaymentStatus() != null && !firstReservation.getPaymentStatus().equals(secondReservation.getPaymentStatus())) {
                    return true;
                } else if (firstReservation.getPaymentMethod() == null && secondReservation.getPaymentMethod() != null) {
                    return true;
                } else if (firstReservation.getPaymentMethod() != null && secondReservation.getPaymentMethod() == null) {
                    return true;
                } else if (firstReservation.getPaymentMethod() != null && secondReservation.getPaymentMethod() != null && !firstReservation.getPaymentMethod().equals(secondReservation.getPaymentMethod())) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Turns a notification intent into the activity intent to launch. EXPEDITION_ID must be a
     * decimal string, since Long.valueOf throws NumberFormatException on null or other text.
     * EXTRA_CLICK_ACTION must exactly equal a NotificationRedirection name, since valueOf throws
     * otherwise.
     */
    public static Intent redirectionActivity(Intent intent, Context context) {
        Intent redirectedIntent = null;

        String clickAction = intent.getStringExtra(EXTRA_CLICK_ACTION);
        Long expeditionId = Long.valueOf(intent.getStringExtra(EXPEDITION_ID));

        NotificationRedirection enumNotificationRedirection = NotificationRedirection.valueOf(clickAction);
        // Trip-related actions open TripsActivity with ExpeditionDetailed and the expedition id.
        // ReservationActual actions open MainActivity, and LaterExpedition falls to the default
        // and opens MenuActivity.
        switch (enumNotificationRedirection) {
            case ReservationCreated:
            case ExpeditionDetailed:
            case ExpeditionDriverChanged:
                redirectedIntent = new Intent(context, TripsActivity.class);
                // The outgoing click action is the enum itself, stored as a Serializable rather
                // than the name string read above; the id is stored as a Long.
                redirectedIntent.putExtra(EXTRA_CLICK_ACTION, NotificationRedirection.ExpeditionDetailed);
                redirectedIntent.putExtra(EXPEDITION_ID, expeditionId);
                break;
            case ReservationDeleted:
                redirectedIntent = new Intent(context, TripsActivity.class);
                redirectedIntent.putExtra(EXTRA_CLICK_ACTION, NotificationRedirection.ExpeditionDetailed);
                redirectedIntent.putExtra(EXPEDITION_ID, expeditionId);
                break;
            case ReservationActualCreated:
            case ReservationActualDeleted:
                redirectedIntent = new Intent(context, MainActivity.class);
                break;
            default:
                redirectedIntent = new Intent(context, MenuActivity.class);
        }

        return redirectedIntent;
    }

    /**
     * Constant false, with no build or runtime check.
     */
    public static boolean isDebugging() {
        return false;
    }
}
