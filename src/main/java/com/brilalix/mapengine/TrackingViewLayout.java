/*
 * Hosts the tracking map and its overlay controls. Once inflation completes, onFinishInflate looks
 * up each child by id and attaches to each button a listener object that receives this layout. It
 * hides the forward button when the live-server setting is on. It then hands the tracking view's
 * renderer to the scale bar, so both read the same renderer.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.locmate.R;

public class TrackingViewLayout extends FrameLayout {
	
	private ImageButton zoomInButton;
	private ImageButton zoomOutButton;
	private ImageButton lockButton;
	public ProgressBar progressBar;
	private ImageButton contextButton;
	private ImageButton forwardButton;
	public AndroidTrackingView trackingView;
	public Button quickSelectButton;

	public TrackingViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// tells the user that the screen is locked
	static void showLockToast() {
		// Index 1 is used while the screen is locked and 0 otherwise, so the string array needs at least two
		// entries.
		Toast.makeText(GPSMate.instance, GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.toast_lockscreen)[AppSettings.screenLocked?1:0], Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onFinishInflate() {
		// Children exist only after inflation, so the lookups happen here rather than in the
		// constructor.
		trackingView=(AndroidTrackingView)findViewById(R.id.andtw);
		zoomInButton=(ImageButton)findViewById(R.id.imgbutzi);
		zoomOutButton=(ImageButton)findViewById(R.id.imgbutzo);
		lockButton=(ImageButton)findViewById(R.id.imgbutlock);
		contextButton=(ImageButton)findViewById(R.id.imgbutcontext);
		forwardButton=(ImageButton)findViewById(R.id.imgbutforward);
		quickSelectButton=(Button)findViewById(R.id.textquicksel);
		if (AppSettings.liveServer) {
			// INVISIBLE keeps the button's space in the layout, unlike GONE.
			forwardButton.setVisibility(INVISIBLE);
		}
		
		// ZoomInClickListener calls zoomBy(-1), the next smaller scale, which zooms in.
		this.zoomInButton.setOnClickListener(new ZoomInClickListener(this));
		this.zoomOutButton.setOnClickListener(new ZoomOutClickListener(this));
		this.lockButton.setOnClickListener(new LockClickListener(this));
		this.lockButton.setOnLongClickListener(new LockLongClickListener(this));
		this.contextButton.setOnClickListener(new MenuClickListener(this));
		this.quickSelectButton.setOnClickListener(new AltMenuClickListener(this));
		this.forwardButton.setOnClickListener(new ProfileClickListener(this));
		progressBar=(ProgressBar)findViewById(R.id.progress);   
		
		ScaleBarView sbv = (ScaleBarView) this.findViewById(R.id.view_sbv);
		// A layout without the scale bar returns null here, and that case is skipped.
		if (sbv != null) {
			sbv.mapRenderer = trackingView.mapRenderer;
		}

	}
}
