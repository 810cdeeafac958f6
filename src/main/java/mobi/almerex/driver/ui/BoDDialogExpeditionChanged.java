/*
 * Shows a small banner-style dialog at the bottom of the screen reporting a reservation change for
 * an expedition and stop. The builder and constructor only store the names, message key and
 * optional width; views exist only after onCreate inflates the layout. onCreate places the window
 * at the bottom without dimming, applies the width, colours the background and sets the title from
 * textContent, then fills in the expedition and stop names. The close button dismisses the dialog.
 */
package mobi.almerex.driver.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import lombok.NonNull;

import mobi.almerex.driver.R;

public class BoDDialogExpeditionChanged extends Dialog {

    public static class Builder {

        private Context context;
        private View content;
        private String stopName;
        private String expeditionName;
        private String textContent;
        private Integer width;
        private Boolean expeditionChanged;
        private Boolean isNotificationShowing;

        public Builder(Context context, View content, String stopName, String expeditionName, String textContent, Boolean expeditionChanged, Boolean isNotificationShowing) {
            this.context = context;
            this.content = content;
            this.stopName = stopName;
            this.expeditionName = expeditionName;
            this.textContent = textContent;
            this.expeditionChanged = expeditionChanged;
            this.isNotificationShowing = isNotificationShowing;
        }


        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public BoDDialogExpeditionChanged build() {
            BoDDialogExpeditionChanged dialog = new BoDDialogExpeditionChanged(context, content, stopName, expeditionName, textContent, expeditionChanged, isNotificationShowing);
            // This runs before onCreate, when dialogLayout is still null, so the width is only
            // stored here and onCreate applies it.
            dialog.setWidth(width);
            return dialog;
        }
    }

    private RelativeLayout dialogLayout;
    private Integer width;
    private String stopName;
    private String expeditionName;
    private String textContent;
    private TextView title;
    private TextView expedition;
    private TextView stop;
    private TextView textSubtitle;
    private ImageView close;
    private Context driverContext;
    private Boolean expeditionChanged;
    private Boolean isNotificationShowing;
    public Integer getWidth() { return width; }

    private View content;
    public View getContent() { return content; }

    public Context getDriverContext() { return driverContext; }


    /**
     * context is kept as driverContext, so callers can reach the context the dialog was built with
     * through getDriverContext.
     */
    public BoDDialogExpeditionChanged(@NonNull Context context, View content, String stopName, String expeditionName, String textContent, Boolean expeditionChanged, Boolean isNotificationShowing) {
        super(context);
        driverContext = context;
        this.stopName = stopName;
        this.expeditionName = expeditionName;
        this.textContent = textContent;
        this.content = content;
        this.expeditionChanged = expeditionChanged;
        this.isNotificationShowing = isNotificationShowing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bod_dialog_expedition_changed);

        // A dim amount of 0 leaves the screen behind the banner fully visible.
        getWindow().setDimAmount(0);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Bottom gravity places the dialog at the bottom edge, and the y value then adds an offset
        // of 40 from that edge.
        window.setGravity(Gravity.BOTTOM);
        wlp.y += 40;

        title = findViewById(R.id.title);
        expedition = findViewById(R.id.expedition_name);
        stop = findViewById(R.id.stop_name);
        textSubtitle = findViewById(R.id.expedition_changed);
        close = findViewById(R.id.close);
        dialogLayout = findViewById(R.id.layout_notification);
        // The width stored before onCreate is applied here, once dialogLayout exists.
        applyWidth();

        // The layout background must be a GradientDrawable for this cast to succeed.
        GradientDrawable background = (GradientDrawable) dialogLayout.getBackground();
        // Mutating gives this dialog its own drawable state, so the colour change does not affect
        // other views using the same background resource.
        background.mutate();
        background.setColor(ContextCompat.getColor(getContext(), R.color.notification_green));

        // Only the exact key ReservationActualDeleted gives the red cancellation banner; any other
        // value, null included, gives the green new-reservation banner.
        if ("ReservationActualDeleted".equals(textContent)){
            background.setColor(ContextCompat.getColor(getContext(), R.color.notification_red));
            title.setText(R.string.notification_reservation_cancel_title);
        }else{
            background.setColor(ContextCompat.getColor(getContext(), R.color.notification_green));
            title.setText(R.string.notification_reservation_new_title);
        }

        expedition.setText(expeditionName);
        stop.setText(stopName);

        close.setOnClickListener(this::closeDialogButtonClick);
    }

    private void closeDialogButtonClick(View view) {
        isNotificationShowing = false;
        dismiss();
    }


    private void applyWidth() {
        // The null check on dialogLayout makes setWidth before onCreate just store the width.
        if (width != null && dialogLayout != null) {
            ViewGroup.LayoutParams params = dialogLayout.getLayoutParams();
            params.width = width;
            dialogLayout.setLayoutParams(params);
        }
    }

    public void setWidth(Integer width) {
        this.width = width;
        applyWidth();
    }

}
