package com.android.vending.licensing;

/**
 * Callback of the licence check: a() the licence is allowed, b() it is not, c() the check failed.
 */
public interface k
{
	void a();

	void b();

	void c();
}
