/*
 * Posted by LicenseCheckCallback.a. It removes dialog 18 from the activity's managed dialogs and
 * switches on AppSettings.testMode.
 */
package com.brilalix.gpsmates;

final class LicenseAllowedRunnable implements Runnable
{
	private LicenseCheckCallback mainCallback;

	LicenseAllowedRunnable( LicenseCheckCallback paramGPSMate )
	{
		this.mainCallback = paramGPSMate;
	}

	@Override
	public final void run()
	{
		this.mainCallback.gpsMate.removeDialog( 18 );
		AppSettings.testMode = true;
	}
}
