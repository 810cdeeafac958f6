/*
 * Robolectric tests of the trips screen and the reservation screen it opens. Departures on the
 * fake server are set relative to now, and TripsActivity lists later expeditions under day
 * headers. The tests walk the view tree by id to read texts, badge colours and row counts.
 * Clicking a row starts ReservationActivity for that expedition, whose passengers, stops, extra
 * passengers and closing are checked against both the screen and the server's state. Other tests
 * recreate both activities to count fragments. One opens trips from a notification Intent routed
 * through Utils.redirectionActivity, which shows the expedition's passengers in a dialog.
 */
package mobi.almerex.driver.ui.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import mobi.almerex.driver.R;
import mobi.almerex.driver.ServerTestBase;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.util.Utils;

public class TripsActivityTest extends ServerTestBase {

    /**
     * Collects the text of every view with the id anywhere under view, depth first in child order.
     * Rows repeated down a screen therefore come back in screen order.
     */
    private static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        collect(view, id, texts);
        return texts;
    }

    private static void collect(View view, int id, List<String> texts) {
        // The cast requires every view carrying that id to be a TextView.
        if (view.getId() == id) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, texts);
        }
    }

    /**
     * Expected times follow the server's departure for that expedition plus an offset, formatted
     * HH:mm. For example, a departure at 10:00 plus 12 minutes gives "10:12", so the test holds
     * whatever the clock reads.
     */
    private String time(long expeditionId, int minutes) {
        return server.departure(expeditionId).plusMinutes(minutes).format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    /**
     * Reads a background's fill colour. It only works when the background is a GradientDrawable
     * with a colour set.
     */
    private static int color(View view) {
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    /** On a tall screen, so every row of the lists is laid out. */
    @Test
    @Config(qualifiers = "h1400dp")
    public void tripsListLaterExpeditionsByDayAndOneOpensWithItsPassengersToAddPassengersAndClose() throws Exception {
        storeSession();
        // Expeditions 101 and 102 get departures one and two minutes ahead of now, so they head
        // the list under "Today".
        server.setDepartureInMinutes(101, 1);
        server.setDepartureInMinutes(102, 2);
        TripsActivity trips = Robolectric.buildActivity(TripsActivity.class).setup().visible().get();
        ListView list = trips.findViewById(R.id.listView);
        // Nine children are expected: four day headers as plain TextViews and five expedition
        // rows, whose name is read from R.id.name.
        await(() -> list.getChildCount() == 9);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString() : texts(row, R.id.name).get(0));
        }
        // Beyond the day after tomorrow, the header is the date as dd-MM-yyyy, here five days
        // ahead.
        String in5Days = LocalDate.now().plusDays(5).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        assertEquals(List.of("Today", "L1 morning", "L2 afternoon", "Tomorrow", "L1 tomorrow",
                "Day after tomorrow", "L2 day after", in5Days, "L1 next week"), rows);
        View row101 = list.getChildAt(1);
        assertEquals(List.of("Line 1 weekdays"), texts(row101, R.id.availability_setup_name));
        assertEquals(List.of(time(101, 0)), texts(row101, R.id.expedition_time));
        // Expedition rows 1 and 2 must carry different name-badge colours.
        assertEquals(Color.parseColor("#1E88E5"), color(row101.findViewById(R.id.name)));
        assertEquals(Color.parseColor("#43A047"), color(list.getChildAt(2).findViewById(R.id.name)));

        // Robolectric records the started Intent but does not launch it. The Intent is therefore
        // built into a ReservationActivity by hand.
        row101.performClick();
        Intent open = shadowOf(trips).getNextStartedActivity();
        ReservationActivity reservations = Robolectric.buildActivity(ReservationActivity.class, open).setup().visible().get();
        View screen = reservations.getWindow().getDecorView();
        await(() -> texts(screen, R.id.expedition).contains("L1 morning"));
        assertEquals(List.of(time(101, 0)), texts(screen, R.id.title_name));
        // Expedition 101 shows 6 passengers and three pickup stops at 0, 12 and 25 minutes after
        // departure. Its five reservations each have a drop-off stop and time.
        assertEquals(List.of("6"), texts(screen, R.id.pax_name));
        assertEquals(List.of("Plaza Mayor: " + time(101, 0), "Estación Norte: " + time(101, 12), "Hospital General: " + time(101, 25)),
                texts(screen, R.id.in_stop));
        assertEquals(List.of("Lucía Romero", "Marcos Vidal", "Elena Sanz", "Jorge Benítez", "Ana Ortiz"), texts(screen, R.id.user_name));
        assertEquals(List.of("Hospital General", "Polígono Sur", "Polígono Sur", "Hospital General", "Polígono Sur"), texts(screen, R.id.stop_name));
        assertEquals(List.of("+34 600 111 222", "+34 600 333 444", "No phone", "+34 600 555 666", "+34 600 777 888"), texts(screen, R.id.user_phone));
        assertEquals(List.of(time(101, 25), time(101, 40), time(101, 40), time(101, 25), time(101, 40)), texts(screen, R.id.stop_time));
        // The phone text found under the view with id 9003 must use the red colour resource.
        TextView noPhone = screen.findViewById(9003).findViewById(R.id.user_phone);
        assertEquals(ContextCompat.getColor(context, R.color.red), noPhone.getCurrentTextColor());

        // One plus click and a confirm must close the dialog and change the passenger count from 6
        // to 8. The server then records 2 extra passengers for 1001 on expedition 101.
        reservations.findViewById(R.id.pax_button).performClick();
        Dialog addPassengers = ShadowDialog.getLatestDialog();
        addPassengers.findViewById(R.id.popup_add_pax_plus).performClick();
        addPassengers.findViewById(R.id.popup_add_pax_confirm).performClick();
        await(() -> !addPassengers.isShowing() && texts(screen, R.id.pax_name).contains("8"));
        assertEquals(2, server.additionalPassengersIn(101, 1001));

        View close = reservations.findViewById(R.id.close_expedition_button);
        assertTrue(close.isEnabled());
        close.performClick();
        Dialog closing = ShadowDialog.getLatestDialog();
        // A refused close is told, and the driver may try again.
        server.setStatus(101, "Deleted");
        // With the status set to "Deleted", closing is refused. The yes button becomes enabled
        // again, the failure toast shows, and the dialog stays open with "no" still usable.
        closing.findViewById(R.id.yes).performClick();
        await(() -> closing.findViewById(R.id.yes).isEnabled());
        assertEquals(context.getString(R.string.could_not_close_expedition), ShadowToast.getTextOfLatestToast());
        assertTrue(closing.isShowing() && closing.findViewById(R.id.no).isEnabled());
        // Back at "Open", a second "yes" closes the expedition on the server, finishes the screen,
        // dismisses the dialog and starts TripsActivity.
        server.setStatus(101, "Open");
        closing.findViewById(R.id.yes).performClick();
        await(reservations::isFinishing);
        assertFalse(closing.isShowing());
        assertEquals("Closed", server.status(101));
        assertEquals(TripsActivity.class.getName(), shadowOf(reservations).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recreatedTripsAndReservationScreensHoldEachFragmentOnce() {
        storeSession();
        // Each screen is recreated once and must then hold exactly two fragments, so restored
        // fragments are not duplicated.
        ActivityController<TripsActivity> trips = Robolectric.buildActivity(TripsActivity.class).setup().visible();
        trips.recreate();
        assertEquals(2, trips.get().getSupportFragmentManager().getFragments().size());
        ActivityController<ReservationActivity> reservations = Robolectric.buildActivity(ReservationActivity.class).setup().visible();
        reservations.recreate();
        assertEquals(2, reservations.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void tripsOpenedByANotificationShowThatExpeditionsPassengersOnce() throws Exception {
        storeSession();
        // Both extras are strings, including the expedition id "101".
        Intent push = new Intent().putExtra("click-action", "ReservationCreated").putExtra("expedition-id", "101");
        TripsActivity trips = Robolectric.buildActivity(TripsActivity.class, Utils.redirectionActivity(push, context)).setup().visible().get();

        // The dialog is awaited until its stops are filled, since they come from the server after
        // the activity starts.
        await(() -> ShadowDialog.getLatestDialog() != null
                && !texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.in_stop).isEmpty());
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(List.of("L1 morning"), texts(popup, R.id.title_name));
        assertEquals(List.of("6"), texts(popup, R.id.pax_name));
        // Opened from a notification, the popup hides the close-expedition button.
        assertFalse(popup.findViewById(R.id.close_expedition_button).isShown());
        // the screen holds one stop at a time: scrolled down, rows are reused for the next stops
        ListView stops = popup.findViewById(R.id.stops);
        // The list is scrolled in 100-pixel steps, idling after each step so reused rows get
        // rebound, until position 2 is visible. The last child then shows the third stop.
        while (stops.getLastVisiblePosition() < 2) {
            stops.scrollListBy(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View last = stops.getChildAt(stops.getChildCount() - 1);
        assertEquals(List.of("Hospital General: " + time(101, 25)), texts(last, R.id.in_stop));
        assertEquals(List.of("Ana Ortiz"), texts(last, R.id.user_name));

        // The currently shown list object is kept, a refresh is triggered, and the test waits for
        // a different object. Afterwards exactly one dialog has been shown, so the refresh does
        // not open the popup again.
        TripsViewModel viewModel = ViewModelProviders.of(trips).get(TripsViewModel.class);
        List<Expedition> shown = viewModel.laterExpeditions.getValue();
        trips.refreshLaterExpeditions();
        await(() -> viewModel.laterExpeditions.getValue() != shown);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
