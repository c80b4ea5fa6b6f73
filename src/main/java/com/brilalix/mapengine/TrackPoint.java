/*
 * Holds one recorded position: longitude and latitude as ints, elevation, precision, status and
 * mode bytes, UTM easting, northing, zone and band, and a timestamp. A point can be built from a
 * coordinate pair (which also computes the UTM fields), from another point, or from a 36-byte
 * little-endian record. The static helpers read and write little-endian ints, shorts and doubles
 * in byte arrays.
 */
package com.brilalix.mapengine;

public final class TrackPoint
{
  public int index = 0;
  public int longitude = 0;
  public int latitude = 0;
  public int elevation = -100000;
  public short precision = 0;
  public byte status = 0;
  public byte mode = 0;
  public int easting = 0;
  public int northing = 0;
  public short zoneNumber = 0;
  public short bandLetter = 0;
  public int timestamp;
  public int screenY;

  /**
   * Coordinates and UTM fields stay 0; only the timestamp is set.
   */
  public TrackPoint() { timestamp = TimeUtil.now(); }

  /**
   * Also fills in the position's UTM easting, northing, zone number and band letter.
   */
  public TrackPoint (final int longit, final int latit)
  {
    // UtmCoordinate takes latitude first, the reverse of this constructor's parameter order.
    UtmCoordinate utm = new UtmCoordinate (latit,longit);
    longitude = longit;
    latitude = latit;
    elevation = -100000; 
    easting = utm.getEasting();
    northing = utm.getNorthing();
    zoneNumber = (short)utm.getZoneNumber();
    bandLetter = (short)utm.getBandLetter();
    timestamp = TimeUtil.now();
  }

  /**
   * Copies every field except screenY, which stays 0.
   */
  public TrackPoint (final TrackPoint b)
  {
    index = b.index;
    precision = b.precision;
    status = b.status;
    mode = b.mode;
    longitude = b.longitude;
    latitude = b.latitude;
    elevation = b.elevation; 
    easting = b.easting;
    northing = b.northing;
    zoneNumber = b.zoneNumber;
    bandLetter = b.bandLetter;
    timestamp = b.timestamp;
  }

  /**
   * Leaves screenY as it was.
   */
  final public void copyFrom (final TrackPoint b)
  {
    index = b.index;
    precision = b.precision;
    status = b.status;
    mode = b.mode;
    longitude = b.longitude;
    latitude = b.latitude;
    elevation = b.elevation; 
    easting = b.easting;
    northing = b.northing;
    zoneNumber = b.zoneNumber;
    bandLetter = b.bandLetter;
    timestamp = b.timestamp;
  }

  /********** constructor from byte array */
  public TrackPoint (final byte[] buffer)
  {
    // The timestamp comes from the buffer, not from TimeUtil.now().
    readFromBytes (buffer,0);
  }

  /**
   * Little-endian. The four bytes never overlap, so + acts like |: the bytes 01 02 00 00 give 513.
   */
  public static int readInt (final byte[] b, int offs)
  {
    int i = 0;
    for (int j = 0; j < 4; j++)
      i += (b[j + offs] & 0xff) << j * 8;
    return i;
  }

  /**
   * The compound += narrows to short, so a high byte of 0x80 or more gives a negative value.
   */
  private static short readShort (final byte [] b, int offs)
  {
    short s = 0;
    for (int i = 0; i < 2; i++)
      s += (b[i + offs] & 0xff) << i * 8;
    return s;
  }

  /********** reads all fields from a byte array */
  final public void readFromBytes (final byte[] buffer, int offset)
  {
    // The record is 36 bytes in this order, so the buffer must hold offset + 36 bytes or an index
    // exception is thrown. screenY is not part of it.
    index = readInt (buffer,offset);  offset += 4;
    longitude = readInt (buffer,offset);  offset += 4;
    latitude = readInt (buffer,offset);  offset += 4;
    elevation = readInt (buffer,offset);  offset += 4;
    precision = readShort (buffer,offset);  offset += 2;
    status = buffer[offset];  offset += 1;
    mode = buffer[offset];  offset += 1;
    easting = readInt (buffer,offset);  offset += 4;
    northing = readInt (buffer,offset);  offset += 4;
    zoneNumber = readShort (buffer,offset);  offset += 2;
    bandLetter = readShort (buffer,offset);  offset += 2;
    timestamp = readInt (buffer,offset);  offset += 4;
  }

  public static byte[] encodeShort ()
  {
    int value = 32;
    byte[] buffer = new byte[2];
    for (int i = 0; i < 2; i++)
      buffer[i] = (byte)((value >> i * 8) & 0xff);
    return buffer;
  }

  /**
   * Little-endian, the inverse of readInt.
   */
  public static byte[] encodeInt (final int value)
  {
    byte[] buffer = new byte[4];
    for (int i = 0; i < 4; i++)
      buffer[i] = (byte)((value >> i * 8) & 0xff);
    return buffer;
  }

  /**
   * Builds the IEEE 754 bits from eight little-endian bytes. pos only advances locally.
   */
  public static double readDouble (final byte [] b, int pos)
  {
    long value = 0;
    for (int shift = 0; shift < 64; shift += 8)
      value |= ((long)b[pos++] & 0xff) << shift;
    return Double.longBitsToDouble (value);
  }

}
