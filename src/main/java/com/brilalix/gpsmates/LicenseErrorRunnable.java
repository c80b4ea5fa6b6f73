/*
 * Posted by LicenseCheckCallback.c. It removes the managed dialog 18, then shows dialog 20 in its
 * place.
 */
package com.brilalix.gpsmates;

final class LicenseErrorRunnable implements Runnable
{
	private LicenseCheckCallback licenseCallback;

	LicenseErrorRunnable( LicenseCheckCallback paramGPSMate )
	{
		this.licenseCallback = paramGPSMate;
	}

	@Override
	public final void run()
	{
		this.licenseCallback.gpsMate.removeDialog( 18 );
		this.licenseCallback.gpsMate.showDialog( 20 );
	}
}
