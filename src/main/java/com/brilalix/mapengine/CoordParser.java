/*
 * Converts between the app's integer coordinates (radians scaled by 1e8) and text, measures the
 * distance between TrackPoints, and rounds numbers for scale bars and chart axes. The text output
 * follows the static AppSettings.unit and AppSettings.coordFormat, so the same call gives
 * different strings once those settings change. distanceMeters keeps a static flag from call to
 * call that picks a planar or a spherical formula. parseCoordinate and the format methods share
 * the same per-degree, per-minute and per-second factors.
 */
package com.brilalix.mapengine;

import java.util.Locale;
import java.util.Scanner;

import com.brilalix.gpsmates.AppSettings;

public final class CoordParser
{
  /**
   * Every distanceMeters call shares this flag. It turns on after a measurement of 100 km or more
   * and stays on until a spherical result below 100 km turns it off, so each call starts with the
   * formula the last call ended on.
   */
  private static boolean useSphere = false;

  /**
   * Below 100 km the result comes from the flat approximation, and at 100 km or more from the
   * spherical law of cosines on a 6378137 m sphere. When the flag is off and the planar result
   * reaches 100 km, the spherical result replaces it in the same call. When the flag is on and the
   * spherical result is under 100 km, the planar result is returned instead.
   */
  public static double distanceMeters(final TrackPoint a, final TrackPoint b)
  {
    double d = 0;
    if (!useSphere)
    {
      d = planarDistance(a,b);
      if (d >= 100000)
        useSphere = true;
    }
    if (useSphere)
    {
      // Dividing by 1e8 turns the stored units back into radians for the trig calls.
      double phi1 = a.latitude / 1e8;
      double phi2 = b.latitude / 1e8;
      double deltaLambda = (b.longitude - a.longitude) / 1e8;
      double x = Math.sin(phi1) * Math.sin(phi2) + Math.cos(phi1) * Math.cos(phi2) * Math.cos(deltaLambda);
      // Rounding can take x just above 1 for (nearly) the same point, where acos gives NaN.
      d = 6378137.0 * Math.acos(Math.min(x, 1.0));
      if (d < 100000)
      {
        useSphere = false;
        d = planarDistance(a,b);
      }
    }
    return d;
  }

  /**
   * For x of 1 or more, rounds x up to 1, 2, 2.5, 4, 5, 7.5 or 10 times the power of ten at or
   * below it. Example: x = 340 gives m = 100 and q = 3.4; the loop stops at 2.5, the first entry
   * below q, so the result is 100 · 4 = 400.
   */
  public static float niceNumber (float x)
  {
    final float numbers[] = {
      7.5f,
      5.0f,
      4.0f,
      2.5f,
      2.0f,
      1.0f
    };
    // The cast truncates the logarithm toward zero, so for x below 1, m is not the power of ten
    // below x: 0.5 gives m = 1 and a result of 1.
    float m = (float)Math.pow (10.0, (int)Math.log10 (x));
    float q = x / m;
    int i;
    for (i = 0; i < numbers.length; i++)
    {
      if (q > numbers[i])
        break;
    }
    if (i == 0)
      m *= 10;
    else
    if (i == numbers.length)
      ;
    else
      m *= numbers[i - 1];
    return m;
  }

  /**
   * Assumes a width of 70 covers interval metres. It returns the width for the rounded distance
   * and writes that distance's label into str, replacing what str held. Example: interval 340
   * rounds to 400, so the width is 70 · 400 / 340 = 82 and the label is "400m".
   */
  public static int formatScaleBar (float interval, final StringBuffer str)
  {
    float nice;
    int width;

    nice = niceNumber(interval);
    width = 70;
    width = (int)(width * nice / interval);
    if (nice < 1000.0f)
      str.delete(0,str.length()).append(String.format("%.0fm",nice));
    else
    {
      // The hundreds digit picks whole or one-decimal kilometres: 2000 gives "2km" and 2500 gives
      // "2.5km". The default locale sets the decimal mark.
      if ((int)nice / 100 % 10 == 0)
        str.delete(0,str.length()).append(String.format("%.0fkm",nice / 1000.0f));
      else
        str.delete(0,str.length()).append(String.format("%.1fkm",nice / 1000.0f));
    }
    return width;
  }

