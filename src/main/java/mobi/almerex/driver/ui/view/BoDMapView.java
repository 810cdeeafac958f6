/*
 * Stacks a Google Maps MapView with floating buttons and time labels on top of it in one
 * RelativeLayout. Every constructor runs init, which adds the map first so the button columns and
 * labels added later draw above it. The QR button is shown from the start; the host shows or hides
 * the compass and route buttons, attaches click listeners and calls setDelay to show a delay or
 * advance label. The map is created here but none of its lifecycle methods are called in this
 * class, so the host reaches it through getMapView.
 */
package mobi.almerex.driver.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.MapView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import mobi.almerex.driver.R;

/**
 * Map wrapper for trip and episode.
 */
public class BoDMapView extends RelativeLayout {

	/**
	 * Both values go straight into FloatingActionButton.setSize: 56 for the compass and route
	 * buttons, 500 for the QR button.
	 */
	private static final int FAB_SIZE_MEDIUM = 56;
	private static final int FAB_SIZE_LARGE = 500;

	private FloatingActionButton compassButton;
	private FloatingActionButton routeOverviewButton;
	private FloatingActionButton qrButton;
	private MapView mapView;
	private TextView delayTextView;
	private TextView advanceTextView;

	public MapView getMapView() {
		return mapView;
	}

	/**
	 * All four constructors call init, so the child views exist whichever one is used, including
	 * the two-argument form used by XML inflation.
	 */
	public BoDMapView(Context context) {
		super(context);
		init();
	}

	public BoDMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BoDMapView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public BoDMapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		mapView = new MapView(getContext());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mapView.setLayoutParams(params);
		addView(mapView);

		// Two bottom-aligned vertical columns: the compass and route overview buttons stack in the
		// left one, and the QR button sits alone in the right one.
		LinearLayout mapsWrapperButtons = buildButtonsWrapper(RelativeLayout.ALIGN_PARENT_LEFT);
		LinearLayout mapsWrapperButtonsQRCode = buildButtonsWrapper(RelativeLayout.ALIGN_PARENT_RIGHT);
		compassButton = buildFloatingIcon(R.drawable.ic_compass, FAB_SIZE_MEDIUM, R.dimen.padding_small, R.color.color1);
		mapsWrapperButtons.addView(compassButton);

		// Passing -1 tells buildFloatingIcon to leave this icon untinted, unlike the color1 tint
		// on the other two buttons.
		routeOverviewButton = buildFloatingIcon(R.drawable.ic_route, FAB_SIZE_MEDIUM, R.dimen.padding_small, -1);
		mapsWrapperButtons.addView(routeOverviewButton);

		qrButton = buildFloatingIcon(R.drawable.ic_qr, FAB_SIZE_LARGE, R.dimen.padding_small, R.color.color1);
		// buildFloatingIcon hides every button it makes, so the QR button is the only one shown
		// from the start; the compass and route buttons wait for their setters.
		qrButton.show();
		mapsWrapperButtonsQRCode.addView(qrButton);

		addView(mapsWrapperButtons);
		addView(mapsWrapperButtonsQRCode);

		delayTextView = buildTimeTextView(R.style.Text_RoundCorners_Warn);
		addView(delayTextView);

