package mobi.almerex.driver.ui.scanner;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.time.LocalDateTime;
import java.util.List;

import mobi.almerex.driver.R;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.ui.MultipleFragmentsActivity;
import mobi.almerex.driver.util.UtilsDateTime;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen that scans ticket QR codes with zxing, whose answer comes back to onActivityResult: the
 * scanner screen, and the main screen through its map's QR button. A ticket is valid for the
 * screen's current expedition.
 */
public abstract class TicketScanActivity extends MultipleFragmentsActivity {

    private static final String TAG = TicketScanActivity.class.getSimpleName();

    public TicketScanActivity(List<String> allFragments) {
        super(allFragments);
    }

    /** The expedition whose tickets are validated here, or null while none is loaded. */
    protected abstract Expedition getCurrentExpedition();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The superclass sees every result first, before the scanner check.
        super.onActivityResult(requestCode, resultCode, intent);
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // zxing returns null contents when the scan is cancelled, so a cancel also shows
            // empty_qr.
            if (scanResult.getContents() == null){
                Log.i(TAG,"QR scan succeded but is empty.");
                Toast.makeText(getBaseContext(), R.string.empty_qr, Toast.LENGTH_LONG).show();
            }
            else{
                try {
                    // The QR content must be a JSON object with "expeditionId", "id" and
                    // "paidDateTime". If any of these is missing or has the wrong type, a
                    // JSONException leads to the invalid_qr toast.
                    JSONObject contents = new JSONObject(scanResult.getContents());
                    if (!isValid(contents)){
                        Log.w(TAG, "QR scan succeded. Reservation from another expedition.");
                        Toast.makeText(getBaseContext(), R.string.reservation_from_other_expedition, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The reservation is validated before the paid check, so an unpaid
                        // reservation is still validated; the toast only tells the driver
                        // whether payment is missing.
                        ApiCall.validateReservation(this, contents.getInt("id"));
                        // Payment is judged only from the QR's paidDateTime, not by asking the
                        // server.
                        if (!isPaid(contents)) {
                            Log.i(TAG, "QR scan succeded. Reservation is not paid.");
                            Toast.makeText(getBaseContext(), R.string.reservation_not_paid_validated, Toast.LENGTH_LONG).show();
                        } else {
                            Log.i(TAG, "QR scan succeded. Reservation validated.");
                            Toast.makeText(getBaseContext(), R.string.reservation_paid_validated, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG,"QR scan succeded. QR Doesn't have a reservation");
                    Toast.makeText(getBaseContext(), R.string.invalid_qr, Toast.LENGTH_LONG).show();
                }
            }
        }
        else{
            Log.e(TAG,"QR scan failed.");
            Toast.makeText(getBaseContext(), R.string.qr_failed, Toast.LENGTH_LONG).show();
            // parseActivityResult returned null, so this result did not come from the scanner.
            // It is passed to the superclass a second time here.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * A QR only counts as valid for the screen's current expedition. With no expedition loaded,
     * every QR is rejected. The id is read as an int and widened to long before comparing.
     */
    private boolean isValid(JSONObject contents) throws JSONException {
        // Read before the null check, so a missing or non-numeric expeditionId gives invalid_qr
        // even with no expedition loaded.
        long expeditionId = contents.getInt("expeditionId");

        if (getCurrentExpedition() == null) {
            return false;
        }

        return expeditionId == getCurrentExpedition().getId();
    }

    private boolean isPaid(JSONObject contents) throws JSONException {
        // A literal "null" string from JSON.NULL means unpaid. Otherwise the ISO "T" separator
        // becomes a space so the date-with-seconds pattern can parse the value. An example is
        // "2020-01-01T10:00:00" becoming "2020-01-01 10:00:00".
        String strDate = contents.getString("paidDateTime").replaceAll("T", " ");
        // How an unparsable date is handled is left to UtilsDateTime; any non-null result counts
        // as paid.
        LocalDateTime date = strDate.equals("null") ? null : UtilsDateTime.toLocalDateTime(strDate, UtilsDateTime.SIMPLE_FORMAT_DATE_TIME_WITH_SECONDS.toPattern());
        return date != null;
    }
}
