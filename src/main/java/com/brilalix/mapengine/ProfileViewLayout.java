/*
 * Holds the profile screen: the scrolling graph, the label view and four buttons. After inflation
 * it looks up these children and gives the graph and the label view a back reference to itself. It
 * then restores the saved horizontal scroll position and attaches a listener to each button. The
 * two views reach each other only through these public fields, so they rely on onFinishInflate
 * having run before they draw.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.ContactsAccess;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.locmate.R;

public class ProfileViewLayout extends FrameLayout {

	public HorizontalScrollView scrollView;
	public ProfileViewGraph graph;
	public ProfileViewMain mainView;

	private ImageButton zoomInButton;
	private ImageButton zoomOutButton;
	private ImageButton forwardButton;
	private ImageButton contextButton;
	
	public ProfileViewLayout(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	/**
	 * Picks the second string of the array while the screen is locked and the first otherwise.
	 */
	static void showLockScreenToast() {
		String strings[] = GPSMate.instance.getApplicationContext().getResources().getStringArray( R.array.toast_lockscreen);
		// Index 1 is used while screenLocked is true, index 0 otherwise.
		Toast.makeText( GPSMate.instance, strings[(AppSettings.screenLocked == true)?1:0], Toast.LENGTH_SHORT).show();
	}

	protected void onFinishInflate() {
        super.onFinishInflate();
        zoomInButton = (ImageButton) findViewById(R.id.imgbutzi);
        zoomOutButton = (ImageButton) findViewById(R.id.imgbutzo);
        contextButton = (ImageButton) findViewById(R.id.imgbutcontext);
        forwardButton = (ImageButton) findViewById(R.id.imgbutforward);
        
        scrollView = (HorizontalScrollView) findViewById(R.id.profgraphscroll);
        graph = (ProfileViewGraph) findViewById(R.id.profgraph);
        mainView = (ProfileViewMain) findViewById(R.id.profmain);

        // ProfileViewGraph.onDraw and ProfileViewMain.onDraw both dereference these back
        // references without a null check.
        mainView.parentLayout = this;
        graph.profileLayout = this;
        
        ContactsAccess.instance.disableScrollFade(scrollView);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance);
		int posx = prefs.getInt("data_profxpos", 0);
		// The graph repeats this scroll after its first render, when its content width is known.
		scrollView.scrollTo(posx, 0);
        zoomInButton.setOnClickListener( new ZoomInListener(this));
        zoomOutButton.setOnClickListener( new ZoomOutListener(this));
        contextButton.setOnClickListener( new ContextMenuListener(this));
        forwardButton.setOnClickListener( new GeoCachingListener(this));
	}

}
