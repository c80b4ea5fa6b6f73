/*
 * Feeds the third party map list from the static ThirdParties.thirdPartyLinks list, where each
 * entry is an IconLink whose name and icon fill one row. The count and the rows read that list
 * directly, so ThirdPartiesRefreshHandler calls notifyDataSetChanged after a download changes it.
 * Rows reuse recycled views and keep a ThirdPartiesViewHolder in each view's tag.
 */
package com.brilalix.gpsmates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.locmate.R;

/**
 * The adapter for the third party link list.
 */
final class ThirdPartiesAdapter extends BaseAdapter {
  /**
   * An inflater for generating the list view from the layout and item info.
   */
  private LayoutInflater inflater;

  /**
   * Constructor initializes the inflater.
   *
   * @param context the parent context
   */
  public ThirdPartiesAdapter(Context context) {
    this.inflater = LayoutInflater.from(context);
  }

  /**
   * Gets the number of items (links) in the list.
   *
   * @return the number of items
   * @see android.widget.Adapter#getCount()
   */
  @Override
  public final int getCount() {
    return ThirdParties.thirdPartyLinks.size();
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
    // Returns the position itself, because rows read their IconLink from the shared list directly.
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
   * @param parent      - view which will host the generated icons list
   * @return the complete view
   * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    View v;
    ThirdPartiesViewHolder holder;

    // Only rows without a recycled view are inflated, and the holder caches both view lookups, so
    // a reused row needs no findViewById.
    if (convertView == null) {
      v = inflater.inflate(R.layout.list_v_icon_text, null);
      holder = new ThirdPartiesViewHolder();
      holder.label = (TextView) v.findViewById(R.id.text);
      holder.icon = (ImageView) v.findViewById(R.id.icon);
      v.setTag(holder);
    } else {
      v = convertView;
      // A recycled view always carries the holder that was set when it was inflated.
      holder = (ThirdPartiesViewHolder) v.getTag();
    }
    // Populate the icon label view.
    holder.label.setText(((IconLink) ThirdParties.thirdPartyLinks.get(position)).name);
    // The label and the icon both come from the same list entry.
    holder.icon.setImageBitmap(((IconLink) ThirdParties.thirdPartyLinks.get(position)).icon);
    return v;
  }
}
