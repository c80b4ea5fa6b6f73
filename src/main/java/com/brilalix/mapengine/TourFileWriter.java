/*
 * Creates or reopens a binary tour file and appends GPS points to it as records of
 * encodeInt-encoded ints, with negative tags marking the record kinds. For a new file, initialize
 * writes a -3 tag and the start time at offset 0, the -7 header record at 8, the bounds and -8
 * mode records, then a -5 record. writePoint groups points into blocks, each opened by a -6 record
 * naming a grid cell, and patches the previous block's length when a point leaves its cell.
 * endTour appends the -1 end record and closes the file. A writer on an existing .TUR file leaves
 * it closed, so reopenFile must run before writePoint can write.
 */
package com.brilalix.mapengine;

import android.preference.PreferenceManager;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * This class writes tour data on disk.
 */
public final class TourFileWriter {
	/**
	 * The layer being recorded; its file handle, lock, path and bounds are what every method here
	 * writes through.
	 */
	private DashedTrackLayer tour;

	/**
	 * Grid cell of the current block: top..right is the longitude range and left..bottom the
	 * latitude range, as writePoint tests them.
	 */
	private GeoBounds blockBounds;
	private boolean recordTimes;
	private boolean open;
	private String tourName;
	private int pointCount;

	/**
	 * File offset of the current block's -6 record; 0 means no block has been started, so there is
	 * no length to patch.
	 */
	private int blockStart;
	private boolean fileExists;

	/**
	 * Time of the last -2 time record, shared by all writers, so the 10-minute interval runs
	 * across tours.
	 */
	private static int lastSyncTime = 0;
	/**
	 * Counts names written by writeName; it is static, so initializing any writer resets it to 0.
	 */
	private static int tourCount = 0;

	/**
	 * Staging ints for one point: 4096 bytes gives 4096 >> 2 = 1024 slots, but writePoint flushes
	 * after each point's nine, so bufferCount is 0 between calls.
	 */
	private int bufferCount;
	private int[] buffer;
	private int bufferSize;

	public TourFileWriter(DashedTrackLayer tour) {

		this.tour = tour;
		initialize(this.tour.path, -1, 1);
	}

	/**
	 * Starts a tour file at the given path.
	 */
	public TourFileWriter(String fileName) {
		tour = new DashedTrackLayer();
		tour.label = com.android.vending.licensing.p.b(fileName);
		initialize(fileName, -1, 1);
	}

	/**
	 * Like the path constructor, but an explicit paletteIndex overrides the recorded-tour color,
	 * and the label is left to initialize.
	 */
	public TourFileWriter(String fileName, int paletteIndex) {
		tour = new DashedTrackLayer();
		initialize(fileName, paletteIndex, 1);
	}

	/**
	 * tourType becomes the tour mode when the file is new or its header can't be read; variant is
	 * not read.
	 */
	public TourFileWriter(String fileName, int tourType, byte variant) {
		this.tour = new DashedTrackLayer();
		this.tour.label = com.android.vending.licensing.p.b(fileName);
		initialize(fileName, -1, tourType);
	}

	/**
	 * Rewrites the header record at offset 8 through a separately opened handle, leaving the
	 * bounds and mode records alone.
	 */
	public static void writeTourHeader(DashedTrackLayer t) {
		writeHeader(t, true, false);
	}

