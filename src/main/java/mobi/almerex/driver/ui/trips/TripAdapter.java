/*
 * Builds rows for the trips list from SectionListItem entries. An entry with only a date title
 * becomes a disabled header row, and an entry with only an expedition becomes a tappable trip row.
 * Tapping a trip row asks ApiCall to load that expedition and then opens ReservationActivity.
 */
package mobi.almerex.driver.ui.trips;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mobi.almerex.driver.R;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.util.UtilsDateTime;

/**
 * Adapter for Trips list. A trip item can be a header with date or a trip
 */
public class TripAdapter extends ArrayAdapter<SectionListItem> {

	public TripAdapter(Context context, List<SectionListItem> items) {
		super(context, 0, items);
	}

	/**
	 * Inflates a new view on every call instead of reusing convertView. An item with both fields
	 * set, or both null, gets no new view, and the passed convertView is returned as it is.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final SectionListItem item = getItem(position);

		if ((item.expeditionElement == null) && (item.dateTitle != null)) { //Header
			convertView = inflater.inflate(R.layout.expedition_header, parent, false);
			TextView header = convertView.findViewById(R.id.header);
			header.setText(item.dateTitle);
			convertView.setEnabled(false);
		} else {
			if ((item.expeditionElement != null) && (item.dateTitle == null)) { //Trip

				convertView = inflater.inflate(R.layout.expedition_row, parent, false);

				TextView name = convertView.findViewById(R.id.name);

				TextView availabilitySetupName = convertView.findViewById(R.id.availability_setup_name);
				TextView expeditionTime = convertView.findViewById(R.id.expedition_time);
				Expedition data = item.expeditionElement;

				name.setText(data.getName());
				if (data.getColor() != null) {
					// mutate() gives this row its own drawable state, so tinting one name badge
					// does not recolor other rows that share the same background resource. Alpha
					// 128 of 255 draws the color at about half opacity.
					GradientDrawable drawable = (GradientDrawable) name.getBackground().mutate();
					drawable.setColor(Color.parseColor(data.getColor()));
					drawable.setAlpha(128);
				}
				availabilitySetupName.setText(data.getAvailabilitySetupName());
				String time = UtilsDateTime.format(data.getDateTime(), UtilsDateTime.SIMPLE_FORMAT_TIME);
				expeditionTime.setText(time);

				// clique d'un élément
				convertView.setOnClickListener(view -> {

					// lance l'écran ReservationActivity
					Intent intent = new Intent(parent.getContext(), ReservationActivity.class);

					// appel de l'API
					ApiCall.loadExpedition(getContext(), data.getId(), false);
					getContext().startActivity(intent);
				});
			}
		}

		return convertView;
	}
}
