/*
 * Shows a raster map stored in a single tiled file as a map layer. load first runs loadIndex,
 * which reads the file's tagged header into the grid size, tile size, projection, control points
 * and a per-tile index of image offsets and lengths; it then solves the georeference and registers
 * the layer. addView and removeView open and close the shared tileFile, depending on isAttached().
 * draw snaps the visible area to whole tiles and decodes each tile's bytes from tileFile, or
 * combines blocks of tiles into one bitmap when zoomed out. It caches the results in tileCache
 * under keys built from the step and position.
 */
package com.brilalix.mapengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brilalix.gpsmates.GPSMate;

import java.io.File;
import java.io.RandomAccessFile;

public final class MapTileLayer extends BitmapOverlay {
    /**
     * Opened by addView and closed by removeView, each only while isAttached() is false; draw
     * seeks into it for every tile it decodes.
     */
    private RandomAccessFile tileFile;
    /**
     * One entry per tile in row-major order, read as tilesPerRow * row + col; null until a
     * tile-count tag (-14) has been parsed.
     */
    private TileIndexEntry[] tileIndex;
    /**
     * srcRect and dstRect are reused for every drawBitmap call in draw instead of being allocated
     * per tile.
     */
    private Paint tilePaint = new Paint();
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    /**
     * Tile size in map pixels from tag -6; a value of zero or less fails the load.
     */
    private int tileWidth = 0;
    private int tileHeight = 0;
    /**
     * Grid size in tiles: the map size divided by the tile size, rounded up.
     */
    private int tilesPerRow = 0;
    private int tilesPerCol = 0;
    private int tileCount = 0;
    /**
     * Decoded bitmaps keyed by "s<step>_<col>_<row>"; emptied on every removeView.
     */
    private LruCache tileCache = new LruCache();
    /**
     * Set by tag -3; only the value 2 lets parsing continue.
     */
    private int formatVersion = 0;
    private int originX = 0;
    private int originY = 0;
    private boolean optionFlag = false;
    /**
     * Tile-aligned map rectangle from the last draw, after clamping to the map size.
     */
    private Rect visibleTileRect;

