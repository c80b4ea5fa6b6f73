/*
 * Extends FileInputStream, opened by file name. On every read call it stores the call's return
 * value in last_read and adds that value to the public total totalRead.
 */
package com.brilalix.mapengine;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class CountingInputStream extends FileInputStream
{
  public int totalRead = 0;
  private int last_read;

  public CountingInputStream (final String filename) throws FileNotFoundException { super(filename); }

  @Override
  public int read() throws IOException
  {
    // For the single-byte read, the value added is the byte itself (0 to 255), or -1 at the end of
    // the stream.
    last_read = super.read();
    totalRead += last_read;
    return last_read;
  }
  @Override
  public int read(byte[] buffer) throws IOException
  {
    last_read = super.read(buffer);
    totalRead += last_read;
    return last_read;
  }
  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    last_read = super.read(buffer,offset,length);
    totalRead += last_read;
    return last_read;
  }
}
