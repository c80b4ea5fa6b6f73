/*
 * Receives three check outcomes: a posts LicenseAllowedRunnable, b posts LicenseRetryRunnable and
 * c posts LicenseErrorRunnable. Unless GPSMate is finishing, each outcome first sets licenseState
 * to -1, then hands the dialog work to uiHandler.
 */
package com.brilalix.gpsmates;

final class LicenseCheckCallback implements com.android.vending.licensing.k {
	final GPSMate gpsMate;

	LicenseCheckCallback(GPSMate gpsmate) {
		this.gpsMate = gpsmate;
	}

	@Override
	public final void a() {
		if (!gpsMate.isFinishing()) {
			GPSMate.licenseState = -1;
			GPSMate.uiHandler.post(new LicenseAllowedRunnable(this));
		}
	}

	@Override
	public final void b() {
		if (!gpsMate.isFinishing()) {
			GPSMate.licenseState = -1;
			GPSMate.uiHandler.post(new LicenseRetryRunnable(this));
		}
	}

	@Override
	public final void c() {
		if (!gpsMate.isFinishing()) {
			GPSMate.licenseState = -1;
			GPSMate.uiHandler.post(new LicenseErrorRunnable(this));
		}
	}
}
