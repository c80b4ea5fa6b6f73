/*
 * Static string helpers that split '/'-separated paths into name, stem and folder, plus generators
 * of default names; nothing is kept between calls. The path helpers all work with lastIndexOf, so
 * only the final segment and its final '.' matter. b() reads the local clock through TimeUtil.
 */
package com.android.vending.licensing;

import com.brilalix.mapengine.DateTimeFields;
import com.brilalix.mapengine.TimeUtil;

/**
 * Path and name helpers of the app. Paths use '/' as separator; the same helpers serve URLs.
 */
public final class p
{
	/** last path segment with its extension: "/a/b/c.TUR" gives "c.TUR" */
	public static String a(String path)
	{
		// With no '/' lastIndexOf gives -1, so the whole string is returned; a path ending in '/'
		// gives an empty string.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** last path segment without its extension: "/a/b/c.TUR" gives "c" */
	public static String b(String path)
	{
		String name = a(path);
		int dot = name.lastIndexOf('.');
		// Only the last '.' is cut, so "a.tar.gz" gives "a.tar", and a name such as ".x" gives an
		// empty string.
		if (dot >= 0)
			name = name.substring(0, dot);
		return name;
	}

	/**
	 * parent folder without the trailing '/': "/a/b/c.TUR" gives "/a/b", "http://host/dir/f.nmap"
	 * gives "http://host/dir". A bare name gives ".".
	 */
	public static String c(String path)
	{
		int slash = path.lastIndexOf('/');
		if (slash < 0)
			return ".";
		return path.substring(0, slash);
	}

	/**
	 * the path without the extension of its last segment: "/a/b.x/c.TUR" gives "/a/b.x/c". A path
	 * whose last segment has no '.' is returned unchanged.
	 */
	public static String d(String path)
	{
		int dot = path.lastIndexOf('.');
		// Also covers a path with no '.' at all (-1 is never above the slash index) and a '.' that
		// sits only in a folder name, before the last slash.
		if (dot <= path.lastIndexOf('/'))
			return path;
		return path.substring(0, dot);
	}

	/**
	 * default name of a new tour, from the local date and time: "2011-05-21_143005". It holds no
	 * '.', so the tour writer keeps it whole when it adds ".TUR".
	 */
	public static String b()
	{
		DateTimeFields t = TimeUtil.toDateTime(TimeUtil.now());
		// Every field is zero padded, so these names sort in time order.
		return String.format("%04d-%02d-%02d_%02d%02d%02d", t.year, t.month, t.day, t.hour, t.minute, t.second);
	}

	/** default description of a new layer: empty */
	public static String c()
	{
		return "";
	}
}
