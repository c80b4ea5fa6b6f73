package com.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Market licence service, which is not part of this tree. It holds no key and
 * asks no server: every check is refused, from a background thread as the service answers. It
 * never reports an allowed licence.
 */
public class LicenseChecker
{
	public LicenseChecker(Context context)
	{
	}

	/**
	 * Answers the check with the refusal b() of the callback.
	 */
	public void checkAccess(final k callback)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				callback.b();
			}
		}).start();
	}
}
