package com.brilalix.mapengine;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilalix.locmate.R;

/**
 * Geocache screen layout. Its static instance is read by GeoCacheView.onDraw.
 */
public class GeoCacheViewLayout extends FrameLayout
{
	public TextView destinationText;
	public static GeoCacheViewLayout instance; 
	private ImageButton forwardButton;
	
	public GeoCacheViewLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The last constructed layout replaces any earlier one in instance.
		instance = this;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		forwardButton = (ImageButton)findViewById(R.id.imgbutforward);
		destinationText = (TextView)findViewById(R.id.gc_destination);
		// In landscape the destination text is left aligned and limited to half the width. The
		// layout has no size yet while it is inflated, so the screen's is taken.
		DisplayMetrics screen = getResources().getDisplayMetrics();
		if (screen.widthPixels > screen.heightPixels) 
		{
			destinationText.setGravity(Gravity.LEFT);
			destinationText.setWidth(screen.widthPixels / 2);
		}
		forwardButton.setOnClickListener(new CockpitClickListener(this));
	}
}
