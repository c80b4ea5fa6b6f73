/*
 * When Enter is pressed in the dialog, starts an asynchronous place search with the text of the
 * location field. Only the key-down event is handled, and returning true consumes it. Every other
 * key returns false and passes through to the dialog's default handling.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.PlaceSearch;

final class LocationEnterKeyListener implements DialogInterface.OnKeyListener
{
	private View rootView;

	LocationEnterKeyListener( View view )
	{
		rootView = view;
	}

	@Override
	public final boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
	{
		boolean result = false;

		if ( ( event.getAction() == android.view.KeyEvent.ACTION_DOWN )
				&& ( keyCode == KeyEvent.KEYCODE_ENTER ) )
		{
			EditText edit = (EditText) rootView
					.findViewById( R.id.id_dlg_edit_location );
			String token = edit.getText().toString();
			PlaceSearch.getInstance().searchAsync(token);
			result = true;

		}
		return result;
	}
}