		advanceTextView = buildTimeTextView(R.style.Text_RoundCorners_Blue);
		addView(advanceTextView);
	}

	private LinearLayout buildButtonsWrapper(int alignParent) {
		LinearLayout mapsWrapper = new LinearLayout(getContext());
		// Turning off clipping lets the buttons draw into the left padding instead of being cut at
		// it.
		mapsWrapper.setClipToPadding(false);
		RelativeLayout.LayoutParams paramsWrapper = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsWrapper.addRule(alignParent);
		paramsWrapper.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramsWrapper.setMargins(0, 0, 0, 0);
		mapsWrapper.setPadding((int) getResources().getDimension(R.dimen.padding_small), 0, 0, 0);
		mapsWrapper.setLayoutParams(paramsWrapper);
		mapsWrapper.setOrientation(LinearLayout.VERTICAL);

		return mapsWrapper;
	}

	/**
	 * Build a fab button for the api-map.
	 *
	 * @param iconResource - The icon
	 * @param fabSize      - Fab size
	 * @param padding      - Dimension resource for the end margin
	 * @param color        - Color
	 */
	private FloatingActionButton buildFloatingIcon(int iconResource, int fabSize, int padding, int color) {
		// getDimension returns pixels as a float, and the cast drops the fraction.
		int paddingStartEnd = (int) getResources().getDimension(padding);
		int paddingBottom = (int) getResources().getDimension(R.dimen.padding_medium);
		FloatingActionButton button = new FloatingActionButton(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, paddingStartEnd, paddingBottom);
		button.setLayoutParams(params);
		button.setImageResource(iconResource);
		button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), android.R.color.white)));
		button.setRippleColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.color1)));
		button.setClickable(true);
		button.setSize(fabSize);
		button.hide();
		if (color != -1) {
			button.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), color)));
		}

		return button;
	}

	/**
	 * Create a warning text view for the map.
	 *
	 * @param style - View style
	 * @return TextView
	 */
	private TextView buildTimeTextView(int style) {
		int padding = (int) getResources().getDimension(R.dimen.padding_medium);
		int margin = (int) getResources().getDimension(R.dimen.padding_large);

		RelativeLayout.LayoutParams delayParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		delayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		delayParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The 28 is added in raw pixels on top of padding_large, lifting both labels the same
		// distance above the bottom edge.
		delayParams.setMargins(0, 0, 0, margin + 28);
		// The ContextThemeWrapper applies the given style with no default style attribute, so the
		// warn and blue labels differ only in that theme.
		TextView textView = new TextView(new ContextThemeWrapper(getContext(), style), null, 0);
		textView.setLayoutParams(delayParams);
		textView.setPadding(padding, 0, padding, 0);
		textView.setVisibility(GONE);

		return textView;
	}

	public void setCompassButtonVisible(boolean visible) {
		if (visible) {
			compassButton.show();
		} else {
			compassButton.hide();
		}
	}

	public void setRouteOverviewButtonVisible(boolean visible) {
		if (visible) {
			routeOverviewButton.show();
		} else {
			routeOverviewButton.hide();
		}
	}

	public void setOnCompassClickListener(View.OnClickListener listener) {
		compassButton.setOnClickListener(listener);
	}

	public void setOnRouteOverviewClickListener(View.OnClickListener listener) {
		routeOverviewButton.setOnClickListener(listener);
	}

	public void setOnQRClickListener(View.OnClickListener listener) {
		qrButton.setOnClickListener(listener);
	}

	/**
	 * Build the delay or advance label, to show in the map.
	 *
	 * @param delayMinutes - Positive number for showing a delay, negative for advance and 0 for setting both to gone.
	 */
	public void setDelay(int delayMinutes) {
		// Both labels share the same centered position, so only one is visible at a time. For -5
		// the advance label shows 5 and the delay label is hidden; for 5 the delay label shows 5
		// and the advance label is hidden.
		if (delayMinutes == 0) {
			delayTextView.setVisibility(GONE);
			advanceTextView.setVisibility(GONE);
		} else if (delayMinutes < 0) {
			advanceTextView.setText(getResources().getString(R.string.advanced_time, String.valueOf(Math.abs(delayMinutes))));
			advanceTextView.setVisibility(VISIBLE);
			delayTextView.setVisibility(GONE);
		} else {
			delayTextView.setText(getResources().getString(R.string.delayed_time, String.valueOf(delayMinutes)));
			delayTextView.setVisibility(VISIBLE);
			advanceTextView.setVisibility(GONE);
		}
	}
}