  /**
   * Returns radians scaled by 1e8, truncated to int. It accepts a hemisphere-prefixed form (N/S
   * then two degree digits, E/W then three, then minutes). It also accepts free text holding up to
   * three numbers, read as degrees, minutes and seconds. Text it can't read gives 190 degrees.
   */
  public static int parseCoordinate (String str)
  {
    String degtoken;
    String mintoken;
    boolean failed;
    double deg=0, min=0, sec=0;

    // A leading hemisphere letter selects the fixed-width form; any other text goes to the
    // free-text scanner below.
    if (str.startsWith("N") || str.startsWith("n") ||
        str.startsWith("S") || str.startsWith("s") ||
        str.startsWith("W") || str.startsWith("w") ||
        str.startsWith("E") || str.startsWith("e"))
    {
      try
      {
        if (str.startsWith("W") || str.startsWith("w") ||
          str.startsWith("E") || str.startsWith("e"))
        {
          // "E00830.25" splits into 008 degrees and 30.25 minutes. Prefixed input too short for
          // this substring, or non-numeric, gives the failure value below.
          degtoken = str.substring(1,4);
          mintoken = str.substring(4);
        }
        else
        {
          degtoken = str.substring(1,3);
          mintoken = str.substring(3);
        }
        // The factors are π/180 · 1e8 per degree and that value divided by 60 per minute. Example:
        // "N4730.5" gives 47 · 1745329.25 + 30.5 · 29088.82, which truncates to 82917683.
        double absc = Double.parseDouble(degtoken) * 1.7453292519943295E06 + Double.parseDouble(mintoken) * 29088.820866572158;
        if (str.startsWith("W") || str.startsWith("w") || str.startsWith("S") || str.startsWith("s"))
          absc = -absc;
        return (int)absc;
      }
      catch (RuntimeException ex)
      {
        return GeoReference.degreesMinutesToInt(190.0f, 0.0f, 0.0f);
      }
    }
    failed = false;
    Scanner scanner = new Scanner(str);
    scanner.useLocale(Locale.ENGLISH);
    // Degree, minute and second marks, the letters d, g and m, brackets, spaces and the hemisphere
    // letters all split tokens, so 47°30'15"N yields 47, 30 and 15. Only the first three numbers
    // are read. Text with no number at all, such as "°", leaves all three at 0 and returns 0.
    scanner.useDelimiter("[ \u00b0*dDgG()mM'\"EOWNSeowns]+");
    try
    {
      if (scanner.hasNext())
        deg = scanner.nextDouble();
      if (scanner.hasNext())
        min = scanner.nextDouble();
      if (scanner.hasNext())
        sec = scanner.nextDouble();
    }
    catch (Exception ex)
    {
      // A token that is not a number makes nextDouble throw, and that marks the pass as failed.
      failed = true;
    }
    scanner.close();
    // With the English locale "47,5" is not a number and "11,575" reads as 11575 (a thousands
    // separator), so text with a comma is read again with commas turned into dots.
    if (failed || str.contains(","))
    {
      str = str.replace(",", ".");
      failed = false;
      scanner = new Scanner(str);
      scanner.useLocale(Locale.ENGLISH);
      scanner.useDelimiter("[ \u00b0*dDgG()mM'\"EOWNSeowns]+");
      try
      {
        if (scanner.hasNext())
          deg = scanner.nextDouble();
        if (scanner.hasNext())
          min = scanner.nextDouble();
        if (scanner.hasNext())
          sec = scanner.nextDouble();
      }
      catch (Exception ex)
      {
        failed = true;
      }
      scanner.close();
    }
    if (!failed)
    {
      // Seconds use the per-degree factor divided by 3600.
      double absc = sec * 484.8136811095359 + (min * 29088.820866572158 + deg * 1.7453292519943295E06);
      // A W, S, w or s anywhere in the text makes the result negative; E or O leaves it positive.
      if (str.contains("W") || str.contains("S") || str.contains("w") || str.contains("s"))
        absc = -absc;
      return (int)absc;
    }
    else
      return GeoReference.degreesMinutesToInt(190.0f, 0.0f, 0.0f);
  }

  /**
   * AppSettings.unit 0 gives kilometres, 1 gives miles, and any other value gives nautical miles.
   */
  public static String distanceUnit()
  {
    if (AppSettings.unit == 0)
      return "km";
    if (AppSettings.unit == 1)
      return "mi";
    return "nm";
  }

