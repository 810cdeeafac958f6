/*
 * Static helpers for the driver screens: animating a map marker, turning drawables into map icons,
 * computing bearings and route bounds, reading screen size, and showing dialogs built from model
 * objects. Each dialog method inflates a layout, fills it from the given expedition, stop or
 * reservation, then wraps it in a BoDDialog or in a full-screen PopupWindow. The BoDDialog ones
 * are sized by combining getFloatDimen with getScreenWidthPercentage. Several dialogs start
 * Retrofit calls through Api or ApiCall whose callbacks update the shown views, dismiss the dialog
 * or broadcast an error intent. The class keeps no state, so each call builds its own views and
 * listeners.
 */
package mobi.almerex.driver.util;

import static android.content.ContentValues.TAG;
import static android.content.Context.LAYOUT_INFLATER_SERVICE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.filosganga.geogson.model.Feature;
import com.github.filosganga.geogson.model.LineString;
import com.github.filosganga.geogson.model.Point;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import mobi.almerex.driver.AppPreferences;
import mobi.almerex.driver.R;
import mobi.almerex.driver.api.Api;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.ExpeditionStatus;
import mobi.almerex.driver.model.ExpeditionStop;
import mobi.almerex.driver.model.PaymentMethod;
import mobi.almerex.driver.model.Reservation;
import mobi.almerex.driver.model.ReservationQR;
import mobi.almerex.driver.model.ReservationSeat;
import mobi.almerex.driver.model.User;
import mobi.almerex.driver.ui.BoDDialog;
import mobi.almerex.driver.ui.login.LoginActivity;
import mobi.almerex.driver.ui.login.LoginManager;
import mobi.almerex.driver.ui.scanner.ScannerActivity;
import mobi.almerex.driver.ui.trips.StopAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Has only static methods and no fields. Any view a method creates is reachable only through that
 * method's local variables and listeners.
 */
public class UtilsUI {
    /**
     * Moves the marker from its current position to finalPosition over 2000 ms. It posts a
     * Runnable that re-posts itself every 16 ms, which is roughly 60 frames a second. The
     * no-argument Handler binds to the calling thread's Looper, so this must run on a thread that
     * has one, normally the main thread that also owns the marker.
     */
    public static void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        final LatLng startPosition = marker.getPosition();
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final float durationInMs = 2000;

        handler.post(new Runnable() {
            // Per-frame values are kept as Runnable fields, so the same instance can re-post
            // itself with this.
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                // Linear progress from 0 upward. For example, 500 ms after start t = 500 / 2000 =
                // 0.25. The accelerate-decelerate curve, cos((t + 1)π) / 2 + 0.5, then gives v ≈
                // 0.146, so the marker has covered about 15% of the way.
                t = elapsed / durationInMs;
                v = interpolator.getInterpolation(t);

                // The interpolator passed in decides how the eased fraction v maps onto a LatLng
                // between start and end. It runs once more on the frame where t reaches or passes
                // 1, and after that nothing is posted again.
                marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));

