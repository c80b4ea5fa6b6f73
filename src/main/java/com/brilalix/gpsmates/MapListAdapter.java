package com.brilalix.gpsmates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.AppState;
import com.brilalix.mapengine.DashedTrackLayer;
import com.brilalix.mapengine.MapOverlay;
import com.brilalix.mapengine.Overlay;
import com.brilalix.mapengine.TileMapLayer;
import com.brilalix.mapengine.TourRecorder;

/**
 * Lists the overlays of one AppState group. GPSMate.listType selects the layout: 0 for maps, 1 and
 * 2 for tracks. The row checkbox toggles the overlay's visibility.
 */
final class MapListAdapter extends BaseAdapter implements View.OnClickListener {
	public MapListAdapter(Context context, int group) {
		mGroup = group;
		mInflater = LayoutInflater.from(context);
		visibleIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_menu_visible);
	}

	/**
	 * The number of items in the list is the number of overlays in the
	 * group.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		return AppState.getInstance().getOverlays(mGroup).size();
	}

	/**
	 * Since the data comes from a list, just returning the index is
	 * sufficent to get at the data.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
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
		MapListViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need to reinflate it. We only inflate a new View when the convertView
		// supplied by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_icon_text, null);

			// Creates a ViewHolder and store references to the children views
			// we want to bind data to.
			holder = new MapListViewHolder();
			holder.trackImage = (ImageView) convertView.findViewById(R.id.track);
			holder.titleText = (TextView) convertView.findViewById(R.id.text);
			holder.subtitleText = (TextView) convertView
					.findViewById(R.id.textsmall);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.secondIcon = (ImageView) convertView.findViewById(R.id.icon2);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			// One listener for all rows; the checkbox tag tells onClick which overlay was clicked.
			holder.checkBox.setOnClickListener(this);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the views.
			holder = (MapListViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		String tag = "";
		int bkgrColor = Color.WHITE;
		switch (GPSMate.listType) {
		case 0: {
			Overlay o = (Overlay) AppState.getInstance().getOverlays(mGroup).get(position);
			holder.titleText.setText(o.label);
			int txtColor;
			bkgrColor = Color.WHITE;

			// Flag bit 0x10 marks a map layer. The MapOverlay and TileMapLayer casts below rely on
			// it.
			boolean isMapLayer = ((o.flags & 0x10) != 0);
			if (isMapLayer) {
				// Bit 1 clear means an online map, shown on a grey background.
				if ((o.flags & 1) == 0) {
					tag = "Online";
					bkgrColor = 0xffe0e0e0;
				} else {
					tag = "Offline";
					if (o.path.endsWith(".NMAP")
							|| o.path.endsWith(".nmap"))
						tag = "nmap (Offline)";
				}
				if (((MapOverlay) o).isOverlay) {
					tag += " / Overlay";
				}
			} else {
				tag = "Offline";
				if (o.path.endsWith(".GMM") || o.path.endsWith(".gmm"))
					tag = "GMM (" + tag + ")";
			}
			// The active map overrides the background with green and white text.
			if ((GPSMate.listType == 0)
					&& (o == GPSMate.instance.trackingLayout.trackingView.mapRenderer.getActiveLayer())) {
				txtColor = Color.WHITE;
				bkgrColor = 0xff14db22;
			} else
				txtColor = Color.BLACK;
			// Every colour and image is set on every call because recycled rows still carry the
			// previous row's values.
			holder.titleText.setTextColor(txtColor);
			holder.subtitleText.setTextColor(txtColor);

			holder.icon.setBackgroundColor(bkgrColor);
			holder.secondIcon.setBackgroundColor(bkgrColor);
			holder.trackImage.setBackgroundColor(bkgrColor);
			holder.titleText.setBackgroundColor(bkgrColor);
			holder.subtitleText.setBackgroundColor(bkgrColor);
			holder.checkBox.setBackgroundColor(bkgrColor);

			holder.subtitleText.setText(tag);
			Bitmap icn = null;
			boolean vis = false;
			// The eye icon appears only for the active map or a tile layer shown as an overlay,
			// even when other overlays are visible.
			if (o.getVisible()) {
				if (o == GPSMate.instance.trackingLayout.trackingView.mapRenderer.getActiveLayer()) {
					vis = true;
				} else if (((o.flags & 0x10) != 0)
						&& (((TileMapLayer) o).isOverlay))
					vis = true;
			}
			if (vis)
				icn = visibleIcon;
			holder.icon.setImageBitmap(icn);
			holder.trackImage.setEnabled(false);
			holder.checkBox.setChecked(o.getVisible());
			// The tag is read back in onClick.
			holder.checkBox.setTag(o);
		}
			break;
		case 1:
		case 2: {
			Overlay o = (Overlay) AppState.getInstance().getOverlays(mGroup).get(position);
			holder.titleText.setText(o.label);

			tag = "";
			// Only the first tour recorder is checked. Its target overlay gets the selected
			// circle, and the direction overlay gets the directions icon.
			if (GPSMate.instance.tours.size() != 0)
				if (((TourRecorder) GPSMate.instance.tours.get(0)).getWriter().getTour() == o) {
					holder.secondIcon
							.setImageResource(R.drawable.btn_circle_selected);
				} else if (o == AppState.getInstance().getDestination()) {
					holder.secondIcon
							.setImageResource(R.drawable.ic_menu_directions);
				} else
					holder.secondIcon.setImageBitmap(null);
			else if (o == AppState.getInstance().getDestination()) {
				holder.secondIcon.setImageResource(R.drawable.ic_menu_directions);
			} else
				holder.secondIcon.setImageBitmap(null);

			// The subtitle shows the folder below "<base>/Tour/" that holds the file.
			int si = -1;
			int j;
			// The first folder path that prefixes the layer's path wins; break keeps j pointing at it.
			for (j = 0; j < AppSettings.folderPaths.length; j++) {
				if (o.path.startsWith(AppSettings.folderPaths[j] + "/")) {
					si = o.path.indexOf(AppSettings.folderPaths[j]
							+ "/Tour/");
					break;
				}
			}

			// Example with base "/sd/base": "/sd/base/Tour/Alps/day1.gpx" gives "Alps".
			// "/sd/base/Tour/day1.gpx" has its last slash before the start index, so substring
			// throws and the tag stays "". Without "/Tour/" the tag stays "".
			if (si != -1) {
				try {
					tag = o.path.substring((AppSettings.folderPaths[j]
							+ "/Tour/").length(), o.path.lastIndexOf("/"));
				} catch (Exception ex) {
					tag = "";
				}
			}

			int txtColor;
			int tourColor;
			if (o == AppState.getInstance().getSelectedTour()) {
				txtColor = Color.WHITE;
				bkgrColor = 0xff14db22;
				tourColor = bkgrColor;
			} else {
				// overlayColors[mGroup] must be index-parallel to getOverlays(mGroup).
				tourColor = (Integer) AppState.getInstance().overlayColors[mGroup].get(position);
				bkgrColor = tourColor;
				txtColor = Color.BLACK;
			}
			holder.titleText.setTextColor(txtColor);
			holder.subtitleText.setTextColor(txtColor);

			holder.icon.setBackgroundColor(bkgrColor);
			holder.secondIcon.setBackgroundColor(bkgrColor);
			holder.trackImage.setBackgroundColor(bkgrColor);
			holder.titleText.setBackgroundColor(bkgrColor);
			holder.subtitleText.setBackgroundColor(bkgrColor);
			holder.checkBox.setBackgroundColor(bkgrColor);

			holder.subtitleText.setText(tag);
			if (GPSMate.listType == 1) {
				// Before layout the view measures 0, so a 150 x 4 bitmap is used instead.
				int w = holder.trackImage.getWidth();
				int h = holder.trackImage.getHeight();
				if (w == 0) {
					w = 150;
				}
				if (h == 0) {
					h = 4;
				}
				Bitmap bmp;

				// A colour swatch with a dashed line from x 2 to x 98 at y 2, drawn in the track's
				// colour. In this mode the overlay must be a DashedTrackLayer.
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
				bmp.eraseColor(tourColor);
				Canvas cnvs = new Canvas(bmp);
				Paint paint = new Paint();
				paint.setPathEffect(DashedTrackLayer.dashEffect);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1);
				paint.setARGB(255, ((DashedTrackLayer) o).getColor() >> 16,
						((DashedTrackLayer) o).getColor() >> 8,
						((DashedTrackLayer) o).getColor() & 0xff);

				Path trackpath = new Path();
				trackpath.moveTo(2, 2);
				trackpath.lineTo(98, 2);

				cnvs.drawPath(trackpath, paint);

				holder.trackImage.setEnabled(true);
				holder.trackImage.setImageBitmap(bmp);

			} else
				holder.trackImage.setEnabled(false);

			Bitmap icn = null;
			if (o.getVisible())
				icn = visibleIcon;
			holder.icon.setImageBitmap(icn);
			holder.checkBox.setChecked(o.getVisible());
			holder.checkBox.setTag(o);
		}
			break;
		default:
			break;
		}

		return convertView;
	}

	/**
	 * Applies the new checkbox state to its overlay. A map layer in mode 0 that was just checked
	 * is also shown, unless it already shows as an overlay, and is registered with AppState.
	 */
	@Override
	public void onClick(View view) {
		CheckBox chk = (CheckBox) view;
		Overlay o = (Overlay) chk.getTag();
		o.applyVisibility(chk.isChecked(), true, true);
		if (chk.isChecked() && (o.mode == 0)
				&& ((o.flags & 0x10) != 0)) {
			TileMapLayer tm = (TileMapLayer) o;
			if (!tm.isOverlay) {
				GPSMate.instance.trackingLayout.trackingView.mapRenderer.activateLayer(o,
						GPSMate.instance.trackingLayout.trackingView.mapRenderer.lockMode != 2);
			}
			AppState.getInstance().setActiveOverlay(o);
		}
		// Redraws all rows so the eye icon and highlight follow the new visibility.
		notifyDataSetChanged();
	}

	private int mGroup;
	private LayoutInflater mInflater;
	private Bitmap visibleIcon;
}
