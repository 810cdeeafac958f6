/*
 * Feeds a RecyclerView with one timeline row for each expedition stop. Colours and marker
 * drawables are resolved once, in the constructor, from the given context. That same context is
 * cast to MainActivity at bind time to open the passenger popups. Each bind fills in the name,
 * code, time and passenger counters and wires the popups for boarding and leaving passengers. It
 * then picks line colours, marker and marker size from the row's status and from whether the row
 * is the first or last stop. getPositionByStatus finds the first row with a given status.
 */
package mobi.almerex.driver.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.vipulasri.timelineview.TimelineView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import mobi.almerex.driver.R;
import mobi.almerex.driver.model.ExpeditionStop;
import mobi.almerex.driver.model.Reservation;
import mobi.almerex.driver.model.TimeLineModel;
import mobi.almerex.driver.util.UtilsDateTime;
import mobi.almerex.driver.util.UtilsUI;

public class TimeLineAdapter extends RecyclerView.Adapter<TimeLineAdapter.TimeLineViewHolder> {

    /**
     * These sizes and the width go straight to TimelineView; the larger marker marks current,
     * first and last stops.
     */
    private final static int MARKER_SIZE = 25;
    private final static int MARKER_SIZE_CUSTOM = 50;
    private final static int LINE_WIDTH = 8;

    /**
     * Passed stops are drawn in passedColor, and everything else uses upcomingColor, which is
     * black.
     */
    private int passedColor;
    private int upcomingColor;

    private Drawable firstStop;
    private Drawable lastStop;
    private Drawable currentStop;
    private Drawable upcomingStop;
    private Drawable passedStop;

    private int defaultTextColor;

    private Context context;
    /**
     * The caller's list is stored by reference, so the item count and each bind always read its
     * current contents.
     */
    private List<TimeLineModel> mFeedList;

    public TimeLineAdapter(Context context, List<TimeLineModel> feedList) {
        this.context = context;
        mFeedList = feedList;

        upcomingColor = ContextCompat.getColor(context, android.R.color.black);

        passedColor = ContextCompat.getColor(context, R.color.passed_stop);

        firstStop = ContextCompat.getDrawable(context, R.drawable.timeline_first_stop);
        lastStop = ContextCompat.getDrawable(context, R.drawable.timeline_last_stop);
        currentStop = ContextCompat.getDrawable(context, R.drawable.timeline_current_stop);
        upcomingStop = ContextCompat.getDrawable(context, R.drawable.timeline_upcoming_stop);
        passedStop = ContextCompat.getDrawable(context, R.drawable.timeline_passed_stop);

        defaultTextColor = ContextCompat.getColor(context, R.color.colorFont);
    }

