/*
 * List adapter that draws one row per reservation: passenger name, payment badge and validation
 * status. Each getView call reuses or inflates a row, chooses the badge text and background from
 * the payment method and paid time, and chooses the validation text, colour and icon from the
 * validated time. It then sets or clears the badge click listener. Rows must be shown inside
 * ScannerActivity, because the listeners cast the parent's context to it to open the payment
 * pop-ups.
 */
package mobi.almerex.driver.ui.scanner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import mobi.almerex.driver.R;
import mobi.almerex.driver.model.PaymentMethod;
import mobi.almerex.driver.model.Reservation;
import mobi.almerex.driver.util.UtilsUI;

public class ReservationAdapter extends ArrayAdapter<Reservation> {
    public ReservationAdapter(Context context, List<Reservation> reservations) {
        // Resource id 0 is passed because getView inflates its own row layout and never uses a
        // default one.
        super(context, 0, reservations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Reservation reservation = getItem(position);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflated only when no recycled row is passed in; a reused row still holds the
            // previous reservation's text, backgrounds and listener, so every field below is set
            // on each call.
            convertView = inflater.inflate(R.layout.reservation, parent, false);
        }
        // Lookup view for data population
        TextView name = convertView.findViewById(R.id.name);
        TextView paid = convertView.findViewById(R.id.paid);
        TextView validated = convertView.findViewById(R.id.validated);
        RelativeLayout validatedIcon = convertView.findViewById(R.id.validatedIcon);

        String strValidated = getContext().getResources().getString(R.string.ticket_validated);
        String strNotValidated = getContext().getResources().getString(R.string.ticket_not_validated);

        Drawable drawableCross = ContextCompat.getDrawable(getContext(), R.drawable.ic_cross);
        Drawable drawableTick = ContextCompat.getDrawable(getContext(), R.drawable.ic_tick);

        int colorRed = ContextCompat.getColor(getContext(), R.color.red);
        int colorGreen = ContextCompat.getColor(getContext(), R.color.green);

        Drawable paidBackgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.wrapper_round_corners_small_red);
        Drawable paidBackgroundDrawableCash = ContextCompat.getDrawable(getContext(), R.drawable.wrapper_round_corners_small_orange);
        Drawable paidBackgroundDrawableIntegrated = ContextCompat.getDrawable(getContext(), R.drawable.wrapper_round_corners_small_blue);
        Drawable paidBackgroundDrawableGreen = ContextCompat.getDrawable(getContext(), R.drawable.wrapper_round_corners_small_green);

        // Defaults are the not-paid label on the red background; they stay for a reservation with
        // no payment method, and for ONLINE with no paid time.
        String strPaid = getContext().getResources().getString(R.string.ticket_not_paid);

        // For example, CASH shows the cash label on orange whether or not it is paid, while ONLINE
        // switches to the paid label on green only once a paid time is set.
        if (reservation != null && reservation.getPaymentMethod() != null) {
            switch (reservation.getPaymentMethod()){
                case CASH:
                    strPaid = getContext().getResources().getString(R.string.popup_payment_method_cash);
                    paidBackgroundDrawable = paidBackgroundDrawableCash;
                    break;
                case INTEGRATED:
                    strPaid = getContext().getResources().getString(R.string.popup_payment_method_integrated);
                    paidBackgroundDrawable = paidBackgroundDrawableIntegrated;
                    break;
                case ONLINE:
                    if (reservation.getPaidDateTime() != null) {
                        strPaid = getContext().getResources().getString(R.string.ticket_paid);
                        paidBackgroundDrawable = paidBackgroundDrawableGreen;
                    }
                    break;
            }
        }

        // Populate the data into the template view using the data object
        name.setText(reservation.getUser().getFullName());
        paid.setText(strPaid);
        paid.setBackground(paidBackgroundDrawable);
        // Any non-null validated time marks the ticket validated, in green with a tick; null gives
        // the not-validated text in red with a cross.
        validated.setText(reservation.getValidatedDateTime() == null ? strNotValidated : strValidated);
        validated.setTextColor(reservation.getValidatedDateTime() != null ? colorGreen : colorRed);
        validatedIcon.setBackground(reservation.getValidatedDateTime() != null ? drawableTick : drawableCross);

        // Set onClickListener if no payment method is set or a cash/integrated payment is pending
        if (reservation.getPaymentMethod() == null) {
            // No payment method yet, so tapping the badge opens the method chooser; the row is
            // copied into a local because convertView is reassigned above, and a lambda can only
            // capture an effectively final variable.
            View view = convertView;
            paid.setOnClickListener(v -> UtilsUI.showPaymentMethodPopUpWindow((ScannerActivity) parent.getContext(), view, reservation));
        }
        else if (reservation.getPaidDateTime() == null && (reservation.getPaymentMethod().equals(PaymentMethod.CASH) || reservation.getPaymentMethod().equals(PaymentMethod.INTEGRATED))) {
            // Cash or integrated with no paid time opens the confirmation pop-up instead; online
            // and paid reservations reach the branch that clears the listener.
            View view = convertView;
            paid.setOnClickListener(v -> UtilsUI.showPaymentConfirmationPopUpWindow((ScannerActivity) parent.getContext(), view, reservation));
        }
        else {
            // Drop a listener left over from a recycled row
            paid.setOnClickListener(null);
        }
        // Return the completed view to render on screen
        return convertView;
    }
}