  /**
   * Any unit other than 0 shows feet, worked out in integer arithmetic as alt · 100 / 30, so 1000
   * m gives "3333ft".
   */
  public static String formatAltitude (final int alt)
  {
    String res;

    if (AppSettings.unit == 0)
      res = String.format("%dm", alt);
    else
      res = String.format("%dft", alt * 100 / 30);
    return res;
  }

  public static String altitudeUnit()
  {
    if (AppSettings.unit == 0)
      return "m";
    else
      return "ft";
  }

  public static String formatLatitudeDefault (final int value)
  {
    return formatLatitude(value, 4);
  }

  /**
   * coordFormat 0 prints decimal degrees. coordFormat 1 prints degrees and decimal minutes with 2, 3 or
   * otherwise 4 digits. Other values print degrees, minutes and seconds. Example: 47.5 degrees
   * gives 47°30.0000'N.
   */
  public static String formatLatitude (int latita, final int precision)
  {
    String res;

    if (AppSettings.coordFormat == 0)
      res = formatLatitudeDecimal(latita, precision);
    else
    {
      String sign;
      // The sign becomes the hemisphere letter, and the rest of the method works on the magnitude.
      if (latita < 0)
      {
        sign = "S";
        latita *= -1;
      }
      else
      {
        sign = "N";
      }
      // Adding 0.5 rounds the stored int before the truncating divisions below. min and sec are
      // what remains once whole degrees, and then whole minutes, are taken off.
      double latitf = latita + 0.5;
      int deg = (int)(latitf / 1.7453292519943295E06);
      int min = (int)(latitf / 29088.820866572158) - deg * 60;
      double minf = latitf / 29088.820866572158 - deg *60;
      int sec = (int)(latitf / 484.8136811095359) - deg * 3600 - min * 60;
      if (AppSettings.coordFormat == 1)
      {
        if (precision == 2)
          res = String.format("%d°%05.2f'%s", deg, minf, sign);
        else
        if (precision == 3)
          res = String.format("%d°%06.3f'%s", deg, minf, sign);
        else
          res = String.format("%d°%07.4f'%s", deg, minf, sign);
      }
      else
        res = String.format("%d°%02d'%02d\"%s", deg, min, sec, sign);
    }
    return res;
  }

  /**
   * Precision above 3 prints seven decimals with a degree sign. Precision 0 prints seven decimals
   * with no degree sign and a dot as the decimal mark in any locale. Any other value prints six
   * decimals.
   */
  public static String formatLatitudeDecimal (int latita, final int precision)
  {
    String sign;
    if (latita < 0)
    {
      sign = "S";
      latita *= -1;
    }
    else
    {
      sign = "N";
    }
    double latitf = ((double)latita + 0.5) / 1.7453292519943295E06;
    if (precision > 3)
      return String.format("%.7f°%s", latitf, sign);
    else
    if (precision == 0)
      return String.format(Locale.ENGLISH, "%.7f%s", latitf, sign);
    else
      return String.format("%.6f°%s", latitf, sign);
  }

  public static String formatLongitudeDefault(int value)
  {
    return formatLongitude(value, 4);
  }

  public static String formatLongitude (int longit, final int precision)
  {
    String res;

    // A value past 180 degrees east or west is shifted by 360 degrees once, so 190 degrees east
    // prints as 170 degrees west.
    if (longit > GeoReference.degreesMinutesToInt(180.0f, 0.0f, 0.0f))
      longit += GeoReference.degreesMinutesToInt(-360.0f, 0.0f, 0.0f);
    else
    if (longit < GeoReference.degreesMinutesToInt(-180.0f, 0.0f, 0.0f))
      longit += GeoReference.degreesMinutesToInt(360.0f, 0.0f, 0.0f);
    if (AppSettings.coordFormat == 0)
      res = formatLongitudeDecimal(longit, precision);
    else
    {
      String sign;
      if (longit < 0)
      {
        sign = "W";
        longit *= -1;
      }
      else
      {
        // East is shown with the letter held in AppSettings.compassLetter.
        sign = AppSettings.compassLetter;
      }
      double longitf = longit + 0.5;
      int deg = (int)(longitf / 1.7453292519943295E06);
      int min = (int)(longitf / 29088.820866572158) - deg * 60;
      double minf = longitf / 29088.820866572158 - deg *60;
      int sec = (int)(longitf / 484.8136811095359) - deg * 3600 - min * 60;
      if (AppSettings.coordFormat == 1)
      {
        if (precision == 2)
          res = String.format("%d°%05.2f'%s", deg, minf, sign);
        else
        if (precision == 3)
          res = String.format("%d°%06.3f'%s", deg, minf, sign);
        else
          res = String.format("%d°%07.4f'%s", deg, minf, sign);
      }
      else
        res = String.format("%d°%02d'%02d\"%s", deg, min, sec, sign);

    }
    return res;
  }

