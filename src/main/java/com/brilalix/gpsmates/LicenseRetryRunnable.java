/*
 * Posted by LicenseCheckCallback.b. It removes the managed dialog 18, then shows dialog 19 in its
 * place.
 */
package com.brilalix.gpsmates;

final class LicenseRetryRunnable implements Runnable
{

	private LicenseCheckCallback licenseCallback;

	LicenseRetryRunnable( LicenseCheckCallback paramGPSMate )
	{
		this.licenseCallback = paramGPSMate;
	}

	@Override
	public final void run()
	{
		this.licenseCallback.gpsMate.removeDialog( 18 );
		this.licenseCallback.gpsMate.showDialog( 19 );
	}
}
