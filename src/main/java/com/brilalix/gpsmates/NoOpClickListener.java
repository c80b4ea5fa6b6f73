/*
 * Dialog button handler with an empty body, for buttons that need a listener but no action.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick( DialogInterface dialog, int whichButton )
	{
	}
}