    /**
     * Parses the tagged header of the file at path into the fields of this layer, reading it
     * through a 4096-byte buffer that is refilled as tags are used up. Each tag is an int code
     * followed by its payload. tagStart is the tag's offset in the buffer, and consumed is the
     * file offset of that tag. Returns false when the file cannot be opened, does not start with
     * -2, or fails one of the checks below.
     */
    private boolean loadIndex(String path) {
        boolean result = true;
        this.formatVersion = 0;
        RandomAccessFile file;
        byte[] buffer;
        int length;
        try {
            file = new RandomAccessFile(new File(path), "r");
            file.seek(0L);
            buffer = new byte[4096];
            length = file.read(buffer, 0, 4096);
            // The header int -2 is parsed again below as the first tag, so the int that follows it
            // sets visibility.
            if (TrackPoint.readInt(buffer, 0) != -2) {
                file.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // lastRead starts as the byte count of the first read and drops to 0 only after a refill
        // reaches end of file.
        int tagStart = 0;
        boolean keepParsing = true;
        int consumed = 0;
        int lastRead = length;
        try {
            // Alternates between parsing buffered tags and refilling the buffer; it leaves only
            // through the return in the end-of-data check or through the catch.
            while (true) {
                // a tag is only parsed while enough bytes are buffered, unless the file is exhausted
                if (tagStart < length && keepParsing && (lastRead == 0 || tagStart + 1036 <= length)) {
                    int tag = TrackPoint.readInt(buffer, tagStart);
                    int pos = tagStart + 4;
                    // Tag -2: visibility flag, where any nonzero value means visible.
                    if (tag == -2) {
                        this.setVisible(TrackPoint.readInt(buffer, pos) != 0);
                        pos += 4;
                    } else if (tag == -3) {
                        // Tag -3: format version; any value other than 2 fails the load and stops
                        // parsing.
                        this.formatVersion = TrackPoint.readInt(buffer, pos);
                        pos += 4;
                        if (this.formatVersion != 2) {
                            result = false;
                            keepParsing = false;
                        }
                    } else if (tag == -4) {
                        // Tags -4, -13, -260, -261 and -262 carry one int, which is skipped.
                        pos += 4;
                    } else if (tag == -5) {
                        // Tag -5: map size in pixels. Tag -6 computes the grid from whatever
                        // viewWidth and viewHeight hold at that point, so -5 has to come before
                        // -6.
                        this.viewWidth = TrackPoint.readInt(buffer, pos);
                        pos += 4;
                        this.viewHeight = TrackPoint.readInt(buffer, pos);
                        pos += 4;
                    } else if (tag == -6) {
                        this.tileWidth = TrackPoint.readInt(buffer, pos);
                        pos += 4;
                        this.tileHeight = TrackPoint.readInt(buffer, pos);
                        pos += 4;
                        if (this.tileWidth <= 0 || this.tileHeight <= 0) {
                            result = false;
                            keepParsing = false;
                        } else {
                            // Ceiling division: a width of 1000 with 256-pixel tiles gives (1000 +
                            // 255) / 256 = 4 columns.
                            this.tilesPerRow = (this.viewWidth + this.tileWidth - 1) / this.tileWidth;
                            this.tilesPerCol = (this.viewHeight + this.tileHeight - 1) / this.tileHeight;
                        }
                    } else if (tag == -9) {
                        // Tag -9: a length-prefixed block that is skipped; a negative length fails
                        // the load.
                        int blockLength = TrackPoint.readInt(buffer, pos);
                        pos += 4;
                        if (blockLength < 0) {
                            result = false;
                            keepParsing = false;
                        } else {
                            pos = blockLength + pos;
                        }
                    } else if (tag == -7) {
                        // Tag -7: UTF-16LE text read up to a two-zero-byte terminator or the block
                        // length. It is stored as label and replaces the value load set before
                        // parsing; the whole block is then stepped over by its declared length.
                        int blockLength = TrackPoint.readInt(buffer, pos);
                        pos += 4;

                        int textLength;
                        // Steps by one two-byte code unit; a carriage return (13, 0) is rewritten
                        // in place to a space (32).
                        for (textLength = 0; textLength < blockLength && (buffer[pos + textLength] != 0 || buffer[pos + textLength + 1] != 0); textLength += 2) {
                            if (buffer[pos + textLength] == 13 && buffer[pos + textLength + 1] == 0) {
                                buffer[pos + textLength] = 32;
                            }
                        }

                        this.label = new String(buffer, pos, textLength, "UTF-16LE");
                        if (blockLength < 0) {
                            result = false;
                            keepParsing = false;
                        } else {
                            pos = blockLength + pos;
                        }
                    } else if (tag == -16) {
                        // Tag -16: a block in the same UTF-16LE text form as -7, stepped over by
                        // its declared length.
                        int blockLength = TrackPoint.readInt(buffer, pos);
                        pos += 4;

                        int textLength;
                        for (textLength = 0; textLength < blockLength && (buffer[pos + textLength] != 0 || buffer[pos + textLength + 1] != 0); textLength += 2) {
                            if (buffer[pos + textLength] == 13 && buffer[pos + textLength + 1] == 0) {
                                buffer[pos + textLength] = 32;
                            }
                        }

                        new String(buffer, pos, textLength, "UTF-16LE");
                        if (blockLength < 0) {
                            result = false;
                            keepParsing = false;
                        } else {
                            pos = blockLength + pos;
                        }
                    } else if (tag == -10) {
                        // Tag -10: originX then originY.
                        this.originX = TrackPoint.readInt(buffer, pos);
                        pos += 4;
                        this.originY = TrackPoint.readInt(buffer, pos);
                        pos += 4;
                    } else if (tag == -13) {
                        pos += 4;
                    } else if (tag == -15) {
                        // Tag -15: optionFlag, where any nonzero value means true.
                        this.optionFlag = TrackPoint.readInt(buffer, pos) != 0;
                        pos += 4;
                    } else if (tag == -12) {
                        // Tag -12 stops parsing. Since -14 also stops it, a header that reaches
                        // -12 has no tile index.
                        keepParsing = false;
                    } else if (tag == -14) {
                        // Tag -14: a tile count followed by 12 bytes per tile. A count that could
                        // not fit in the file at 12 bytes each fails the load; for example, 1000
                        // tiles need a file of at least 12000 bytes.
                        this.tileCount = TrackPoint.readInt(buffer, pos);
                        long fileLength = file.length();
                        if (this.tileCount < 0 || (long) this.tileCount * 12L > fileLength) {
                            this.tileCount = 0;
                            result = false;
                            keepParsing = false;
                            consumed += pos - tagStart;
                            tagStart = pos;
                            continue;
                        }
                        this.tileIndex = new TileIndexEntry[this.tileCount];
                        pos += 4;

                        int entry = 0;
                        do {
                            this.tileIndex[entry] = new TileIndexEntry();
                            // Width and height sit in the high 16 bits of their ints; for example,
                            // 0x01000000 >> 16 = 256.
                            this.tileIndex[entry].width = TrackPoint.readInt(buffer, pos) >> 16;
                            pos += 4;
                            this.tileIndex[entry].height = TrackPoint.readInt(buffer, pos) >> 16;
                            pos += 4;
                            this.tileIndex[entry].dataLength = TrackPoint.readInt(buffer, pos);
                            pos += 4;
                            // A data length that is negative or larger than the whole file stops
                            // reading the index and fails the load; entries after it stay null.
                            if (this.tileIndex[entry].dataLength < 0 || this.tileIndex[entry].dataLength > fileLength) {
                                result = false;
                                break;
                            }
                            if (entry == 0) {
                                // consumed + pos - tagStart is the file position just past this
                                // first entry, and adding tileCount * 12 - 12 reaches the end of
                                // the index. Data starts 16 bytes after that, stored minus 66,
                                // which draw adds back when it seeks.
                                this.tileIndex[entry].dataOffset = pos - tagStart + consumed + this.tileCount * 12 + 16 - 66 - 12;
                            } else {
                                // Each later tile follows the previous tile's data with 16 bytes
                                // between them; for example, offset 1000 and length 500 give 1516.
                                this.tileIndex[entry].dataOffset = this.tileIndex[entry - 1].dataOffset + this.tileIndex[entry - 1].dataLength + 16;
                            }

                            entry++;
                            // refill the buffer when the next entry is not completely buffered
                            if (pos + 12 > length) {
                                if (pos != 0 && pos < length) {
                                    for (int index = pos; index < length; index++) {
                                        buffer[index - pos] = buffer[index];
                                    }
                                }

                                int remaining;
                                if (pos < length) {
                                    remaining = length - pos;
                                } else {
                                    remaining = 0;
                                }

                                // A result of -1 at end of file is turned into 0, so length never
                                // shrinks below the bytes kept.
                                lastRead = file.read(buffer, remaining, 4096 - remaining);
                                if (lastRead < 0) {
                                    lastRead = 0;
                                }
                                length = remaining + lastRead;
                                pos = 0;
                            }
                        } while (entry < this.tileCount);

                        keepParsing = false;
                    } else if (tag == -258) {
                        // Tag -258: one control point, tile coordinates then lonMicro and
                        // latMicro, appended to the current transform. Points added before a later
                        // -259 tag stay on the transform object that tag replaces.
                        ControlPoint point = new ControlPoint();
                        point.tileX = TrackPoint.readInt(buffer, pos);
                        pos += 4;
                        point.tileY = TrackPoint.readInt(buffer, pos);
                        pos += 4;
                        point.lonMicro = TrackPoint.readInt(buffer, pos);
                        pos += 4;
                        point.latMicro = TrackPoint.readInt(buffer, pos);
                        pos += 4;
                        this.transform.points.add(point);
                    } else if (tag == -259) {
                        // Tag -259: the projection type picks the transform class, and its
                        // parameters are read after one skipped int. Types 2 to 5 read ints and
                        // type 6 reads two doubles; other types read nothing more and keep the
                        // current transform.
                        int projectionType = TrackPoint.readInt(buffer, pos);
                        pos += 4;
                        if (projectionType == 2) {
                            pos += 4;
                            int value1 = TrackPoint.readInt(buffer, pos);
                            pos += 4;
                            int value2 = TrackPoint.readInt(buffer, pos);
                            pos += 4;
                            this.transform = new AzimuthalProjection(value1, value2);
                        }

                        if (projectionType == 3) {
                            pos += 4;
                            int value1 = TrackPoint.readInt(buffer, pos);
                            pos += 4;
                            int value2 = TrackPoint.readInt(buffer, pos);
                            pos += 4;
                            int value3 = TrackPoint.readInt(buffer, pos);
                            pos += 4;
                            int value4 = TrackPoint.readInt(buffer, pos);
                            pos += 4;
                            this.transform = new ConicProjection(value1, value2, value3, value4);
                        }

                        if (projectionType == 4) {
                            pos += 4;
                            int value1 = TrackPoint.readInt(buffer, pos);
                            pos += 4;
                            int value2 = TrackPoint.readInt(buffer, pos);
                            pos += 4;
                            this.transform = new MercatorReference(value1, value2);
                        }

                        if (projectionType == 5) {
                            pos += 4;
                            int value1 = TrackPoint.readInt(buffer, pos);
                            pos += 4;
                            int value2 = TrackPoint.readInt(buffer, pos);
                            pos += 4;
                            this.transform = new TransverseMercatorProjection(value1, value2);
                        }

                        if (projectionType == 6) {
                            pos += 4;
                            double value1 = TrackPoint.readDouble(buffer, pos);
                            pos += 8;
                            double value2 = TrackPoint.readDouble(buffer, pos);
                            pos += 8;
                            this.transform = new MercatorProjection(value1, value2);
                        }
                    } else if (tag == -260) {
                        pos += 4;
                    } else if (tag == -261) {
                        pos += 4;
                    } else if (tag == -262) {
                        pos += 4;
                    }

                    // Moves past the parsed tag. An unknown code consumes only its own 4 bytes, so
                    // its payload is read as the next tag.
                    consumed += pos - tagStart;
                    tagStart = pos;
                    continue;
                }

                // A full tag is not buffered: the unread tail moves to the front and the rest of
                // the buffer is filled from the file. A lastRead of 0 marks end of file, after
                // which the parse condition accepts short tails.
                if (keepParsing) {
                    if (tagStart != 0 && tagStart < length) {
                        for (int index = tagStart; index < length; index++) {
                            buffer[index - tagStart] = buffer[index];
                        }
                    }

                    int remaining;
                    if (tagStart < length) {
                        remaining = length - tagStart;
                    } else {
                        remaining = 0;
                    }

                    lastRead = file.read(buffer, remaining, 4096 - remaining);
                    if (lastRead < 0) {
                        lastRead = 0;
                    }
                    length = remaining + lastRead;
                    tagStart = 0;
                }

                // Finishes when the file is used up and the buffer is exhausted, or when a tag has
                // stopped parsing.
                if (lastRead == 0 && tagStart >= length || !keepParsing) {
                    // A successful load must index every grid cell; for example, 4 x 3 tiles need
                    // at least 12 entries. The check is skipped when there is no tile index.
                    if (result && this.tileIndex != null && (long) this.tilesPerRow * this.tilesPerCol > this.tileIndex.length) {
                        result = false;
                    }

                    // With a single control point, a second one is added at tile position
                    // (viewWidth, 0).
                    if (this.transform.points.size() == 1) {
                        ControlPoint point = new ControlPoint();
                        point.tileX = this.viewWidth;
                        point.tileY = 0;
                        this.transform.points.add(point);
                    }

                    file.close();
                    return result;
                }
            }
        } catch (Exception e) {
            // Any exception, including an index outside the buffer on a malformed tag, closes the
            // file and fails the load.
            try {
                file.close();
            } catch (Exception e2) {
            }
            return false;
        }
    }

    @Override
    public final int getMaxIndex() {
        // Largest scale reported for this layer: order times the second entry of scaleSteps.
        return this.order * scaleSteps[1];
    }

    /**
     * Opens tileFile when isAttached() is false, checked before this view is stored, and ignores
     * an open failure. The view then goes into the first free slot of two; a view already stored,
     * or two full slots, leave views unchanged.
     */
    @Override
    public final void addView(MapController view) {
        try {
            if (!this.isAttached()) {
                this.tileFile = new RandomAccessFile(new File(this.path), "r");
            }
        } catch (Exception e) {
        }

        for (int slot = 0; slot < 2 && this.views[slot] != view; slot++) {
            if (this.views[slot] == null) {
                this.views[slot] = view;
                break;
            }
        }
    }

    /**
     * Draws the tiles covering rect. The rect is converted into map-pixel space, where bottom is
     * the smaller y and rows count upward, then snapped to whole tiles. Each tile or merged block
     * is drawn scaled by order / camera.scale. Nothing is drawn when the layer is inactive,
     * hidden, invalid, has no slot for the current scale, or rect lies outside the map.
     */
    @Override
    public final void draw(MapController view, Rect rect) {
        this.drawBorder(view);
        if (this.isActive() && this.getVisible() && super.valid && this.getSlot(view.camera.scale) != Integer.MIN_VALUE) {
            Rect tileRect = this.toTileRect(view, rect);
            if (this.isAttached() && tileRect.left < this.viewWidth && tileRect.right >= 0 && tileRect.bottom < this.viewHeight && tileRect.top >= 0) {
                // Clamps the rect to the map, with bottom as the lower and top as the upper y
                // bound.
                if (tileRect.left < 0) {
                    tileRect.left = 0;
                }

                if (tileRect.right > this.viewWidth) {
                    tileRect.right = this.viewWidth;
                }

                if (tileRect.bottom < 0) {
                    tileRect.bottom = 0;
                }

                if (tileRect.top > this.viewHeight) {
                    tileRect.top = this.viewHeight;
                }

                // overflow is how far the snapped top runs past viewHeight. step is the size in
                // tiles of the block being drawn, either 1 or mergeFactor.
                int overflow = 0;
                int step = 1;
                if (tileRect.right > this.viewWidth) {
                    tileRect.right = this.viewWidth;
                }

                if (tileRect.top > this.viewHeight) {
                    tileRect.top = this.viewHeight;
                }

                if (tileRect.left < this.viewWidth && tileRect.right >= 0 && tileRect.bottom < this.viewHeight && tileRect.top >= 0) {
                    // Snaps to whole tiles. With 256-pixel tiles, a y range of 300..700 covers
                    // rows 1..2 and becomes 256..768; with a viewHeight of 700, top is cut back to
                    // 700 and overflow becomes 68.
                    int firstRow = tileRect.bottom / this.tileHeight;
                    int lastRow = tileRect.top / this.tileHeight;
                    int firstCol = tileRect.left / this.tileWidth;
                    int lastCol = tileRect.right / this.tileWidth;
                    tileRect.bottom = this.tileHeight * firstRow;
                    tileRect.top = (lastRow + 1) * this.tileHeight;
                    tileRect.left = this.tileWidth * firstCol;
                    tileRect.right = (lastCol + 1) * this.tileWidth;
                    if (tileRect.right > this.viewWidth) {
                        tileRect.right = this.viewWidth;
                    }

                    if (tileRect.top > this.viewHeight) {
                        overflow = tileRect.top - this.viewHeight;
                        tileRect.top = this.viewHeight;
                    }

                    this.visibleTileRect = tileRect;
                    // Tiles are placed relative to this view-space copy of the snapped rectangle.
                    Rect screenRect = this.toScreenRect(view, tileRect);
                    // when zoomed out, blocks of mergeFactor x mergeFactor tiles are combined into one cached bitmap
                    int mergeFactor;
                    // For example, order 100 and scale 450 give 450 >= 400, so blocks of 4 x 4
                    // tiles.
                    if (view.camera.scale >= this.order * 8) {
                        mergeFactor = 8;
                    } else if (view.camera.scale >= this.order * 4) {
                        mergeFactor = 4;
                    } else if (view.camera.scale >= this.order * 2) {
                        mergeFactor = 2;
                    } else {
                        mergeFactor = 1;
                    }

                    int rowStart;
                    // step carries over between iterations, so each row advances by the step of
                    // the last block drawn in the previous row.
                    for (int row = firstRow; row <= lastRow && row < this.tilesPerCol; row = rowStart + step) {
                        rowStart = row / step * step;
                        int colStart;
                        for (int col = firstCol; col <= lastCol && col < this.tilesPerRow; col = colStart + step) {
                            colStart = col / mergeFactor * mergeFactor;
                            // A block is merged only when it lies at least one tile inside the
                            // right and top edges. With 10 columns and blocks of 4, a block at
                            // column 4 merges (4 <= 5), but one at column 8 falls back to single
                            // tiles.
                            if (colStart <= this.tilesPerRow - 1 - mergeFactor && rowStart <= this.tilesPerCol - 1 - mergeFactor) {
                                step = mergeFactor;
                            } else {
                                colStart = col;
                                step = 1;
                                rowStart = row;
                            }

                            // For example, "s4_8_4" is the 4 x 4 block at column 8, row 4; single
                            // tiles use keys starting with "s1_".
                            String key = "s" + Integer.valueOf(step).toString() + "_" + Integer.valueOf(colStart).toString() + "_" + Integer.valueOf(rowStart).toString();
                            Bitmap bitmap = (Bitmap) this.tileCache.get(key);
                            if (bitmap == null) {
                                // A merged block gets a new tile-sized RGB_565 bitmap to draw
                                // into; a single tile stays null until it is decoded.
                                bitmap = step != 1 ? Bitmap.createBitmap(this.tileWidth, this.tileHeight, Bitmap.Config.RGB_565) : bitmap;
                                for (int tileRow = rowStart; tileRow < rowStart + step; tileRow++) {
                                    for (int tileCol = colStart; tileCol < colStart + step; tileCol++) {
                                        int dataLength = this.tileIndex[this.tilesPerRow * tileRow + tileCol].dataLength;
                                        int dataOffset = this.tileIndex[this.tilesPerRow * tileRow + tileCol].dataOffset;
                                        // Entries with offset -1 are left out: a single tile stays
                                        // null and that part of a block stays undrawn.
                                        if (dataOffset != -1) {
                                            byte[] data = new byte[dataLength];
                                            try {
                                                // Stored offsets are 66 below the file position,
                                                // matching the adjustment made in loadIndex.
                                                this.tileFile.seek(dataOffset + 66);
                                                this.tileFile.read(data, 0, dataLength);
                                            } catch (Exception e) {
                                            }

                                            if (step == 1) {
                                                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                            } else {
                                                Bitmap part = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                this.srcRect.left = 0;
                                                this.srcRect.top = 0;
                                                this.srcRect.right = this.tileWidth;
                                                this.srcRect.bottom = this.tileHeight;
                                                // Each tile shrinks to 1/step of the bitmap: with
                                                // step 4 and 256-pixel tiles, cells are 64 pixels,
                                                // and tileCol - colStart = 2 starts at x 128. Rows
                                                // are flipped so higher tile rows land nearer the
                                                // top.
                                                this.dstRect.left = (tileCol - colStart) * this.tileWidth / step;
                                                this.dstRect.right = this.dstRect.left + this.tileWidth / step;
                                                this.dstRect.top = (rowStart + step - 1 - tileRow) * this.tileHeight / step;
                                                this.dstRect.bottom = this.dstRect.top + this.tileHeight / step;
                                                if (bitmap != null && part != null) {
                                                    new Canvas(bitmap).drawBitmap(part, this.srcRect, this.dstRect, this.tilePaint);
                                                } else {
                                                    // A null part or bitmap shows dialog 3 instead of
                                                    // drawing.
                                                    GPSMate.instance.showDialog(3);
                                                }
                                            }
                                        }
                                    }

                                    // Stored once the whole block is built, so later draws at the
                                    // same step and position reuse it.
                                    this.tileCache.put(key, bitmap);
                                }
                            }

                            if (step == 1) {
                                this.srcRect.left = 0;
                                this.srcRect.top = 0;
                                // A single tile uses its index entry's own pixel size as the
                                // source rather than tileWidth and tileHeight.
                                this.srcRect.right = this.tileIndex[this.tilesPerRow * row + col].width;
                                this.srcRect.bottom = this.tileIndex[this.tilesPerRow * row + col].height;
                                // Map pixels scale to screen pixels by order / camera.scale; for
                                // example, width 256 with order 100 and scale 200 gives 128.
                                int drawWidth = (int) ((long) this.tileIndex[this.tilesPerRow * row + col].width * this.order / view.camera.scale);
                                int drawHeight = (int) ((long) this.tileIndex[this.tilesPerRow * row + col].height * this.order / view.camera.scale);
                                // When the top was clamped, full-height tiles move up by the
                                // overflow in screen units so they line up with screenRect.top;
                                // other tiles are not shifted.
                                int overflowShift = (int) ((overflow != 0 && this.tileIndex[this.tilesPerRow * row + col].height % this.tileHeight == 0 ? overflow : 0L) * this.order / view.camera.scale);
                                long left = (long) this.tileWidth * (col - firstCol) * this.order / view.camera.scale;
                                this.dstRect.left = (int) left + screenRect.left;
                                this.dstRect.right = drawWidth + this.dstRect.left;
                                // Rows are stacked down from screenRect.top, starting with
                                // lastRow.
                                this.dstRect.top = screenRect.top + (lastRow - row) * drawHeight - overflowShift;
                                this.dstRect.bottom = this.dstRect.top + drawHeight;
                                if (bitmap == null) {
                                    GPSMate.instance.showDialog(3);
                                } else {
                                    view.canvas.drawBitmap(bitmap, this.srcRect, this.dstRect, this.tilePaint);
                                }
                            } else {
                                this.srcRect.left = 0;
                                this.srcRect.top = 0;
                                this.srcRect.right = this.tileWidth;
                                this.srcRect.bottom = this.tileHeight;
                                // A block spans step tiles in each direction; for example, step 4
                                // with 256-pixel tiles, order 100 and scale 400 gives 256 screen
                                // pixels.
                                int drawWidth = (int) ((long) (this.tileWidth * step) * this.order / view.camera.scale);
                                int drawHeight = (int) ((long) (this.tileHeight * step) * this.order / view.camera.scale);
                                long left = (long) (colStart - firstCol) * (this.tileWidth * this.order) / view.camera.scale;
                                this.dstRect.left = (int) left + screenRect.left;
                                this.dstRect.right = drawWidth + this.dstRect.left;
                                // Blocks are placed upward from screenRect.bottom by their row
                                // distance from firstRow.
                                long bottomOffset = (long) (rowStart - firstRow) * (this.tileHeight * this.order) / view.camera.scale;
                                this.dstRect.bottom = screenRect.bottom - (int) bottomOffset;
                                this.dstRect.top = this.dstRect.bottom - drawHeight;
                                if (bitmap == null) {
                                    GPSMate.instance.showDialog(3);
                                } else {
                                    view.canvas.drawBitmap(bitmap, this.srcRect, this.dstRect, this.tilePaint);
                                }
                            }
                        }
                    }
                }
            }

            // The border is drawn again so that it lies over the tiles.
            this.drawBorder(view);
        }
    }

    /**
     * Prepares the layer for the file at path and returns whether it can be shown. label and
     * description are set from p.b(path) and p.c() before loadIndex parses the header. On success,
     * two anchors are added to the transform, and solveAffine must succeed before bounds and zoom
     * are updated and the layer is added to AppState at position 0; any failure leaves the layer
     * out of AppState.
     */
    public final boolean load(String path) {
        super.valid = true;
        this.path = path;
        this.label = com.android.vending.licensing.p.b(path);
        this.description = com.android.vending.licensing.p.c();
        this.setVisible(true);
        this.clearViews();
        boolean loaded;
        if (!this.loadIndex(path)) {
            loaded = false;
        } else {
            ControlPoint anchor = new ControlPoint();
            this.transform.anchors.add(anchor);
            ControlPoint secondAnchor = new ControlPoint();
            this.transform.anchors.add(secondAnchor);
            if (!this.transform.solveAffine()) {
                loaded = false;
            } else {
                this.updateBounds();
                this.updateZoom();
                AppState.getInstance().addLayer(0, this);
                loaded = true;
            }
        }

        return loaded;
    }

    /**
     * Empties the whole tile cache, frees this view's slot, and closes tileFile once isAttached()
     * reports false. Returns whether the layer is now detached; a view in neither slot only clears
     * the cache.
     */
    @Override
    public final boolean removeView(MapController view) {
        this.tileCache.clear();
        for (int slot = 0; slot < 2; slot++) {
            if (this.views[slot] == view) {
                this.views[slot] = null;
                break;
            }
        }

        try {
            if (!this.isAttached()) {
                this.tileFile.close();
            }
        } catch (Exception e) {
        }

        return !this.isAttached();
    }
}