                // Repeat till progress is complete.
                if (t < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Rasterises a drawable resource, such as a vector, into an ARGB_8888 bitmap at its intrinsic
     * size, because map marker icons are built from bitmaps. Bitmap.createBitmap throws
     * IllegalArgumentException when a width or height is zero or negative, which happens for
     * drawables with no intrinsic size (they report -1).
     */
    public static BitmapDescriptor getVectorialBitmapDescriptor(Context context, @DrawableRes int id) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, id);
        Canvas canvas = new Canvas();
        Bitmap bm = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bm);
        // A drawable paints into its bounds, so without this call it would draw nothing and the
        // bitmap would stay transparent.
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight());
        vectorDrawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    /**
     * Hides the soft keyboard only when some view in the activity has focus. The focused view's
     * window token identifies the window whose input should close. With nothing focused, the call
     * returns without doing anything.
     */
    public static void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Tints the toolbar's overflow (three-dot) icon with the given colour resource. mutate() gives
     * the icon its own drawable state, so the tint does not reach other drawables loaded from the
     * same resource.
     */
    public static void setToolbarIconColor(Context context, Toolbar toolbar, int colorResourceId) {
        DrawableCompat.wrap(toolbar.getOverflowIcon());
        DrawableCompat.setTint(toolbar.getOverflowIcon().mutate(), ContextCompat.getColor(context, colorResourceId));
        toolbar.setOverflowIcon(toolbar.getOverflowIcon());
    }

    /**
     * Returns the width in physical pixels of the default display, as reported by the
     * WindowManager.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.widthPixels;
    }

    /**
     * The percentage is a fraction, not a number from 0 to 100, and the product is truncated
     * toward zero. For example, a 1080 px wide screen with 0.6 gives (int) 648.0 = 648.
     */
    public static int getScreenWidthPercentage(Context context, double percentage) {
        return (int)(getScreenWidth(context)*percentage);
    }

    /**
     * Reads a resource stored as a float, such as a dimen declared with float format; the true
     * argument follows resource references. The dialogs below use it to get their width fraction.
     */
    public static double getFloatDimen(Context context, int dimenId) {
        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(dimenId, typedValue, true);
        return typedValue.getFloat();
    }

    /**
     * Collects every point of each stop's route segment into a bounds builder, for example for
     * fitting a map camera. Stops whose segment is null add nothing. The builder is returned
     * rather than built, so callers can add more points. LatLngBounds.Builder.build() throws
     * IllegalStateException if no point was ever included.
     */
    public static LatLngBounds.Builder getExpeditionBounds(Expedition expedition) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (ExpeditionStop stop : expedition.getStops()) {
            Feature segmentFromPreviousStop = stop.getSegmentFromPreviousStop();
            if (segmentFromPreviousStop == null) {
                continue;
            }
            // The cast assumes each segment's geometry is a LineString; any other geometry type
            // throws ClassCastException here.
            LineString segment = (LineString) segmentFromPreviousStop.geometry();
            for (Point point : segment.points()) {
                builder.include(new LatLng(point.lat(), point.lon()));
            }
        }
        return builder;
    }

    /**
     * Initial great-circle bearing from start to end, in degrees from -180 to 180, measured
     * clockwise from north. For example, from (0, 0) to (0, 1): y = sin(1°)·cos(0) ≈ 0.01745 and x
     * = 0, so atan2 gives 90°, due east. Westward targets give negative values, so callers needing
     * 0–360 must add 360.
     */
    public static double getBearing(Location startPoint, Location endPoint) {
        double Phi1 = degToRad(startPoint.getLatitude());
        double Lambda1 = degToRad(startPoint.getLongitude());
        double Phi2 = degToRad(endPoint.getLatitude());
        double Lambda2 = degToRad(endPoint.getLongitude());

        double y = Math.sin(Lambda2-Lambda1) * Math.cos(Phi2);
        double x = Math.cos(Phi1)*Math.sin(Phi2) - Math.sin(Phi1)*Math.cos(Phi2)*Math.cos(Lambda2-Lambda1);

        return radToDeg(Math.atan2(y, x));
    }

    /**
     * Degrees to radians; for example, 180 becomes π.
     */
    public static double degToRad(double degs) {
        return degs * Math.PI / 180.0;
    }

    public static double radToDeg(double rads) {
        return rads * 180.0 / Math.PI;
    }

    /**
     * Treats the device as a tablet when the longer screen side, in dp, is strictly greater than
     * the min_dp_size_for_landscape integer resource. Taking the longer side keeps the answer the
     * same in both orientations. For example, 1920×1200 px at density 2.0 gives 960 dp, so the
     * device is a tablet only if the threshold is below 960.
     */
    public static boolean isTablet(Context context) {
        int minSize = context.getResources().getInteger(R.integer.min_dp_size_for_landscape);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int dps;

        // Transform pixels into dp
        dps = displayMetrics.heightPixels > displayMetrics.widthPixels ?
                (int) (displayMetrics.heightPixels / displayMetrics.density) :
                (int) (displayMetrics.widthPixels / displayMetrics.density);
        return dps > minSize;
    }

    /**
     * Shows the expeditions in the given order as rows stacked in a RelativeLayout, each placed
     * BELOW the previous view's id. A thin line is inserted once, before the first future Open
     * expedition, provided it is not the first row. There is no close-button wiring here; the
     * dialog closes through back or an outside touch.
     */
    public static void showLaterExpeditionsPopup(Activity activity, View anchorView, List<Expedition> expeditions) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);// Inflate the layout
        View popupView = layoutInflater.inflate(R.layout.popup_next_expeditions, null);
        RelativeLayout relativeLayout = popupView.findViewById(R.id.next_expeditions);

        TextView availabilityTextView;
        LocalDateTime dateTime;
        String dateTimeFormatted;
        // Turns true once the line has been added, so at most one separator is drawn.
        boolean separatorNeeded = false;
        // -1 means no row has been added yet, so the first row gets no BELOW rule and sits at the
        // top.
        int previousId = -1;
        int separatorId = 0;
        int separatorColor = ContextCompat.getColor(activity, R.color.blackTransparent);

        for (int i = 0; i < expeditions.size(); i++) {
            Expedition expedition = expeditions.get(i);
            View expeditionView = layoutInflater.inflate(R.layout.expedition_element, null);
            // View ids come from expedition ids so that the next row, or the separator, can refer
            // to this row in its BELOW rule.
            expeditionView.setId(expedition.getId().intValue());
            availabilityTextView = expeditionView.findViewById(R.id.availability_text);
            dateTimeFormatted = UtilsDateTime.format(expedition.getDateTime(), UtilsDateTime.SIMPLE_FORMAT_DATE_TIME_REVERSE);
            dateTimeFormatted = dateTimeFormatted.replace("T", " ");
            availabilityTextView.setText(expedition.getName() + ": " + dateTimeFormatted);
            dateTime = UtilsDateTime.toLocalDateTime(expedition.getDateTime());

            // Add bottom line to divide earlier from later expeditions
            if (!separatorNeeded && previousId != -1 && dateTime.isAfter(LocalDateTime.now())
                    && expedition.getStatus().equals(ExpeditionStatus.Open)) {
                // The line is 1 px high with 8 px top and bottom margins; these are raw pixels,
                // not dp.
                RelativeLayout.LayoutParams layoutParamsHorizontalLine = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1); //ht
                layoutParamsHorizontalLine.addRule(RelativeLayout.BELOW, previousId);
                layoutParamsHorizontalLine.setMargins(0, 8, 0, 8);
                RelativeLayout horizontalLine = new RelativeLayout(anchorView.getContext());
                horizontalLine.setLayoutParams(layoutParamsHorizontalLine);
                separatorId = Integer.MAX_VALUE;
                horizontalLine.setId(separatorId);
                horizontalLine.setBackgroundColor(separatorColor);
                relativeLayout.addView(horizontalLine);
                // Makes the current expedition row anchor below the line instead of below the
                // previous row.
                previousId = separatorId;
                separatorNeeded = true;
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (previousId != -1) {
                layoutParams.addRule(RelativeLayout.BELOW, previousId);
            }
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE );
            expeditionView.setLayoutParams(layoutParams);

            relativeLayout.addView(expeditionView);
            previousId = expeditionView.getId();
        }

        // Width is the screen width times the replaceable_fragment_width_percentage_small float
        // resource, the same sizing used by every BoDDialog in this class.
        BoDDialog dialog = new BoDDialog.Builder(anchorView.getContext(), popupView)
                .setCancelable(true)
                .setCancelOnTouchOutside(true)
                .setWidth(getScreenWidthPercentage(anchorView.getContext(), getFloatDimen(anchorView.getContext(), R.dimen.replaceable_fragment_width_percentage_small)))
                .build();

        dialog.show();
    }

    /**
     * Lists the users holding reservations at one stop, one row per reservation, in reservation
     * order. Each row shows the full name, or the R.string.no text when there is none, and the
     * phone. A missing or empty phone is replaced by a placeholder shown in red.
     */
    public static void showUsersPopUpWindowByStop(Activity activity, View anchorView, ExpeditionStop stop) {
        Resources resources = activity.getResources();
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);// Inflate the layout
        View popupView = layoutInflater.inflate(R.layout.popup_users_in_stop, null);

        int red = ContextCompat.getColor(activity, R.color.red);

        RelativeLayout usersRelativeLayout = popupView.findViewById(R.id.users);
        TextView title = popupView.findViewById(R.id.title_name);

        title.setText(stop.getName() == null ? resources.getString(R.string.no) : stop.getName());
        View userView;
        // 0 means no row added yet. The first row keeps the default layout params that addView
        // supplies, and each later row is placed BELOW the previous one.
        int previousId = 0;

        TextView userNameTextView;
        TextView userPhoneTextView;
        User user;

        for (int i = 0; i < stop.getReservations().size(); i++) {
            user = stop.getReservations().get(i).getUser();
            userView = layoutInflater.inflate(R.layout.user_element, null);
            // User ids become view ids so the next row can anchor to this one.
            userView.setId(user.getId().intValue());
            userNameTextView = userView.findViewById(R.id.user_name);
            userPhoneTextView = userView.findViewById(R.id.user_phone);
            userNameTextView.setText(user.getFullName() == null ? resources.getString(R.string.no) : user.getFullName());
            userPhoneTextView.setText(user.getPhone() == null || user.getPhone().isEmpty() ? resources.getString(R.string.popup_user_in_stop_no_phone) : user.getPhone());
            // Uses the same null-or-empty test as the text above, so the red colour always goes
            // with the placeholder text.
            if (user.getPhone() == null || user.getPhone().isEmpty()) {
                userPhoneTextView.setTextColor(red);
            }

            if (previousId != 0) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, previousId);
                userView.setLayoutParams(layoutParams);
            }

            usersRelativeLayout.addView(userView);
            previousId = userView.getId();
        }

        BoDDialog dialog = new BoDDialog.Builder(anchorView.getContext(), popupView)
                .setCancelable(true)
                .setCancelOnTouchOutside(true)
                .setWidth(getScreenWidthPercentage(anchorView.getContext(), getFloatDimen(anchorView.getContext(), R.dimen.replaceable_fragment_width_percentage_small)))
                .build();

        // Besides this close button, the dialog is also cancelable by back and by touching
        // outside.
        View buttonClose = popupView.findViewById(R.id.close);
        buttonClose.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Shows the dialog at once with the passenger icon, seat button and close-expedition button
     * hidden, then fetches the full expedition asynchronously. On success with stops, it reveals
     * the icon, shows the seat count and replaces the list with stops that have reservations. The
     * seat button and close-expedition button stay invisible throughout this method.
     */
    public static void showUsersPopUpWindowByExpedition(Activity activity, View anchorView, Expedition expedition) {
        Resources resources = activity.getResources();
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);// Inflate the layout
        View popupView = layoutInflater.inflate(R.layout.popup_users_in_stop_complete, null);

        ListView stopListview = popupView.findViewById(R.id.stops);

        TextView title = popupView.findViewById(R.id.title_name);
        title.setText(expedition.getName() == null ? resources.getString(R.string.no) : expedition.getName());

        final View paxIcon = popupView.findViewById(R.id.pax_icon);
        final Button paxNumber = popupView.findViewById(R.id.pax_button);
        final Button closeExpeditionButton = popupView.findViewById(R.id.close_expedition_button);
        paxIcon.setVisibility(View.INVISIBLE);
        paxNumber.setVisibility(View.INVISIBLE);
        closeExpeditionButton.setVisibility(View.INVISIBLE);


        // On Android, Retrofit delivers callbacks on the main thread, so the views can be touched
        // directly. When this method itself runs on the main thread, the callback cannot run
        // before dialog.show() below, even though the dialog is built after the request is
        // enqueued.
        Api.instance().getExpeditionService().getExpedition(expedition.getId()).enqueue(new Callback<Expedition>() {
            @Override
            public void onResponse(final Call<Expedition> call, final Response<Expedition> response) {
                // On a non-2xx status the popup stays as first shown: icons hidden and the list
                // unchanged.
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Could not load expedition data. Http status: " + response.code());
                    return;
                }

                // A null stop list leaves the popup as first shown, with the passenger icon still
                // hidden.
                if(response.body().getStops() == null) {
                    return;
                }

                paxIcon.setVisibility(View.VISIBLE);

                final TextView pax = popupView.findViewById(R.id.pax_name);
                pax.setText(String.valueOf(response.body().getNumOfSeats()));

                //Limpiamos las paradas vacias
                List<ExpeditionStop> stopsComplete = response.body().getStops().stream()
                            .filter(stop -> !stop.getReservations().isEmpty())
                            .collect(Collectors.toList());

                StopAdapter adapter = (StopAdapter) stopListview.getAdapter();
                //Eliminamos los resultador antiguos del cliente
                for (int i = 0; i < stopListview.getCount(); i++) {
                    adapter.remove(adapter.getItem(i));
                }

                //Añadimos los nuevos
                adapter = new StopAdapter(anchorView.getContext(), stopsComplete);
                // The new adapter replaces whatever the list held, so afterwards the list shows
                // exactly stopsComplete.
                stopListview.setAdapter(adapter);
            }

            @Override
            public void onFailure(final Call<Expedition> call, final Throwable error) {
                // On a network or parsing failure, an error intent is sent by local broadcast for
                // listeners elsewhere in the app; the popup itself stays as first shown.
                LocalBroadcastManager.getInstance(popupView.getContext()).sendBroadcast(IntentHelper.error(false, FailureData.Operation.LoadLaterExpeditions));
                // TODO retry if failed?
            }
        });

        BoDDialog dialog = new BoDDialog.Builder(anchorView.getContext(), popupView)
                .setCancelable(true)
                .setCancelOnTouchOutside(true)
                .setWidth(getScreenWidthPercentage(anchorView.getContext(), getFloatDimen(anchorView.getContext(), R.dimen.replaceable_fragment_width_percentage_small)))
                .build();


        View buttonClose = popupView.findViewById(R.id.close);
        buttonClose.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Shows a scanned reservation in a full-screen PopupWindow over a translucent background. A
     * non-null validated time turns the validation badge green with a tick; otherwise it is red
     * with a cross. Payment status maps SUCCEEDED to "paid" in green and FAILED to "failed" in
     * orange. A null status or any other value gives "not paid" in red.
     */
    public static void showPopUpWindow(Activity activity, View anchorView, ReservationQR reservationQR, Long actualExpeditionId) {
        Resources resources = activity.getResources();
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);// Inflate the layout
        View popupView = layoutInflater.inflate(R.layout.popup_reservation, null);

        boolean validated = reservationQR.getValidatedDateTime() != null;

        TextView reservationNameTextView = popupView.findViewById(R.id.reservationName);
        TextView expeditionDateTextView = popupView.findViewById(R.id.expeditionDate);
        TextView originStopTextView = popupView.findViewById(R.id.originStop);
        TextView destinationStopTextView = popupView.findViewById(R.id.destinationStop);
        TextView passengersTextView = popupView.findViewById(R.id.passengers);
        TextView prmTextView = popupView.findViewById(R.id.prm);

        TextView reservationPaidTextView = popupView.findViewById(R.id.reservationPaid);
        RelativeLayout validatedLayout = popupView.findViewById(R.id.validated);
        TextView reservationValidatedTextView = popupView.findViewById(R.id.reservationValidated);
        RelativeLayout validatedLayoutIcon = popupView.findViewById(R.id.validatedIcon);

        String ticketValidatedString = resources.getString(R.string.ticket_validated);
        String ticketUnvalidatedString = resources.getString(R.string.ticket_not_validated);
        Drawable ticketUnvalidatedIcon = ContextCompat.getDrawable(activity, R.drawable.ic_cross_small);
        Drawable ticketValidatedIcon = ContextCompat.getDrawable(activity, R.drawable.ic_tick_small);
        int red = ContextCompat.getColor(activity, R.color.red);
        int green = ContextCompat.getColor(activity, R.color.green);
        int orange = ContextCompat.getColor(activity, R.color.colorFontOrange);
        Drawable unvalidatedButton = ContextCompat.getDrawable(activity, R.drawable.wrapper_round_corners_small_red);
        Drawable validatedButton = ContextCompat.getDrawable(activity, R.drawable.wrapper_round_corners_small_green);
        String paymentStatusString = resources.getString(R.string.ticket_not_paid);
        int paymentStatusColor = red;
        if(reservationQR.getPaymentStatus() == null) {
            paymentStatusString = resources.getString(R.string.ticket_not_paid);
            paymentStatusColor = red;
        } else {
            switch (reservationQR.getPaymentStatus()) {
                case SUCCEEDED:
                    paymentStatusString = resources.getString(R.string.ticket_paid);
                    paymentStatusColor = green;
                    break;
                case FAILED:
                    paymentStatusString = resources.getString(R.string.ticket_failed);
                    paymentStatusColor = orange;
                    break;
                default:
                    paymentStatusString = resources.getString(R.string.ticket_not_paid);
                    paymentStatusColor = red;
                    break;
            }
        }

        reservationNameTextView.setText(reservationQR.getUser() == null ? resources.getString(R.string.no) : reservationQR.getUser().getName());
        expeditionDateTextView.setText(resources.getString(R.string.popup_reservation_expedition_id,
                reservationQR.getExpeditionDateTime() == null ? resources.getString(R.string.no) : UtilsDateTime.format(reservationQR.getExpeditionDateTime(), UtilsDateTime.FORMATTER_DATE_TIME)));
        // The date turns green only when the QR's expedition id equals actualExpeditionId, meaning
        // the ticket is for the current expedition. A null actualExpeditionId makes equals return
        // false, so the date shows red.
        expeditionDateTextView.setTextColor(reservationQR.getExpeditionId().equals(actualExpeditionId) ? green : red);
        originStopTextView.setText(resources.getString(R.string.popup_reservation_origin,
                reservationQR.getBeginningStop() == null ? resources.getString(R.string.no) : reservationQR.getBeginningStop().getName()));
        // The destination is taken from the first seat's exit stop only; a null or empty seat list
        // shows the R.string.no text.
        destinationStopTextView.setText(resources.getString(R.string.popup_reservation_destination,
                reservationQR.getSeats() == null || reservationQR.getSeats().isEmpty() ? resources.getString(R.string.no) : reservationQR.getSeats().get(0).getExitStop().getName()));
        passengersTextView.setText(resources.getString(R.string.popup_reservation_passengers,
                reservationQR.getSeats() == null ? resources.getString(R.string.no) : reservationQR.getSeats().size()));
        // Counts the seats flagged PRM. For example, three seats with one PRM give 1, passed to
        // the format string as a Long.
        prmTextView.setText(resources.getString(R.string.popup_reservation_prm,
                reservationQR.getSeats() == null ? resources.getString(R.string.no) : reservationQR.getSeats().stream().filter(reservationSeat -> reservationSeat.isPrm()).collect(Collectors.counting())));
        reservationPaidTextView.setText(paymentStatusString);
        reservationPaidTextView.setTextColor(paymentStatusColor);
        validatedLayout.setBackground(validated ? validatedButton : unvalidatedButton);
        reservationValidatedTextView.setText(validated ? ticketValidatedString : ticketUnvalidatedString);
        validatedLayoutIcon.setBackground(validated ? ticketValidatedIcon : ticketUnvalidatedIcon);

        // Create the popup window with a view inside
        PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, false);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.color.blackTransparent));
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        popupWindow.setOutsideTouchable(true);

        popupView.setOnClickListener(view -> {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Offers two payment methods for a reservation. Each button marks the reservation paid through
     * ApiCall with CASH or INTEGRATED, closes the popup and then calls refreshReservations. The
     * activity must be a ScannerActivity, or the cast throws ClassCastException on click.
     */
    public static void showPaymentMethodPopUpWindow(Activity activity, View anchorView, Reservation reservation) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);// Inflate the layout
        View popupView = layoutInflater.inflate(R.layout.popup_payment_method, null);

        Button cashButton = popupView.findViewById(R.id.cashButton);
        Button integratedButton = popupView.findViewById(R.id.integratedButton);

        // Create the popup window with a view inside
        PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, false);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.color.blackTransparent));
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        popupWindow.setOutsideTouchable(true);

        popupView.setOnClickListener(view -> {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        });

        cashButton.setOnClickListener(v -> {
            // refreshReservations runs in the same click, straight after markReservationPaid
            // returns.
            ApiCall.markReservationPaid(activity, reservation.getId(), PaymentMethod.CASH);
            Log.i(TAG, "Marked reservation paid with cash");
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            ((ScannerActivity) activity).refreshReservations();
        });

        integratedButton.setOnClickListener(v -> {
            ApiCall.markReservationPaid(activity, reservation.getId(), PaymentMethod.INTEGRATED);
            Log.i(TAG, "Marked reservation paid as integrated");
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            ((ScannerActivity) activity).refreshReservations();
        });
    }
    /**
     * Asks to confirm payment using the reservation's own payment method. Yes marks it paid,
     * closes the popup and refreshes the ScannerActivity's reservations, so the activity must be a
     * ScannerActivity. No only closes the popup.
     */
    public static void showPaymentConfirmationPopUpWindow(Activity activity, View anchorView, Reservation reservation) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);// Inflate the layout
        View popupView = layoutInflater.inflate(R.layout.popup_payment_confirmation, null);

        Button yesButton = popupView.findViewById(R.id.yesButton);
        Button noButton = popupView.findViewById(R.id.noButton);

        // Create the popup window with a view inside
        PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, false);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.color.blackTransparent));
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        popupWindow.setOutsideTouchable(true);

        popupView.setOnClickListener(view -> {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        });

        yesButton.setOnClickListener(v -> {
            ApiCall.markReservationPaid(activity, reservation.getId(), reservation.getPaymentMethod());
            Log.i(TAG, "Marked reservation as paid with " + reservation.getPaymentMethod().getName());
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            ((ScannerActivity) activity).refreshReservations();
        });

        noButton.setOnClickListener(v -> {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Lets the driver choose how many passengers to add to the expedition's first stop. The plus
     * and minus buttons change the number in the text field by one; for example "3" becomes "4" or
     * "2". Empty text is left unchanged, while non-numeric text makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static void showAddPaxPopUpWindow(Activity activity, View anchorView, Expedition expedition) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.bod_dialog_add_passengers, null);
        final EditText paxNumber = popupView.findViewById(R.id.popup_pax_to_add);//get seats view

        Button plusButton = popupView.findViewById(R.id.popup_add_pax_plus);
        plusButton.setOnClickListener(view -> {
            if (!paxNumber.getText().toString().equals("")) {
                Integer newValue = Integer.valueOf(paxNumber.getText().toString());
                newValue = newValue + 1;
                paxNumber.setText(String.valueOf(newValue));
            }
        });

        Button minusButton = popupView.findViewById(R.id.popup_add_pax_minus);
        minusButton.setOnClickListener(view -> {
            if (!paxNumber.getText().toString().equals("")) {
                Integer newValue = Integer.valueOf(paxNumber.getText().toString());
                newValue = newValue - 1;
                paxNumber.setText(String.valueOf(newValue));
            }
        });

        Button closePopupButton = popupView.findViewById(R.id.popup_add_pax_confirm);
        Button closeButton = popupView.findViewById(R.id.close);

        BoDDialog dialog = new BoDDialog.Builder(anchorView.getContext(), popupView)
                .setCancelable(true)
                .setCancelOnTouchOutside(true)
                .setWidth(getScreenWidthPercentage(anchorView.getContext(), getFloatDimen(anchorView.getContext(), R.dimen.replaceable_fragment_width_percentage_small)))
                .build();

        // Sends the count, the expedition id and the first stop's id. Integer.parseInt throws
        // NumberFormatException if the field is empty or not numeric. Only a successful response
        // reloads the expedition and closes the dialog. A failed status or call leaves the dialog
        // open so the driver can press again.
        closePopupButton.setOnClickListener(view -> {
            Api.instance().getExpeditionService().newPassengers(expedition.getId(), expedition.getFirstStop().getId(), Integer.parseInt(paxNumber.getText().toString())).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(final Call<Void> call, final Response<Void> response) {
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "Could not add pax. Http status: " + response.code());
                        // TODO tell user
                        return;
                    }

                    // reload expedition
                    ApiCall.loadExpedition(anchorView.getContext(), expedition.getId(), false);
                    dialog.dismiss();
                }

                @Override
                public void onFailure(final Call<Void> call, final Throwable error) {
                    // The error goes out by local broadcast as a generic failure, and the dialog
                    // stays open.
                    LocalBroadcastManager.getInstance(popupView.getContext()).sendBroadcast(IntentHelper.error(false, FailureData.Operation.Generic));
                    // TODO retry if failed?
                }
            });

        });

        closeButton.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Confirms and finishes the expedition on the server. Yes disables both buttons while the
     * request is in flight, so a second tap cannot send a duplicate finish. On success it reloads
     * later expeditions for this vehicle, closes the dialog and goes back. On failure it
     * re-enables the buttons so the driver can retry or decline.
     */
    public static void finishExpedition(Activity activity, View anchorView, Expedition expedition){
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.bod_dialog_close_expedition, null);

        BoDDialog dialog = new BoDDialog.Builder(anchorView.getContext(), popupView)
                .setCancelable(true)
                .setCancelOnTouchOutside(true)
                .setWidth(getScreenWidthPercentage(anchorView.getContext(), getFloatDimen(anchorView.getContext(), R.dimen.replaceable_fragment_width_percentage_small)))
                .build();

        final Button yes = popupView.findViewById(R.id.yes);
        final Button no = popupView.findViewById(R.id.no);
        yes.setOnClickListener(v -> {
            yes.setEnabled(false);
            no.setEnabled(false);
            Api.instance().getExpeditionService().finish(expedition.getId()).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(final Call<Void> call, final Response<Void> response) {
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "Could not close expedition. Http status: " + response.code());
                        // A non-2xx status is turned into an IOException and passed to onFailure,
                        // so both error paths share one handler. For example, status 500 becomes
                        // "Http status 500", a broadcast, a toast and re-enabled buttons.
                        onFailure(call, new IOException("Http status " + response.code()));
                        return;
                    }

                    // reload later expeditions
                    ApiCall.getLaterExpeditions(anchorView.getContext(), AppPreferences.instance(anchorView.getContext()).getVehicleCode(), false, false);
                    // The dialog is dismissed before leaving the screen so that it is not left
                    // attached to an activity that is going away.
                    dialog.dismiss();
                    activity.onBackPressed();
                }

                @Override
                public void onFailure(final Call<Void> call, final Throwable error) {
                    LocalBroadcastManager.getInstance(anchorView.getContext()).sendBroadcast(IntentHelper.error(false, FailureData.Operation.CloseExpedition));
                    // The driver is told, and may try again or say no.
                    Toast.makeText(activity, R.string.could_not_close_expedition, Toast.LENGTH_LONG).show();
                    yes.setEnabled(true);
                    no.setEnabled(true);
                }
            });
        });

        no.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Asks for confirmation, then clears the stored token, email and user id. It then opens
     * LoginActivity, closes the dialog and finishes the current activity. Both buttons are
     * disabled first, so a second tap cannot repeat the logout.
     */
    public static void logout(Activity activity, View anchorView){
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.bod_dialog_logout, null);

        BoDDialog dialog = new BoDDialog.Builder(anchorView.getContext(), popupView)
                .setCancelable(true)
                .setCancelOnTouchOutside(true)
                .setWidth(getScreenWidthPercentage(anchorView.getContext(), getFloatDimen(anchorView.getContext(), R.dimen.replaceable_fragment_width_percentage_small)))
                .build();

        final Button yes = popupView.findViewById(R.id.yes);
        final Button no = popupView.findViewById(R.id.no);
        yes.setOnClickListener(v -> {
            yes.setEnabled(false);
            no.setEnabled(false);
            LoginManager loginManager = new LoginManager(anchorView.getContext());
            loginManager.clearToken();
            loginManager.clearUserEmail();
            loginManager.clearUserId();

            // LoginActivity is started before finish() so that the app has a screen to show once
            // the current one closes.
            Intent intent = new Intent(activity, LoginActivity.class);
            anchorView.getContext().startActivity(intent);
            dialog.dismiss();
            activity.finish();
        });

        no.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }
}
