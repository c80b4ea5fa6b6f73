package com.brilalix.gpsmates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.Place;
import com.brilalix.mapengine.PlaceSearch;

/**
 * Lists the current PlaceSearch results as "address, country" rows.
 */
final class LocationListAdapter extends BaseAdapter {
	public LocationListAdapter(Context context) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The number of items in the list is the number of search results.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		// Reads the shared results directly. If the results change without notifyDataSetChanged,
		// the count and the rows can disagree.
		return PlaceSearch.getInstance().results.size();
	}

	/**
	 * Since the data comes from a list, just returning the index is
	 * sufficent to get at the data.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		// Returns the index; the caller looks the Place up in PlaceSearch results.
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
		LocationViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need to reinflate it. We only inflate a new View when the convertView
		// supplied by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_text, null);

			// Creates a ViewHolder and store a reference to the child view
			// we want to bind data to.
			holder = new LocationViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView.
			holder = (LocationViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		holder.text.setText(((Place) PlaceSearch.getInstance().results.get(position)).address + ", "
				+ ((Place) PlaceSearch.getInstance().results.get(position)).country);

		return convertView;
	}

	private LayoutInflater mInflater;
}
