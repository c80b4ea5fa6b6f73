package com.brilalix.gpsmates;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.DashedTrackLayer;
import com.brilalix.mapengine.Marker;
import com.brilalix.mapengine.MarkerLayer;

/**
 * Lists the markers of the current track, each with its name and icon.
 */
final class TourIconAdapter extends BaseAdapter {
	public TourIconAdapter(Context context) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);

		// Clears the shared entries and reloads them from the current track. This rebuilds the
		// list on every construction, and it requires selectedMap to be a DashedTrackLayer.
		if (GPSMate.instance.waypointTracker.entries != null)
			GPSMate.instance.waypointTracker.entries.removeAllElements();
		GPSMate.instance.waypointTracker.load((DashedTrackLayer) GPSMate.instance.selectedMap, false);
	}

	/**
	 * The number of items in the list is the number of markers loaded from
	 * the current track.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		// Reads the shared list directly, so it changes whenever another user of waypointTracker
		// reloads it.
		return GPSMate.instance.waypointTracker.entries.size();
	}

	/**
	 * Since the data comes from a list, just returning the index is
	 * sufficent to get at the data.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		// Returns the index, not the Marker; callers look the marker up in
		// waypointTracker.entries.
		return position;
	}

	/**
	 * Use the array index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls to findViewById() on each row.
		TourIconViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_tour_icon_text, null);

			// Creates a ViewHolder and store references to the two children
			// views
			// we want to bind data to.
			holder = new TourIconViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the views.
			holder = (TourIconViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		holder.text.setText(GPSMate.instance.waypointTracker.entries.get(position).name);
		// The marker's iconName is the key into the shared MarkerLayer bitmap store.
		Bitmap icn = (Bitmap) MarkerLayer.getInstance().bitmaps
				.get(GPSMate.instance.waypointTracker.entries.get(position).details.iconName);
		holder.icon.setImageBitmap(icn);

		return convertView;
	}

	private LayoutInflater mInflater;
}
