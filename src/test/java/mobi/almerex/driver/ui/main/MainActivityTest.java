/*
 * Exercises MainActivity with a stored session and a bound BoDService against the replacement
 * server, moving its seeded expeditions through their states. The tests check the panels, the
 * detailed timeline, the map, stop actions, ticket scanning and the ongoing menu. Each test
 * changes server data or the vehicle code, calls refreshData, and then waits on MainViewModel's
 * state LiveData. That state is set from answers on OkHttp's threads, so the waits run the main
 * looper. Location fixes go through Robolectric's LocationManager shadow. In the seeded data,
 * 0000PLD is followed by expeditions 101 then 102, 1234BCD by 201 then 202, and 9999ZZZ has none.
 */
package mobi.almerex.driver.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.almerex.driver.AppPreferences;
import mobi.almerex.driver.R;
import mobi.almerex.driver.ServerTestBase;
import mobi.almerex.driver.api.Api;
import mobi.almerex.driver.model.TimeLineModel;
import mobi.almerex.driver.ui.menu.MenuActivity;
import mobi.almerex.driver.ui.scanner.OrientationCaptureActivity;
import mobi.almerex.driver.ui.view.BoDMapView;

public class MainActivityTest extends ServerTestBase {

    private MainActivity activity;
    private MainViewModel viewModel;

    private void open(String vehicle) throws InterruptedException {
        // The vehicle code is stored before the session, the service binding and the activity, so
        // the first load already asks for this vehicle.
        AppPreferences.instance(context).setVehicleCode(vehicle);
        storeSession();
        bindBoDService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        viewModel = ViewModelProviders.of(activity).get(MainViewModel.class);
        // The wait ends only when the state has left Loading and the user has arrived, so the
        // panels and greeting are filled in.
        await(() -> viewModel.state.getValue() != MainViewModel.State.Loading && viewModel.user.getValue() != null);
    }

    private void awaitState(MainViewModel.State state) throws InterruptedException {
        await(() -> viewModel.state.getValue() == state);
    }

    private View fragmentView(String tag) {
        // Fragments are looked up by tag: F_FLOATING, F_MAP or F_DETAILED. An unknown tag gives
        // null and a NullPointerException.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private void click(String fragmentTag, int id) {
        fragmentView(fragmentTag).findViewById(id).performClick();
    }