	/**
	 * Only tours with recordVersion 8 or above get the bounds record, at 68 = 8 (start tag and
	 * time) + 12 (header tag) + 48 (header payload).
	 */
	private static void writeBounds(DashedTrackLayer t, java.io.RandomAccessFile raf) {
		if (t.recordVersion >= 8) {
			try {
				// This moves the position of the handle it is given, so a caller that keeps
				// appending must seek back to the end, as writePoint does.
				raf.seek(12 + 56);
				raf.write(TrackPoint.encodeInt(-7));
				raf.write(TrackPoint.encodeInt(0));
				raf.write(TrackPoint.encodeInt(16));

				raf.write(TrackPoint.encodeInt(t.trackBounds.left));
				raf.write(TrackPoint.encodeInt(t.trackBounds.top));
				raf.write(TrackPoint.encodeInt(t.trackBounds.right));
				raf.write(TrackPoint.encodeInt(t.trackBounds.bottom));
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * With closeFile set, it opens its own handle at offset 8 and closes it at the end; otherwise
	 * it writes at t.file's current position, which must already be offset 8.
	 */
	private static void writeHeader(DashedTrackLayer t, boolean closeFile, boolean writeBounds) {
		RandomAccessFile raf = null;
		synchronized (t.lock) {
			if (closeFile) {
				try {
					raf = new java.io.RandomAccessFile(new File(t.path), "rw");
					raf.seek(8);
				} catch (Exception ignored) {
				}
			} else
				raf = t.file;

			if (raf != null) {

				try {
					// Header record: tag -7, 0, then payload length 48 = 4 (color) + 1 (visible) +
					// 1 (mode flag) + 42 (21 two-byte slots).
					raf.write(TrackPoint.encodeInt(-7));
					raf.write(TrackPoint.encodeInt(0));
					raf.write(TrackPoint.encodeInt(20 + 28));

					// Only the low 24 bits of the color survive the shift: 0x123456 is stored as
					// bytes 12 34 56 00, which readHeader turns back into 0x123456.
					raf.writeInt((t.getColor() << 8));
					raf.writeByte(t.getVisible() ? 1 : 0);
					// Only mode 2 is kept; on reading, a nonzero byte restores mode 2 and a zero
					// leaves mode unchanged.
					raf.writeByte(t.mode == 2 ? 1 : 0);

					for (int i = 0; i < 21; i++)
						raf.write(TrackPoint.encodeShort());
				} catch (Exception ignored) {
				}

				if (writeBounds) {
					writeBounds(t, raf);

					try {
						raf.write(TrackPoint.encodeInt(-8));
						raf.write(TrackPoint.encodeInt(0));
						raf.write(TrackPoint.encodeInt(4));
						raf.write(TrackPoint.encodeInt(t.mode2));
					} catch (Exception ignored) {
					}

				}

			}
			// If the open failed, raf is null and close throws into the catch, so nothing was
			// written.
			if (closeFile) {
				try {
					raf.close();
				} catch (Exception ignored) {
				}
			}

		}
	}

	/**
	 * Resets the per-writer state and decides whether fileName is an existing tour. It then opens
	 * or creates the file and, for a new file, writes the start records before registering the
	 * layer.
	 */
	private void initialize(String fileName, int paletteIndex, int tourType) {

		blockStart = 0;
		fileExists = false;
		recordTimes = true;
		tourCount = 0;
		bufferSize = 4096;
		bufferCount = 0;
		buffer = new int[bufferSize >> 2];

		// An existing file counts as a tour only if its name ends in TUR; any other name is
		// treated as new even if the file exists.
		if (fileName != null) {
			if (new File(fileName).exists())
				fileExists = true;
			if (!fileName.endsWith("TUR")) {
				fileExists = false;
				tourName = com.android.vending.licensing.p.d(fileName);
			} else
				tourName = com.android.vending.licensing.p.d(fileName);
		} else
			tourName = "";

		// An all-zero cell means that, unless it lies exactly at 0,0, the first point falls
		// outside it and opens the first block.
		blockBounds = new GeoBounds();
		blockBounds.top = 0;
		blockBounds.left = 0;
		blockBounds.right = 0;
		blockBounds.bottom = 0;

		open = false;
		pointCount = 0;

		// The recorded-tour color is applied first, so a header read below or an explicit
		// paletteIndex can override it.
		tour.setPaletteIndex(AppSettings.recordedTourColor);

		if (fileExists) {
			tour.path = fileName;
			// A readable header sets color, visibility, date text and bounds from the file; an
			// unreadable one leaves the mode to tourType.
			if (!TourFileWriter.readHeader(tour, false))
				tour.mode = (byte) tourType;
		} else
			tour.mode = (byte) tourType;

		if (paletteIndex != -1)
			tour.applyPaletteIndex(paletteIndex);

		if (GPSMate.instance != null) {
			String curtour = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance).getString("data_curtour", "");
			if (curtour != null) {
				curtour.equals("");
			}
		}

		open = true;

		if (open) {
			int errorCode = 0;
			// The working path is always rebuilt from tourName with the .TUR suffix, replacing the
			// path set above.
			tour.path = tourName + ".TUR";
			if (fileExists) {
				reopenFile();
			} else {
				// errorCode stays 1 only if creating the directories or opening the file throws,
				// which skips all the setup below.
				errorCode = 1;
				try {
					new java.io.File(com.android.vending.licensing.p.c(tour.path)).mkdirs();
					tour.file = new java.io.RandomAccessFile(new File(tour.path), "rw");
					tour.file.seek(0);
					errorCode = 0;
				} catch (Exception ignored) {
				}
			}
			if (errorCode != 1) {
				DateTimeFields fields = TimeUtil.toDateTime(TimeUtil.now());
				// Zero-padded year/month/day hour:minute:second of the current time, 19
				// characters.
				tour.dateText = String.format("%04d/%02d/%02d %02d:%02d:%02d", Integer.valueOf(fields.year),
						Integer.valueOf(fields.month), Integer.valueOf(fields.day), Integer.valueOf(fields.hour),
						Integer.valueOf(fields.minute), Integer.valueOf(fields.second));
				tour.label = com.android.vending.licensing.p.a(tourName);
				tour.setVisible(true);

				if (fileExists == false) {

					synchronized (tour.lock) {
						try {
							tour.file.seek(tour.file.length());
							boolean newFile = false;
							// An empty file gets the -3 tag and current time in bytes 0..7 and
							// then a fresh header at 8. A non-empty one, such as an existing
							// tourName + .TUR when fileName lacked the TUR ending, has its header
							// loaded and writing resumes at the end.
							if (tour.file.getFilePointer() == 0)
								newFile = true;

							tour.file.write(TrackPoint.encodeInt(-3));
							tour.file.write(TrackPoint.encodeInt(TimeUtil.now()));

							if (newFile)
								TourFileWriter.writeHeader(tour, false, true);
							else {
								TourFileWriter.readHeader(tour, false);
								tour.file.seek(tour.file.length());
							}

							tour.file.write(TrackPoint.encodeInt(-5));
							tour.file.write(TrackPoint.encodeInt(9));
						} catch (Exception ignored) {
						}

						try {
							// Forces the start records to storage before any point arrives.
							tour.file.getFD().sync();
						} catch (Exception ignored) {
						}
					}

				}

				// An existing tour is left closed; writePoint returns false while tour.file is
				// null, until reopenFile is called.
				if (fileExists)
					closeFile();
			}
		}

		// Only new tours are added to AppState, under their mode, and only if GPSMate.instance
		// exists.
		if (!fileExists)
			if (GPSMate.instance != null) {
				AppState.getInstance().addLayer(tour.mode, tour);
			}

	}

	public static boolean writeTourName(DashedTrackLayer t, String name) {

		return writeName(t, name);
	}

	/**
	 * Reads the header of the tour file into the tour. Returns true if the file has a valid header.
	 * If skipInfo is set, color, flags and date text are not read.
	 */
	public static boolean readHeader(DashedTrackLayer t, boolean skipInfo) {
		// Opens its own read-only handle, so it works whether or not t.file is open.
		RandomAccessFile raf = null;
		byte data[] = new byte[48];
		boolean result;
		synchronized (t.lock) {
			try {
				raf = new RandomAccessFile(new File(t.path), "r");
			} catch (Exception ignored) {
			}
			boolean opened;
			if (raf != null)
				opened = true;
			else
				opened = false;

			if (opened) {
				int tag;
				try {
					// The header tag follows the 8-byte start tag and time; a read failure counts
					// as tag 0, so the file is not a valid tour.
					raf.seek(8);
					raf.read(data, 0, 12);
					tag = TrackPoint.readInt(data, 0);
				} catch (Exception e) {
					tag = 0;
				}
				boolean valid;
				if (tag == -7) {
					if (!skipInfo) {
						try {
							raf.read(data, 0, 48);
						} catch (Exception ignored) {
						}
						// Rebuilds the 24-bit color written as color << 8 in big-endian order:
						// byte 0 is the high byte.
						t.setColor((data[2] & 0xff) + 0 + ((data[1] & 0xff) << 8) + ((data[0] & 0xff) << 16));
						t.setVisible(data[4] != 0);
						if (data[5] != 0)
							t.mode = 2;
						// 21 little-endian 16-bit characters, as writeHeader writes them
						t.dateText = new String(data, 6, 42, java.nio.charset.StandardCharsets.UTF_16LE);
					}
					try {
						// 68 is where writeBounds puts the -7 bounds record; if a different tag is
						// there, seeking back 12 bytes leaves those bytes unread.
						raf.seek(68);
						raf.read(data, 0, 12);
						if (TrackPoint.readInt(data, 0) == -7) {
							raf.read(data, 0, 4);
							t.trackBounds.left = TrackPoint.readInt(data, 0);
							raf.read(data, 0, 4);
							t.trackBounds.top = TrackPoint.readInt(data, 0);
							raf.read(data, 0, 4);
							t.trackBounds.right = TrackPoint.readInt(data, 0);
							raf.read(data, 0, 4);
							t.trackBounds.bottom = TrackPoint.readInt(data, 0);
							raf.read(data, 0, 12);
							// A -8 mode record is read only right after the bounds record;
							// otherwise the 12 bytes are given back.
							if (TrackPoint.readInt(data, 0) == -8) {
								raf.read(data, 0, 4);
								t.mode2 = TrackPoint.readInt(data, 0);
							} else
								raf.seek(raf.getFilePointer() - 12);
						} else
							raf.seek(raf.getFilePointer() - 12);
					} catch (Exception ignored) {
					}
					// Validity rests on the header tag alone; a missing bounds or mode record
					// leaves those fields as they were.
					valid = true;
				} else
					valid = false;

				try {
					raf.close();
					result = valid;
				} catch (Exception e) {
					result = valid;
				}
			} else
				result = opened;
		}
		return result;
	}

	/**
	 * Also loads the header into t, since readHeader is called without skipInfo.
	 */
	public static boolean isTourFile(DashedTrackLayer t) {

		return TourFileWriter.readHeader(t, false);
	}

	/**
	 * Writes a name record at t.file's current position: the tag, three zero ints and 32 name
	 * bytes padded with zeros, so "abc" gives 3 name bytes and 29 zeros. TrackPathPainter reads
	 * the name 16 bytes in.
	 */
	private static boolean writeName(DashedTrackLayer t, String name) {
		boolean result = false;

		if (t.file != null) {
			synchronized (t.lock) {

				try {
					// tag 0xfff with both flag bits set (0xC0000FFF)
					t.file.write(TrackPoint.encodeInt(-1073737729));
					t.file.write(TrackPoint.encodeInt(0));
					t.file.write(TrackPoint.encodeInt(0));
					t.file.write(TrackPoint.encodeInt(0));

					// Characters outside US-ASCII become '?'; a longer name is cut to the 32 bytes.
					byte buffer[] = name.getBytes("US-ASCII");
					t.file.write(buffer, 0, Math.min(buffer.length, 32));
					for (int i = buffer.length; i < 32; i++)
						t.file.writeByte(0);
				} catch (Exception ignored) {
				}
				try {
					t.file.getFD().sync();
				} catch (Exception ignored) {
				}
			}
			// Counted and reported true whenever t.file is set, even if a write inside threw.
			tourCount++;
			result = true;
		}
		return result;
	}

	/**
	 * Writes the buffered values to the file.
	 */
	private void flushBuffer() {
		try {
			tour.file.length();
		} catch (Exception ignored) {
		}
		try {
			// Writes buffer[0..bufferCount) at the current position; after a failure the remaining
			// values are dropped, because bufferCount is reset anyway.
			for (int i = 0; i < bufferCount; i++)
				tour.file.write(TrackPoint.encodeInt(buffer[i]));
		} catch (Exception ignored) {
		}
		bufferCount = 0;
	}

	public final void reopenFile() {
		// a handle still open is closed first
		try {
			tour.file.close();
		} catch (Exception ignored) {
		}
		try {

			tour.file = new java.io.RandomAccessFile(new File(tour.path), "rw");
			tour.file.seek(tour.file.length());
		} catch (Exception ignored) {
		}
	}

	/*
	 * Writes a point. If input is given, its position, elevation, mode, precision and timestamp are
	 * used instead of the position arguments.
	 */
	public final boolean writePoint(int longitude, int latitude, int elevation, int reserved, boolean pendingBreak,
			int flags, TrackPoint input, boolean force) {
		boolean result = false;

		if (tour.file != null) {

			long pos;

			int r[] = new int[0x06];

			// The input's position drives the block test below, so the placeholder 1, 1 from
			// appendPoint never reaches the file.
			if (input != null) {
				longitude = input.longitude;
				latitude = input.latitude;
			}

			// The shared lock keeps these writes from interleaving with the header writers and
			// writeName on the same handle.
			synchronized (tour.lock) {
				/* begin a new block? */
				if (longitude < blockBounds.top || longitude > blockBounds.right || latitude < blockBounds.left
						|| latitude > blockBounds.bottom) {
					// Before a new block starts, the old block's length slot (the sixth int of its
					// -6 record, at blockStart + 20) gets the number of bytes written after its
					// 24-byte header. For example, blockStart 100 and a file pointer of 424 give
					// 300.
					if (blockStart > 0) {
						flushBuffer();
						try {
							pos = tour.file.getFilePointer();
							tour.file.seek(blockStart + 8 + 12);
							r[0] = (int) (pos - blockStart - 24);

							tour.file.write(TrackPoint.encodeInt(r[0]));

							tour.file.seek(tour.file.length());
						} catch (Exception ignored) {
						}
					}
					// Cells are 58178 units wide. Division truncates toward zero, so negative
					// values step one cell further down: longitude -100000 gives -58178 - 58178 =
					// -116356, with right edge -58179.
					blockBounds.top = longitude / 58178 * 58178;
					if (longitude < 0)
						blockBounds.top -= 58178;
					blockBounds.right = blockBounds.top + 58178 - 1;
					blockBounds.left = latitude / 58178 * 58178;
					if (latitude < 0)
						blockBounds.left -= 58178;
					blockBounds.bottom = blockBounds.left + 58178 - 1;

					// Widens the tour bounds to cover the cell: trackBounds.left/right hold
					// longitude, and bottom/top hold latitude with top the larger.
					if (blockBounds.right > tour.trackBounds.right)
						tour.trackBounds.right = blockBounds.right;
					if (blockBounds.top < tour.trackBounds.left)
						tour.trackBounds.left = blockBounds.top;
					if (blockBounds.bottom > tour.trackBounds.top)
						tour.trackBounds.top = blockBounds.bottom;
					if (blockBounds.left < tour.trackBounds.bottom)
						tour.trackBounds.bottom = blockBounds.left;

					try {
						// Block record: -6, min longitude, max latitude, max longitude, min
						// latitude, then a 0 length that is patched when the next block starts.
						blockStart = (int) tour.file.getFilePointer();
						tour.file.write(TrackPoint.encodeInt(-6));
						tour.file.write(TrackPoint.encodeInt(blockBounds.top));
						tour.file.write(TrackPoint.encodeInt(blockBounds.bottom));
						tour.file.write(TrackPoint.encodeInt(blockBounds.right));
						tour.file.write(TrackPoint.encodeInt(blockBounds.left));
						tour.file.write(TrackPoint.encodeInt(0));

						// writeBounds seeks to offset 68, which is why the handle is moved back to
						// the end.
						writeBounds(tour, tour.file);

						tour.file.seek(tour.file.length());
					} catch (Exception ignored) {
					}
				}

				// First int of a point record: the running index, OR-ed with 0x40000000 for a
				// segment break and with flags.
				pos = pointCount;
				if (pendingBreak)
					pos |= 1073741824;/* 0x40000000: segment break */
				pos |= flags;

				if (input == null) {

					// Without input, the status int takes the low bytes of the last fix's maxX and
					// maxY in its top two bytes, and the time is now.
					buffer[0 + 4 + bufferCount] = ((MapConfig.getInstance().lastFix.maxX) & 0xff) << 24
							| ((MapConfig.getInstance().lastFix.maxY) & 0xff) << 16 | (0x00);
					buffer[0 + 8 + bufferCount] = TimeUtil.now();
				} else {
					longitude = input.longitude;
					latitude = input.latitude;
					elevation = input.elevation;

					// With input, the status int is the mode in the top byte, 3 in the next byte
					// and the precision in the low 16 bits.
					buffer[0 + 4 + bufferCount] = (input.mode << 24) | (3 << 16) | (input.precision & 0xffff);
					buffer[0 + 8 + bufferCount] = input.timestamp;
				}

				// A point record has nine ints: the index word, longitude, latitude, elevation,
				// the status word, UTM easting, northing, band letter << 16 | zone, and the time.
				UtmCoordinate coordinate = new UtmCoordinate(latitude, longitude);

				buffer[0 + 0 + bufferCount] = (int) pos;
				buffer[0 + 1 + bufferCount] = longitude;
				buffer[0 + 2 + bufferCount] = latitude;
				buffer[0 + 3 + bufferCount] = elevation;

				buffer[0 + 5 + bufferCount] = coordinate.getEasting();
				buffer[0 + 6 + bufferCount] = coordinate.getNorthing();
				buffer[0 + 7 + bufferCount] = (coordinate.getBandLetter() << 16) | coordinate.getZoneNumber();
				bufferCount += 9;
				// Both branches flush, so the point is written at once whatever force is.
				if (((bufferCount << 2) < bufferSize - 32 - 4) && (force == false))
					flushBuffer();
				else
					flushBuffer();

				if (pendingBreak == false && recordTimes) {
					int currentTime = TimeUtil.now();

					// A -2 time record is written at most once every 600 seconds; lastSyncTime
					// starts at 0, so the first point in the process gets one. Break points, and
					// writers with recordTimes off, never write one.
					if (currentTime > lastSyncTime + 60 * 10) {
						flushBuffer();
						lastSyncTime = currentTime;
						try {
							tour.file.write(TrackPoint.encodeInt(-2));
							tour.file.write(TrackPoint.encodeInt(currentTime));
						} catch (Exception ignored) {
						}

					}
					// The very first point is followed by a -4 record holding 0.
					if (pointCount == 0) {
						flushBuffer();

						try {
							tour.file.write(TrackPoint.encodeInt(-4));
							MapConfig.getInstance();
							tour.file.write(TrackPoint.encodeInt(0));

						} catch (Exception ignored) {
						}
					}

				}

				// pointCount is checked before it is incremented, so fsync runs after points 0,
				// 25, 50 and so on.
				if (pointCount % 25 == 0) {
					try {
						tour.file.getFD().sync();
					} catch (Exception ignored) {
					}
				}

			}

			++pointCount;

			result = true;

		}

		return result;
	}

	/**
	 * Writes p's own position, elevation and time; the 1, 1, 0 arguments are replaced inside
	 * writePoint.
	 */
	public final boolean appendPoint(boolean pendingBreak, int flags, TrackPoint p) {
		return writePoint(1, 1, 0, 0, pendingBreak, flags, p, true);
	}

	/**
	 * Closes the file we're dealing with.
	 */
	public final void closeFile() {

		// If close throws, tour.file stays set; on success it becomes null and writePoint stops
		// writing.
		try {
			flushBuffer();
			tour.file.close();
			tour.file = null;
		} catch (Exception ignored) {
		}

	}

	public final boolean isOpen() {
		return open;
	}

	/**
	 * Adds a tour end based on the current time and closes the file.
	 */
	public final void endTour() {
		// Reopening puts the end record at the true end of the file, even when the handle had been
		// closed, as it is for an existing tour.
		flushBuffer();
		reopenFile();
		int currentTime = TimeUtil.now();

		try {
			// End record: -1, 0, then the current time twice.
			tour.file.write(TrackPoint.encodeInt(-1));
			tour.file.write(TrackPoint.encodeInt(0));
			tour.file.write(TrackPoint.encodeInt(currentTime - 0));
			tour.file.write(TrackPoint.encodeInt(currentTime));
		} catch (Exception ignored) {
		}

		closeFile();
		open = false;

	}

	public final DashedTrackLayer getTour() {
		return tour;
	}
}
