package com.android.vending.licensing;

/**
 * Stand-in for the Market licensing library's callback interface, which is not part of this tree.
 * Callback of the licence check: a() the licence is allowed, b() it is not, c() the check failed.
 */
public interface k
{
	void a();

	void b();

	void c();
}