  /**
   * Uses the same precision rules as formatLatitudeDecimal. It does no wrapping, so only values
   * that come through formatLongitude are brought into ±180 degrees.
   */
  public static String formatLongitudeDecimal(int longit, final int precision)
  {
    String sign;
    if (longit < 0)
    {
      sign = "W";
      longit *= -1;
    }
    else
    {
      sign = AppSettings.compassLetter;
    }
    double longitf = ((double)longit + 0.5) / 1.7453292519943295E06;
    if (precision > 3)
      return String.format("%.7f°%s", longitf, sign);
    else
    if (precision == 0)
      return String.format(Locale.ENGLISH, "%.7f%s", longitf, sign);
    else
      return String.format("%.6f°%s", longitf, sign);
  }

  /**
   * Hours are not capped at 24: 3725 seconds gives "1:02:05" and 90000 gives "25:00:00".
   */
  public static String formatDuration (final int seconds)
  {
    return String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
  }

  /**
   * format must contain the placeholder uu, which is replaced by the unit name. A format holding
   * ".0f" is read as a whole-number short distance, shown in metres for unit 0 and in feet
   * otherwise (300 m gives 1000 ft). Other formats get kilometres, miles or nautical miles.
   */
  public static String formatDistance(final String format, double distance)
  {
    if (AppSettings.unit == 0)
    {
      if (format.contains(".0f"))
        return String.format(format.replace("uu", "m"), distance);
      // Each long-distance branch adds 0.5 m in its own unit before formatting: 0.0005 km, 0.5 /
      // 1609.344 mi or 0.5 / 1852 nm.
      return String.format(format.replace("uu", "km"), distance / 1000.0 + 0.0005);
    }
    if (AppSettings.unit == 1)
    {
      if (format.contains(".0f"))
        return String.format(format.replace("uu", "ft"), distance * 100.0 / 30.0);
      return String.format(format.replace("uu", "mi"), distance / 1609.343994140625 + 0.00031068559724982566);
    }
    if (format.contains(".0f"))
      return String.format(format.replace("uu", "ft"), distance * 100.0 / 30.0);
    return String.format(format.replace("uu", "nm"), distance / 1852.0 + 0.0002699784017278618);
  }

  /**
   * The int holds tenths of km/h. For example, 1000 is 100 km/h, which converts to about 62.15 mph
   * or 54.0 kn.
   */
  public static String formatSpeed (final String format, final int tenths_kmh)
  {
    float speed = tenths_kmh / 10.0f;
    if (AppSettings.unit == 0)
      return String.format(format.replace("uu", "km/h"), speed);
    else
    if (AppSettings.unit == 1)
      return String.format(format.replace("uu", "mph"), speed * 1000.0f / 1609.0f);
    else
      return String.format(format.replace("uu", "kn"), speed * 1000.0f / 1852.0f);
  }

  public static String speedUnit()
  {
    if (AppSettings.unit == 0)
      return "km/h";
    else
    if (AppSettings.unit == 1)
      return "mph";
    else
      return "kn";
  }

