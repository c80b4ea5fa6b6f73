/*
 * Feeds a list view with one row per entry of MarkerLayer's shared bitmaps map, showing the
 * entry's key as text and its bitmap as the icon. getCount reads the map size on every call.
 * getView finds the key and the value for a position by turning the key set and the value
 * collection into arrays, so it relies on both iterating in the same order and on the map not
 * changing between getCount and getView. Rows are recycled through an IconListViewHolder kept as
 * the view's tag.
 */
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
import com.brilalix.mapengine.MarkerLayer;

/**
 * The adapter for the icon list.
 */
final class IconListAdapter extends BaseAdapter {
  /**
   * An inflater for generating the list view from the layout and item info.
   */
  private LayoutInflater inflater;

  /**
   * Constructor initializes the inflater.
   *
   * @param context the parent context
   */
  public IconListAdapter(Context context) {
    this.inflater = LayoutInflater.from(context);
  }

  /**
   * Gets the number of items (icons) in the list.
   *
   * @return the number of items
   * @see android.widget.Adapter#getCount()
   */
  @Override
  public final int getCount() {
    return MarkerLayer.getInstance().bitmaps.size();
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
    // Returns the position itself rather than the bitmap, so callers of getItem get an Integer.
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
    IconListViewHolder holder;

    if (convertView == null) {
      v = inflater.inflate(R.layout.list_tour_icon_text, null);
      holder = new IconListViewHolder();
      holder.label = (TextView) v.findViewById(R.id.text);
      holder.icon = (ImageView) v.findViewById(R.id.icon);
      // With the holder stored as the tag, a recycled row skips both findViewById lookups.
      v.setTag(holder);
    } else {
      v = convertView;
      holder = (IconListViewHolder) v.getTag();
    }
    // Populate the icon label view.
    holder.label.setText(MarkerLayer.getInstance().bitmaps.keySet().toArray()[position].toString());
    holder.icon.setImageBitmap((Bitmap)MarkerLayer.getInstance().bitmaps.values().toArray()[position]);
    return v;
  }
}
