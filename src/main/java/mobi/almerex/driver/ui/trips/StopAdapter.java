package mobi.almerex.driver.ui.trips;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import mobi.almerex.driver.R;
import mobi.almerex.driver.model.ExpeditionStop;
import mobi.almerex.driver.model.Reservation;
import mobi.almerex.driver.model.ReservationSeat;
import mobi.almerex.driver.model.StopWithTimeDTO;
import mobi.almerex.driver.model.User;
import mobi.almerex.driver.util.UtilsDateTime;

/**
 * Builds one row per expedition stop: the stop name with its estimated time, then one block per
 * reservation with the user's name, phone, exit stop and exit time. The blocks are stacked in a
 * RelativeLayout: each takes its user's id as view id, and the next block is placed below it.
 * Recycled rows have their old blocks removed before reuse, and no row can be selected.
 */
public class StopAdapter extends ArrayAdapter<ExpeditionStop> {

    public StopAdapter(Context context, List<ExpeditionStop> stops) {
        super(context, 0, stops);
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so the list ignores taps and selection on rows.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Resources res = getContext().getResources();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View stopView = null;
        // Inflated only when the list offers no recycled row.
        if(convertView==null)
            stopView = inflater.inflate(R.layout.stop_element, parent, false);
        else
            stopView = convertView;
        TextView stopNameTV = stopView.findViewById(R.id.in_stop);
        RelativeLayout usersRL = stopView.findViewById(R.id.users);
        int red = ContextCompat.getColor(getContext(), R.color.red);
        ExpeditionStop stop = getItem(position);
        // A row layout lacking either view is returned unchanged.
        if(stopNameTV!=null && usersRL!=null) {
            // The stop id is used as the tag; if this view is the one the parent already shows
            // with this tag, this stop is treated as drawn and skipped.
            if(parent.findViewWithTag(stop.getId().intValue())==stopNameTV)return stopView;
            // A recycled view still holds the users of the stop it showed before.
            usersRL.removeAllViews();
            int lastUserId = 0;
            // With no reservations the name, time and tag are not updated; FragmentReservations
            // passes only stops that have reservations.
            if (stop.getReservations().size() > 0) {
                // Any T separator in the formatted time is turned into a space.
                String time = UtilsDateTime.format(stop.getEstimatedDateTime(), UtilsDateTime.SIMPLE_FORMAT_TIME).replace("T"," ");
                stopNameTV.setText(stop.getName() + ": " + time);
                // Tagged with the stop id that the check above looks for.
                stopNameTV.setTag(stop.getId().intValue());
                RelativeLayout.LayoutParams startParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                startParams.addRule(RelativeLayout.BELOW, stopNameTV.getId());
                usersRL.setLayoutParams(startParams);
                lastUserId = stopNameTV.getId();
            }
            for (int i = 0; i < stop.getReservations().size(); i++) {
                Reservation reservation = stop.getReservations().get(i);
                User user = reservation.getUser();
                // The exit stop comes from the first seat, so each reservation needs at least one
                // seat.
                StopWithTimeDTO exitStop = reservation.getSeats().get(0).getExitStop();
                // A fresh block per reservation; the old blocks were removed above.
                View userElementComplete = inflater.inflate(R.layout.user_element_complete, parent, false);
                // The user id becomes the view id so the next block can be placed below this one.
                userElementComplete.setId(user.getId().intValue());
                TextView userNameTV = userElementComplete.findViewById(R.id.user_name);
                TextView userPhoneTV = userElementComplete.findViewById(R.id.user_phone);
                TextView exitStopNameTV = userElementComplete.findViewById(R.id.stop_name);
                TextView exitStopTimeTV = userElementComplete.findViewById(R.id.stop_time);
                String fullName = user.getFullName() == null ? res.getString(R.string.no) : user.getFullName();
                userNameTV.setText(fullName);
                String phone = (user.getPhone() != null && !user.getPhone().isEmpty()) ? user.getPhone() : res.getString(R.string.popup_user_in_stop_no_phone);
                userPhoneTV.setText(phone);
                exitStopNameTV.setText(exitStop.getName());
                String stopTime = UtilsDateTime.format(exitStop.getDateTime(), UtilsDateTime.FORMATTER_TIME).replace("T"," ");
                exitStopTimeTV.setText(stopTime);
                // A missing or empty phone shows the fallback text in red.
                if (user.getPhone() == null || user.getPhone().isEmpty()) {
                    userPhoneTV.setTextColor(red);
                }
                // lastUserId already holds the stop name's id before the first block, so every
                // block gets a rule; for users 7 then 9, block 7 goes below the stop name and
                // block 9 below block 7.
                if (lastUserId != 0) {
                    RelativeLayout.LayoutParams currentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    currentParams.addRule(RelativeLayout.BELOW, lastUserId);
                    userElementComplete.setLayoutParams(currentParams);
                }
                usersRL.addView(userElementComplete);
                lastUserId = userElementComplete.getId();
            }
        }
        return stopView;
    }

}