    private List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Returning early on a hidden view skips its whole subtree. Unlike printTexts in StartApp,
        // empty texts are kept.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The simulated fix goes to the registered location listeners; idling runs what they post,
        // so each fix is handled before the caller's next step.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long currentStopId() {
        // This throws a NullPointerException when the view model has no current stop.
        return viewModel.currentExpeditionStop.getValue().getId();
    }

    /** The camera's answer for an unpaid ticket, as zxing's CaptureActivity gives it back. */
    private static Intent scanned(long expeditionId, long reservationId) {
        // For example, scanned(101, 5003) carries {"expeditionId": 101, "id": 5003,
        // "paidDateTime": null} as a QR code result.
        return new Intent().putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE").putExtra(Intents.Scan.RESULT,
                "{\"expeditionId\": " + expeditionId + ", \"id\": " + reservationId + ", \"paidDateTime\": null}");
    }

    @Test
    public void waitingReadyAndOngoingPanelsShowTheNextExpedition() throws Exception {
        open(VEHICLE);
        awaitState(MainViewModel.State.ExpeditionWaiting);
        // The countdown runs only once the configuration is loaded. One second of looper time then
        // lets it write its first text.
        await(() -> viewModel.getConfiguration() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> texts = shownTexts();
        assertTrue(texts.contains("Hello Carlos Herrera, your expedition starts in"));
        assertTrue(texts.contains("Details are shown 30 min before departure"));
        // The countdown shows hours and minutes, and the seeded departure of 101 is two to three
        // hours away.
        assertTrue(texts.stream().anyMatch(t -> t.matches("0[23]:\\d\\d h")));

        // A departure ten minutes ahead falls inside the 30 minute window, so the state becomes
        // ExpeditionReady. After one second the countdown reads 09 or 10 min.
        server.setDepartureInMinutes(101, 10);
        activity.refreshData();
        awaitState(MainViewModel.State.ExpeditionReady);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        texts = shownTexts();
        assertTrue(texts.contains("Plaza Mayor"));
        assertTrue(texts.stream().anyMatch(t -> t.matches("(09|10):\\d\\d min")));

        server.setStatus(101, "Ongoing");
        activity.refreshData();
        awaitState(MainViewModel.State.ExpeditionOngoing);
        texts = shownTexts();
        assertTrue(texts.contains("Plaza Mayor"));
        assertTrue(texts.contains("+ 3"));

        // The passengers in open the list of who boards here.
        click("F_FLOATING", R.id.in_passengers);
        List<String> users = new ArrayList<>();
        collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), users);
        // The dialog's decor view is walked because the list is shown in the dialog's own window,
        // not the activity's.
        assertTrue(users.containsAll(List.of("Plaza Mayor", "Lucía Romero", "Marcos Vidal")));
    }

    @Test
    public void detailedViewShowsTheTimelineAndBackReturnsToTheMapThenTheMenu() throws Exception {
        // The status is set before open, so the first load already finds 201 ongoing.
        server.setStatus(201, "Ongoing");
        open("1234BCD");
        click("F_FLOATING", R.id.show_detailed_view);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("F_DETAILED").isHidden());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("F_MAP").isHidden());

        TimeLineAdapter timeline = (TimeLineAdapter) ((RecyclerView) fragmentView("F_DETAILED").findViewById(R.id.recyclerView)).getAdapter();
        // The three timeline entries are 201's stops; the first is the current one.
        assertEquals(3, timeline.getItemCount());
        assertEquals(TimeLineModel.Status.Current, timeline.get(0).getStatus());
        assertEquals(TimeLineModel.Status.Upcoming, timeline.get(1).getStatus());

        click("F_DETAILED", R.id.show_compact_view);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("F_MAP").isHidden());

        click("F_FLOATING", R.id.show_detailed_view);
        // Back while the detailed view is showing hides it rather than leaving the screen.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("F_DETAILED").isHidden());

        // The map shown again once the vehicle has no expedition left has no delay to show.
        click("F_FLOATING", R.id.show_detailed_view);
        // Switching to a vehicle with no expedition while the detailed view shows puts the state
        // at NoExpedition.
        AppPreferences.instance(context).setVehicleCode("9999ZZZ");
        activity.refreshData();
        awaitState(MainViewModel.State.NoExpedition);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("F_MAP").isHidden());
        // A second back on the map finishes the screen and records a start of the menu.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noExpeditionAndAFailedLoadShowTheirPanelsAndTryAgainReloads() throws Exception {
        open("9999ZZZ");
        awaitState(MainViewModel.State.NoExpedition);
        assertTrue(shownTexts().contains("No expedition for this vehicle"));

        // With the server stopped, the reload fails to connect and sets the failure data.
        server.stop();
        activity.refreshData();
        await(() -> viewModel.getFailureData().getValue() != null);
        assertTrue(shownTexts().contains("Something went wrong"));

        // startServer makes a new server on a new port and clears the API token, so the session
        // must be stored again before Try again.
        startServer();
        storeSession();
        click("F_FLOATING", R.id.try_again);
        awaitState(MainViewModel.State.ExpeditionWaiting);
    }

    @Test
    public void aRefusedLoadTellsWhatFailedAndTryAgainReloads() throws Exception {
        storeSession();
        bindBoDService();
        // The server refuses this token, so the load fails with a refusal rather than a connection
        // error.
        Api.instance().setJwtToken("expired");
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        viewModel = ViewModelProviders.of(activity).get(MainViewModel.class);
        // The screen's load is refused, and so is the service's first poll, whose failure is ignored.
        await(() -> viewModel.getFailureData().getValue() != null
                && server.requests().stream().filter(r -> r.startsWith("GET /expedition/next")).count() == 2);
        // A refusal shows its own message, unlike the connection failure above.
        assertTrue(shownTexts().contains("Could not load the expedition"));

        storeSession();
        click("F_FLOATING", R.id.try_again);
        awaitState(MainViewModel.State.ExpeditionWaiting);
    }

    @Test
    public void anExpeditionOpenedAfterItsDepartureStartsOnceItsConfigurationIsLoaded() throws Exception {
        // A departure three minutes in the past makes the app start the expedition itself; the
        // server's status changes to Ongoing.
        server.setDepartureInMinutes(101, -3);
        open(VEHICLE);
        await(() -> "Ongoing".equals(server.status(101)));
        awaitState(MainViewModel.State.ExpeditionOngoing);
    }

    @Test
    public void drivingAnExpeditionFromReadyToItsLastStop() throws Exception {
        server.setDepartureInMinutes(201, 1);
        open("1234BCD");
        awaitState(MainViewModel.State.ExpeditionReady);

        // A ready expedition gets the logged-in driver, and is started when its countdown ends: the
        // countdown runs once the configuration is loaded.
        await(() -> Long.valueOf(server.driverId()).equals(server.driverIdOf(201)) && viewModel.getConfiguration() != null);
        // Sixty-one seconds of looper time run the one minute countdown past zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        awaitState(MainViewModel.State.ExpeditionOngoing);
        assertEquals("Ongoing", server.status(201));

        // A fix inside a stop's radius catches it; leaving the radius moves to the next stop.
        fix(40.423, -3.712);
        await(() -> server.realTime(201, 2001) != null);
        assertEquals(2001L, currentStopId());
        // Leaving 2001's radius moves to the next stop at once. The fix idles the looper, so no
        // wait is needed before the check.
        fix(40.4154, -3.7074);
        assertEquals(2002L, currentStopId());
        fix(40.4155, -3.7074);
        await(() -> server.realTime(201, 2002) != null);

        // The last stop closes the expedition and the vehicle's next one is loaded.
        fix(40.4305, -3.703);
        fix(40.4306, -3.703);
        await(() -> "Closed".equals(server.status(201)));
        await(() -> viewModel.expedition.getValue().getId() == 202L);
        // Five fixes were sent in all, and each was recorded as a tracked position for 201.
        assertEquals(5, server.trackedPositions(201).size());
    }

    @Test
    public void stopActionsAvoidReportAndAddPassengers() throws Exception {
        server.setStatus(201, "Ongoing");
        open("1234BCD");

        click("F_FLOATING", R.id.new_passenger);
        // One tap adds one passenger at the current stop, 2001.
        await(() -> server.additionalPassengersIn(201, 2001) == 1);

        click("F_FLOATING", R.id.report);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.popup_pax_to_add).getRootView();
        EditText passengers = dialog.findViewById(R.id.popup_pax_to_add);
        // Confirming with an empty count must send nothing: the check below expects exactly one
        // missed report. The plus button then turns 1 into the 2 that is sent.
        passengers.setText("");
        dialog.findViewById(R.id.popup_add_pax_confirm).performClick();
        passengers.setText("1");
        dialog.findViewById(R.id.popup_add_pax_plus).performClick();
        dialog.findViewById(R.id.popup_add_pax_confirm).performClick();
        await(() -> server.missedPassengers(201, 2001) == 2);
        assertEquals(1, server.requests().stream().filter(r -> r.contains("/missed")).count());

        click("F_FLOATING", R.id.avoid_stop);
        // Avoiding a stop moves to the next one at once, and the avoided stop still gets a real
        // time on the server.
        assertEquals(2002L, currentStopId());
        await(() -> server.realTime(201, 2001) != null);
    }

    @Test
    public void mapDrawsTheExpeditionFollowsTheBusAndSwitchesModes() throws Exception {
        server.setStatus(201, "Ongoing");
        open("1234BCD");
        BoDMapView mapView = fragmentView("F_MAP").findViewById(R.id.map);
        GoogleMap map = mapView.getMapView().getMap();

        // One marker a stop and the bus; one polyline a segment.
        List<Marker> markers = map.getMarkers();
        // 201 has three stops, so there are four markers, with the bus first. The two polylines
        // are the segments between the three stops.
        assertEquals(4, markers.size());
        Marker bus = markers.get(0);
        assertTrue(bus.isVisible());
        List<Polyline> segments = map.getPolylines();
        assertEquals(2, segments.size());

        // The bus follows the fixes; the segment to the new current stop is highlighted and the
        // delay caught at the first stop (the expedition is early) is shown.
        fix(40.423, -3.712);
        // Three seconds of looper time pass before the position is checked; the latitude is
        // compared within 1e-3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        fix(40.4154, -3.7074);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(40.4154, bus.getPosition().latitude, 1e-3);
        assertEquals(ContextCompat.getColor(context, R.color.current_segment), segments.get(0).getColor());
        assertTrue(shownTexts().stream().anyMatch(t -> t.matches("(19|20) min early")));

        // Compass and overview buttons switch the camera mode; the QR button starts the scan.
        ViewGroup leftButtons = (ViewGroup) mapView.getChildAt(1);
        leftButtons.getChildAt(0).performClick();
        assertEquals(MapMode.Compass, viewModel.getMapMode());
        fix(40.4200, -3.7100);
        // In compass mode the fix moves the camera to zoom 18.
        assertEquals(18.0f, map.getCameraPosition().zoom, 0);
        leftButtons.getChildAt(1).performClick();
        assertEquals(MapMode.RouteOverview, viewModel.getMapMode());
        ((ViewGroup) mapView.getChildAt(2)).getChildAt(0).performClick();
        // The scanner is started for a result, so its answer returns to the activity.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(OrientationCaptureActivity.class.getName(), scan.getComponent().getClassName());
    }

    @Test
    public void aTicketScannedFromTheMapIsValidatedForTheMainScreensExpedition() throws Exception {
        server.setStatus(101, "Ongoing");
        open(VEHICLE);
        BoDMapView mapView = fragmentView("F_MAP").findViewById(R.id.map);
        ((ViewGroup) mapView.getChildAt(2)).getChildAt(0).performClick();
        // peek leaves the request queued; receiveResult needs it to deliver the scan answer to the
        // same request.
        Intent scan = shadowOf(activity).peekNextStartedActivityForResult().intent;

        // Main expedition is 101, so a ticket from 201 is refused with a toast and not sent to the
        // server.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, scanned(201, 5001));
        assertEquals("Reservation from another expedition", ShadowToast.getTextOfLatestToast());
        // An unpaid ticket of 101 is validated on the server, and the popup with the reservation's
        // name follows.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, scanned(101, 5003));
        assertEquals("Validated, but not paid", ShadowToast.getTextOfLatestToast());
        await(() -> shadowOf(context).getLatestPopupWindow() != null);
        View ticket = shadowOf(context).getLatestPopupWindow().getContentView();
        assertEquals("Elena Sanz", ((TextView) ticket.findViewById(R.id.reservationName)).getText().toString());
        assertNotNull(server.validatedDateTime(5003));
    }

    @Test
    public void ongoingMenuShowsTodaysLaterExpeditionsAndClosesTheExpedition() throws Exception {
        server.setStatus(101, "Ongoing");
        open(VEHICLE);
        // The toolbar is inside the ONGOING child fragment of F_FLOATING, so the lookup goes
        // through its child fragment manager.
        Toolbar toolbar = ((FragmentFloating) activity.getSupportFragmentManager().findFragmentByTag("F_FLOATING"))
                .getChildFragmentManager().findFragmentByTag("ONGOING").getView().findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.later_expeditions, 0);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The exact request line shows the vehicle code and the onlyToday=true filter being sent.
        assertTrue(server.requests().contains("GET /expedition/later?vehicle=0000PLD&onlyToday=true"));
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.next_expeditions);
        assertTrue(rows.getChildCount() >= 1);

        toolbar.getMenu().performIdentifierAction(R.id.close_expedition, 0);
        await(() -> "Closed".equals(server.status(101)));
        // Closing 101 makes the view model load the vehicle's next expedition, 102.
        await(() -> viewModel.expedition.getValue().getId() == 102L);
    }
}