    @Override
    public TimeLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_timeline, parent, false);
        // getItemViewType is not overridden, so the view type here is the default 0 for every row;
        // it is kept because TimelineView's line methods take it.
        return new TimeLineViewHolder(view, viewType);
    }

    /**
     * Scans every stop in the feed and collects the reservations whose first seat exits at the
     * given stop id. For example, a reservation listed on stop 1 whose first seat exits at stop 3
     * is returned when asking for 3. Only the first seat of each reservation is checked.
     * Objects.equals compares the Long ids by value and tolerates a null id.
     */
    private List<Reservation> getOutExpeditionStopsReservations(Long expeditionStopId) {
        List<Reservation> reservations = new ArrayList<>();
        for (int i = 0; i < mFeedList.size(); i++) {
            ExpeditionStop es = mFeedList.get(i).getExpeditionStop();

            for (int j = 0; j < es.getReservations().size(); j++) {
                Reservation reservation = es.getReservations().get(j);
                if (Objects.equals(reservation.getSeats().get(0).getExitStop().getId(), expeditionStopId)) {
                    reservations.add(reservation);
                }

            }
        }
        return reservations;
    }

    @Override
    public void onBindViewHolder(TimeLineViewHolder holder, int position) {

        TimeLineModel timeLineModel = mFeedList.get(position);

        ExpeditionStop expeditionStop = timeLineModel.getExpeditionStop();

        String stopName = expeditionStop.getName();
        String stopCode = expeditionStop.getCode();
        // The estimated time is formatted with the simple time pattern and suffixed with " h".
        String arrivalTime = String.format("%s h", UtilsDateTime.format(expeditionStop.getEstimatedDateTime(), UtilsDateTime.SIMPLE_FORMAT_TIME));
        String inPassengers = context.getString(R.string.in_passengers_abr, expeditionStop.getPassengersIn());
        String outPassengers = context.getString(R.string.out_passengers_abr, expeditionStop.getPassengersOut());

        holder.stopName.setText(stopName);
        holder.stopCode.setText(String.format(" (%s)", stopCode));
        holder.arrivalTime.setText(arrivalTime);

        holder.inPassengers.setText(inPassengers);
        holder.outPassengers.setText(outPassengers);

        // A counter with zero passengers is hidden with GONE, so it takes no space; any non-zero
        // count is shown.
        holder.inPassengers.setVisibility(expeditionStop.getPassengersIn() == 0 ? Button.GONE : Button.VISIBLE);
        holder.outPassengers.setVisibility(expeditionStop.getPassengersOut() == 0 ? Button.GONE : Button.VISIBLE);

        MainActivity parent = (MainActivity) context;

        // A listener is cleared where the row has nothing to show, so a recycled holder keeps no
        // popup from an earlier row.
        if (expeditionStop.getReservations() != null && !expeditionStop.getReservations().isEmpty()) {
            holder.inPassengers.setOnClickListener(view -> {
                UtilsUI.showUsersPopUpWindowByStop(parent, parent.findViewById(R.id.frameLayout), expeditionStop);
            });
        } else {
            holder.inPassengers.setOnClickListener(null);
        }

        // Leaving passengers are found by exit stop across all rows, so this scan covers the whole
        // feed on each bind. The result is wrapped in a temporary stop named after this one,
        // because the popup helper takes a stop.
        if (expeditionStop.getPassengersOut() > 0) {
            List<Reservation> outReservations = getOutExpeditionStopsReservations(expeditionStop.getId());
            ExpeditionStop outReservationStop = new ExpeditionStop();
            outReservationStop.setReservations(outReservations);
            outReservationStop.setName(expeditionStop.getName());

            holder.outPassengers.setOnClickListener(view -> {
                UtilsUI.showUsersPopUpWindowByStop(parent, parent.findViewById(R.id.frameLayout), outReservationStop);
            });
        } else {
            holder.outPassengers.setOnClickListener(null);
        }

        holder.prm.setVisibility(expeditionStop.isAnyPrmPassenger() ? TextView.VISIBLE : TextView.GONE);

        // These defaults describe an upcoming stop: default text colour, black on both line
        // segments, and the upcoming marker at normal size. Any status other than Passed or
        // Current keeps them.
        int textColor = defaultTextColor;
        int upcomingLineColor = upcomingColor;
        int passedLineColor = upcomingColor;
        Drawable marker = upcomingStop;
        int markerSize = MARKER_SIZE;

        switch (timeLineModel.getStatus()) {
            case Passed:
                // A passed stop colours its text and both line segments with passedColor.
                textColor = passedLineColor = upcomingLineColor = passedColor;
                marker = passedStop;
                break;
            case Current:
                // At the current stop the start segment takes passedColor and the end segment
                // stays black, so the line changes colour at the large current marker.
                upcomingLineColor = passedColor;
                passedLineColor = upcomingColor;
                marker = currentStop;
                markerSize = MARKER_SIZE_CUSTOM;
                break;
        }

        // first and last stops always use the large marker
        if (timeLineModel.isInitialStop()) {
            marker = firstStop;
            // A colour of 0 is fully transparent, so the first stop draws no start segment and the
            // last stop draws no end segment. Their other segment keeps the colour chosen from
            // status, while the marker is replaced.
            upcomingLineColor = 0;
            markerSize = MARKER_SIZE_CUSTOM;
        } else if (timeLineModel.isFinalStop()) {
            marker = lastStop;
            passedLineColor = 0;
            markerSize = MARKER_SIZE_CUSTOM;
        }

        holder.stopName.setTextColor(textColor);
        holder.arrivalTime.setTextColor(textColor);

        // The holder's own view type is passed, since these TimelineView setters take it.
        holder.timeline.setStartLineColor(upcomingLineColor, holder.viewType);
        holder.timeline.setEndLineColor(passedLineColor, holder.viewType);

        holder.timeline.setMarker(marker);
        holder.timeline.setMarkerSize(markerSize);

        // A null or blank code hides the code with INVISIBLE, which keeps its space, unlike the
        // GONE counters.
        boolean stopCodeOmit = expeditionStop.getCode() == null || "".equals(expeditionStop.getCode().trim());
        holder.stopCode.setVisibility(stopCodeOmit ? TextView.INVISIBLE : TextView.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mFeedList.size();
    }

    public TimeLineModel get(int position) {
        return mFeedList.get(position);
    }

    public int getPositionByStatus(TimeLineModel.Status status) {
        // Returns the index of the first row with the given status, or -1 when none has it. For
        // example, statuses Passed, Passed, Current give 2 for Current.
        OptionalInt position = IntStream.range(0, mFeedList.size()).filter(i -> status == mFeedList.get(i).getStatus()).findFirst();
        return position.isPresent() ? position.getAsInt() : -1;
    }

    /**
     * Holds a row's views and the view type it was created with, which the bind step reuses for
     * the line colours.
     */
    class TimeLineViewHolder extends RecyclerView.ViewHolder {

        private TextView stopName;
        private TextView stopCode;
        private TextView arrivalTime;
        private Button inPassengers;
        private Button outPassengers;
        private TextView prm;
        private TimelineView timeline;

        private int viewType;

        public TextView getStopCode() {
            return stopCode;
        }

        public TextView getStopName() {
            return stopName;
        }

        public void setStopCode(TextView stopCode) {
            this.stopCode = stopCode;
        }

        public void setStopName(TextView stopName) {
            this.stopName = stopName;
        }

        public TextView getArrivalTime() {
            return arrivalTime;
        }

        public void setArrivalTime(TextView arrivalTime) {
            this.arrivalTime = arrivalTime;
        }

        public Button getInPassengers() {
            return inPassengers;
        }

        public void setInPassengers(Button inPassengers) {
            this.inPassengers = inPassengers;
        }

        public Button getOutPassengers() {
            return outPassengers;
        }

        public void setOutPassengers(Button outPassengers) {
            this.outPassengers = outPassengers;
        }

        public TextView getPrm() {
            return prm;
        }

        public void setPrm(TextView prm) {
            this.prm = prm;
        }


        /**
         * viewType must be stored before init runs, because init hands it to the timeline.
         */
        public TimeLineViewHolder(View itemView, Integer viewType) {
            super(itemView);

            this.viewType = viewType;

            init();
        }

        private void init() {
            stopName = itemView.findViewById(R.id.title_name);
            stopCode = itemView.findViewById(R.id.stop_code);
            arrivalTime = itemView.findViewById(R.id.arrival_time);
            inPassengers = itemView.findViewById(R.id.in_passengers);
            outPassengers = itemView.findViewById(R.id.out_passengers);
            prm = itemView.findViewById(R.id.prm_passengers);
            timeline = itemView.findViewById(R.id.timeline);
            // Base styling at creation is normal marker size, a fixed line width, and black marker
            // and lines. Each bind then overrides the colours, marker and size for its row.
            timeline.initLine(viewType);
            timeline.setMarkerSize(MARKER_SIZE);
            timeline.setLineWidth(LINE_WIDTH);
            timeline.setLineStyle(0);
            timeline.setMarkerColor(Color.BLACK);
            timeline.setStartLineColor(Color.BLACK, viewType);
            timeline.setEndLineColor(Color.BLACK, viewType);
        }
    }
}
