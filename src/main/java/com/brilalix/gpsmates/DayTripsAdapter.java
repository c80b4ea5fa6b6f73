/*
 * Feeds the day trip list from the static DayTrips.dayTripDates list. The count and each row's
 * text come straight from that list, so the list view must be refreshed whenever the list changes.
 * Rows reuse recycled views and keep a DayTripsViewHolder in each view's tag, which saves repeated
 * lookups.
 */
package com.brilalix.gpsmates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilalix.locmate.R;

/**
 * The adapter for the day trip list.
 */
final class DayTripsAdapter extends BaseAdapter {
  /**
   * An inflater for generating the list view from the layout and item info.
   */
  private LayoutInflater inflater;

  /**
   * Constructor initializes the inflater.
   *
   * @param context the parent context
   */
  public DayTripsAdapter(Context context) {
    this.inflater = LayoutInflater.from(context);
  }

  /**
   * Gets the number of items (trips) in the list.
   *
   * @return the number of items
   * @see android.widget.Adapter#getCount()
   */
  @Override
  public final int getCount() {
    return DayTrips.dayTripDates.size();
  }


  /**
   * Gets an item by position. (not used)
   *
   * @param position the position of the item
   * @return the item
   * @see android.widget.Adapter#getItem(int)
   */
  @Override
  public final Object getItem(int position) {
    // Returns the position itself, because rows read their text from DayTrips.dayTripDates
    // directly.
    return position;
  }

  /**
   * Gets the id based on the position. (not used)
   *
   * @param position the position of the item
   * @return the id
   * @see android.widget.Adapter#getItemId(int)
   */
  @Override
  public final long getItemId(int position) {
    return position;
  }

  /**
   * Generates the view and populates it with values.
   *
   * @param position    the position in the list
   * @param convertView -
   * @param parent      - view which will host the generated list
   * @return the complete view
   * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    View v;
    DayTripsViewHolder holder;

    // A new row is inflated only when there is no recycled view, and its holder is stored as the
    // tag so that a later reuse finds the label without searching.
    if (convertView == null) {
      v = inflater.inflate(R.layout.list_item_text, null);
      holder = new DayTripsViewHolder();
      holder.label = (TextView) v.findViewById(R.id.text);
      v.setTag(holder);
    } else {
      v = convertView;
      // A recycled view always carries the holder tag that was set when it was inflated.
      holder = (DayTripsViewHolder) v.getTag();
    }
    // Populate the text view.
    holder.label.setText((CharSequence) DayTrips.dayTripDates.get(position));
    return v;
  }
}