  /**
   * Widens min..max to a span of 1, 1.2, 1.5, 2, 2.5, 3, 4, 5, 6 or 8 times a power of ten. It
   * sets steps to the step count for that span, 5 by default. Example: 3..47 becomes 0..50 with
   * steps 4.
   */
  public static void niceRange(final IntTriple range)
  {
    final float numbers[] = { 8.0f, 6.0f, 5.0f, 4.0f, 3.0f, 2.5f, 2.0f, 1.5f, 1.2f, 1.0f};
    // stepCounts[k] is the step count paired with numbers[k], so the two arrays must keep the same
    // length and order.
    final int stepCounts[] = { 4, 3, 5, 4, 3, 5, 4, 3, 3, 5};

    range.steps = 5;
    // When min equals max, the method only sets steps to 5.
    if (range.min != range.max)
    {
      float del = (range.max - range.min);
      float m = (float)Math.pow(10.0, (int)Math.log10(del));
      float q = del / m;
      int i;
      // Same ladder search as in niceNumber. When q is above 8 the loop stops at i == 0, so m is
      // multiplied by 10 and steps keeps its default.
      for (i = 0; i < numbers.length; i++)
      {
        if (q > numbers[i])
          break;
      }
      if (i == 0)
        m *= 10;
      else
      if (i == numbers.length)
        ;
      else
      {
        m *= numbers[i - 1];
        range.steps = stepCounts[i - 1];
      }
      // s is one step of the rounded span. For 3..47, del 44 gives q 4.4, so the loop stops at 4,
      // m = 50 and steps = 5; s = 10 lowers min to 0. For 3..5, m = 2 and steps = 4, so s is 0 and
      // min and max stay as given.
      int s = (int)(m / range.steps);
      if (s != 0)
      {
        // Java % keeps the sign of min, so a negative min drops to the multiple below: -7 with
        // s=5 becomes -10.
        if (range.min % s < 0)
          range.min -= (s + range.min % s);
        else
          range.min -= range.min % s;
        // The span from the lowered min is rounded again, and this pass may change steps. When it
        // stops at i == 0 or runs off the end, the steps from the first pass stay. For 0..47 this
        // again gives 50.
        del = (range.max - range.min);
        m = (float)Math.pow(10.0, (int)Math.log10(del));
        q = del / m;
        for (i = 0; i < numbers.length; i++)
        {
          if (q > numbers[i])
            break;
        }
        if (i == 0)
          m *= 10;
        else
        if (i == numbers.length)
          ;
        else
        {
          m *= numbers[i - 1];
          range.steps = stepCounts[i - 1];
        }
        // max becomes min plus the rounded span, so 3..47 ends as 0..50 with 5 steps.
        range.max = (int)m + range.min;
      }
    }
  }

  /**
   * Rounds the step (max - min) / steps to a nice value and aligns min to it. max is then set
   * that many steps further on. Example: 3..47 with steps 4 gives step 15 and range 0..60.
   */
  public static void adjustRangeToGrid (final IntTriple range)
  {
    float m;
    float q;
    int i;

    final float numbers[] = { 7.5f, 5.0f, 4.0f, 3.0f, 2.5f, 2.0f, 1.5f, 1.0f};
    // An empty range or a min of Integer.MAX_VALUE is left unchanged.
    if (range.min == range.max ||
      range.min == Integer.MAX_VALUE)
      return;

    // range.steps is read here and never changed.
    float del = (float)(range.max - range.min) / range.steps;
    m = (float)Math.pow(10.0, (int)Math.log10(del));
    q = del / m;
    for (i = 0; i < numbers.length; i++)
    {
      if (q > numbers[i])
        break;
    }
    if (i == 0)
      m *= 10;
    else
    if (i == numbers.length)
      ;
    else
      m *= numbers[i - 1];

    // s is the rounded step as a whole number, and min is aligned to a multiple of it.
    int s = (int)m;
    // As in niceRange, a negative min drops to the multiple below.
    if (range.min % s < 0)
      range.min -= (s + range.min % s);
    else
      range.min -= range.min % s;
    // The step is rounded again over the span from the new min. max is then set to min plus steps
    // of that size, so it can move past the original max.
    del = (float)(range.max - range.min) / range.steps;
    m = (float)Math.pow(10.0, (int)Math.log10(del));
    q = del / m;
    for (i = 0; i < numbers.length; i++)
    {
      if (q > numbers[i])
        break;
    }
    if (i == 0)
      m *= 10;
    else
    if (i == numbers.length)
      ;
    else
      m *= numbers[i - 1];

    range.max = range.min + (int)(m * range.steps);
  }

  /* coordinates are radians scaled by 1e8 */
  private static double planarDistance (final TrackPoint a, final TrackPoint b)
  {
    // Longitude differences are shortened by the cosine of a's latitude so that both axes share
    // one scale. 0.06378137 is 6378137 m divided by 1e8, so a latitude difference of 1000000 (0.01
    // rad) comes to 63781 m.
    double dx = (a.longitude - b.longitude) * Math.cos(a.latitude / 1e8);
    double dy = a.latitude - b.latitude;
    return Math.sqrt(dx * dx + dy * dy) * 0.06378137;
  }
}
