/*
 * Pixel size, file offset and data length of one tile's image.
 */
package com.brilalix.mapengine;

final class TileIndexEntry {
   int width;
   int height;
   int dataOffset;
   int dataLength;
}
