/*
 * Robolectric tests of the ticket scanner. open() stores a vehicle code and a session, starts
 * ScannerActivity and waits until the reservation list shows the expected rows from the fake
 * server. The helpers read one text column across the rows, fetch a row's paid badge and the
 * latest popup, and hand scan results to onActivityResult as zxing's integrator would. Tickets are
 * built as JSON holding expedition id, reservation id and paid time, so each test chooses whether
 * the ticket matches the current expedition and whether it is paid. Checks cover toasts, popup
 * contents, rows refreshed after validation or payment, and the requests the server logged.
 */
package mobi.almerex.driver.ui.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import androidx.lifecycle.ViewModelProviders;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import mobi.almerex.driver.AppPreferences;
import mobi.almerex.driver.R;
import mobi.almerex.driver.ServerTestBase;

public class ScannerActivityTest extends ServerTestBase {

    /**
     * The controller is kept so a test can recreate the activity. After recreation, activity and
     * list must be read again, because recreation yields a new instance and a new view tree.
     */
    private ActivityController<ScannerActivity> controller;
    private ScannerActivity activity;
    private ListView list;

    /**
     * The vehicle code is saved before the activity is built, so the first load already asks for
     * that vehicle. The reservations argument is the row count to wait for: 5 for VEHICLE and 2
     * for "1234BCD" in these tests.
     */
    private void open(String vehicle, int reservations) throws InterruptedException {
        AppPreferences.instance(context).setVehicleCode(vehicle);
        storeSession();
        controller = Robolectric.buildActivity(ScannerActivity.class).setup().visible();
        activity = controller.get();
        list = activity.findViewById(R.id.listView);
        await(() -> list.getChildCount() == reservations);
    }

    private List<String> column(int id) {
        List<String> texts = new ArrayList<>();
        // Only rows the ListView has laid out as children are read, so the list is what the screen
        // shows, in row order. Each row must hold a TextView under the given id.
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    private View badge(int row) {
        return list.getChildAt(row).findViewById(R.id.paid);
    }

    /** The camera's answer as zxing's CaptureActivity gives it back to the activity. */
    private void scan(String contents) {
        // With the integrator's request code and RESULT_OK, the activity receives a scan along its
        // normal result path, with no camera involved.
        Intent result = new Intent().putExtra(Intents.Scan.RESULT, contents).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, result);
    }

    private static String ticket(long expeditionId, long reservationId, String paidDateTime) {
        // paidDateTime is pasted into the JSON unquoted. Callers therefore pass "null" for an
        // unpaid ticket, or a timestamp wrapped in quotes for a paid one.
        return "{\"expeditionId\": " + expeditionId + ", \"id\": " + reservationId + ", \"paidDateTime\": " + paidDateTime + "}";
    }

    private PopupWindow popup() {
        // Returns the newest popup window shown on the shared context, or null while none has been
        // shown.
        return shadowOf(context).getLatestPopupWindow();
    }

    @Test
    public void theCurrentExpeditionsReservationsShowTheirStateAndAScannedTicketIsValidated() throws Exception {
        // Expedition 101 is set to "Ongoing" before opening. The five rows then show names,
        // payment labels and validation labels in the server's order.
        server.setStatus(101, "Ongoing");
        open(VEHICLE, 5);
        assertEquals(List.of("Lucía Romero", "Marcos Vidal", "Elena Sanz", "Jorge Benítez", "Ana Ortiz"), column(R.id.name));
        assertEquals(List.of("Paid", "Cash", "Not paid", "Paid", "Integrated"), column(R.id.paid));
        assertEquals(List.of("Not validated", "Not validated", "Not validated", "Validated", "Not validated"), column(R.id.validated));

        // Reservation 5003 is row 2 (Elena Sanz, "Not paid"). Its unpaid ticket is validated, but
        // the toast warns that it is unpaid.
        scan(ticket(101, 5003, "null"));
        assertEquals("Validated, but not paid", ShadowToast.getTextOfLatestToast());
        // The toast appears at once, but the popup and the row's new label depend on the server
        // round trip, hence the await.
        await(() -> popup() != null && column(R.id.validated).get(2).equals("Validated"));
        View ticket = popup().getContentView();
        assertTrue(popup().isShowing());
        assertEquals("Elena Sanz", ((TextView) ticket.findViewById(R.id.reservationName)).getText().toString());
        assertEquals("Not paid", ((TextView) ticket.findViewById(R.id.reservationPaid)).getText().toString());
        assertEquals("Validated", ((TextView) ticket.findViewById(R.id.reservationValidated)).getText().toString());

        // A paid ticket for 5001, which is row 0, gives the paid-and-validated message, and that
        // row turns "Validated".
        scan(ticket(101, 5001, "\"2026-01-01T10:00:00\""));
        assertEquals("Paid and validated", ShadowToast.getTextOfLatestToast());
        await(() -> column(R.id.validated).get(0).equals("Validated"));
    }

