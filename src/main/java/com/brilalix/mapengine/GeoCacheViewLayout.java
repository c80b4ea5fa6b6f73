package com.brilalix.mapengine;

import android.content.Context;
import android.util.AttributeSet;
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
		// In landscape the destination text is left aligned and limited to half the width.
		if (this.getWidth() > this.getHeight()) 
		{
			destinationText.setGravity(Gravity.LEFT);
			destinationText.setWidth(this.getWidth() / 2);
		}
		forwardButton.setOnClickListener(new LayoutClickListener(this));
	}
}