    @Test
    public void anotherExpeditionsTicketAnEmptyScanAndAQrThatIsNoReservationEachSayWhy() throws Exception {
        // With "1234BCD" the list holds two reservations of a different expedition, so a ticket
        // for expedition 101 is refused as belonging elsewhere.
        open("1234BCD", 2);

        scan(ticket(101, 5001, "null"));
        assertEquals("Reservation from another expedition", ShadowToast.getTextOfLatestToast());
        // A cancelled result with a null Intent is reported as an empty QR. A URL that is not
        // ticket JSON gets its own message.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("The QR code is empty", ShadowToast.getTextOfLatestToast());
        scan("https://example.com/not-a-ticket");
        assertEquals("This QR code is not a reservation", ShadowToast.getTextOfLatestToast());

        // The request count is saved, a refresh is triggered and the test waits for a newer
        // request. The three refused scans must have left 5001 unvalidated and sent no /validate/
        // request at all.
        int requests = server.requests().size();
        activity.refreshReservations();
        await(() -> server.requests().size() > requests);
        assertNull(server.validatedDateTime(5001));
        assertFalse(server.requests().stream().anyMatch(request -> request.contains("/validate/")));
    }

    @Test
    public void anUnpaidBadgeOffersCashOrIntegratedAndAPendingOneAsksForConfirmation() throws Exception {
        server.setStatus(101, "Ongoing");
        open(VEHICLE, 5);
        // Row 0 is already paid, so its badge carries no click listener.
        assertFalse(badge(0).hasOnClickListeners());

        // Row 2 is unpaid. Choosing integrated in its popup closes the popup, marks 5003 paid as
        // INTEGRATED and, once the list refreshes, removes the badge's listener.
        badge(2).performClick();
        popup().getContentView().findViewById(R.id.integratedButton).performClick();
        assertFalse(popup().isShowing());
        await(() -> server.paidDateTime(5003) != null && !badge(2).hasOnClickListeners());
        assertEquals("INTEGRATED", server.paymentMethod(5003));
        assertEquals("Integrated", column(R.id.paid).get(2));

        // For row 1, "no" only closes the confirmation. The second round's "yes" marks 5002 paid
        // as CASH, and exactly one /markPaid/5002/ request is logged.
        badge(1).performClick();
        popup().getContentView().findViewById(R.id.noButton).performClick();
        assertFalse(popup().isShowing());
        badge(1).performClick();
        popup().getContentView().findViewById(R.id.yesButton).performClick();
        await(() -> server.paidDateTime(5002) != null && !badge(1).hasOnClickListeners());
        assertEquals("CASH", server.paymentMethod(5002));
        assertEquals(1, server.requests().stream().filter(request -> request.contains("/markPaid/5002/")).count());
    }

    @Test
    public void aRecreatedScannerListsEveryReservationOnce() throws Exception {
        server.setStatus(101, "Ongoing");
        open(VEHICLE, 5);
        // Offline, so what the screen holds after recreation comes from the shared model alone.
        server.stop();
        // Recreation gives a new activity and views, so both are fetched again from the
        // controller.
        controller.recreate();
        activity = controller.get();
        list = activity.findViewById(R.id.listView);
        // Idling lets the restored fragment and the observers it posts run before counting.
        shadowOf(Looper.getMainLooper()).idle();
        // There must be exactly one FragmentScanner, the ViewModel must still hold five
        // reservations, and the list must show five rows, even with the server stopped.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentScanner).count());
        assertEquals(5, ViewModelProviders.of(activity).get(ScannerViewModel.class).reservations.getValue().size());
        assertEquals(5, list.getChildCount());
    }
}
