/*
 * Parses a binary track file from its path and passes each track point to overridable hooks.
 * readAll and readFirstRecord both call readRecords. readRecords reopens file.file under
 * file.lock, loads a 0xA000-byte buffer and walks the records by their leading 32-bit tag. It
 * refills the buffer by moving the unparsed tail to the front. Subclasses change behaviour through
 * onRecordHeader, recordSize, checkSegmentHeader, skipPayload, skipChunk and addPoint. The base
 * addPoint accumulates distance, ascent, descent, and elevation and speed ranges. fileOffset
 * follows the file position of the record being parsed. previousPoint and baseElevation are
 * static, so every reader instance shares them.
 */
package com.brilalix.mapengine;

import java.io.File;
import java.io.RandomAccessFile;

public class TrackReader{
	
	/**
	 * Return codes of checkSegmentHeader. readRecords also treats 0 as a request to skip the
	 * segment body.
	 */
	public static int RESULT_OK=1;
	public static int RESULT_SKIP=2;
	
	protected double distance;
	protected int minElevation;
	protected int maxElevation;
	protected int minSpeed;
	protected int maxSpeed;
	/**
	 * Ascent and descent are reset at the start of every readRecords call and grown by addPoint.
	 */
	public int ascent;
	public int descent;
	protected int pointCount;
	
	private double segmentDistance;
	/**
	 * Static, so readers running at the same time share one previous point and one elevation
	 * baseline.
	 */
	private static TrackPoint previousPoint=new TrackPoint();
	private static int baseElevation;
	
	
	
	/**
	 * Stays 5 until a 0xFFFFFFFB record sets it. A version of 6 or less means a point record of 8
	 * ints, otherwise 9. It also scales the ascent threshold.
	 */
	protected int version;
	
	
	
	/**
	 * Создание читалтчика по файлу трэка
	 * @param file файл трэка
	 */
	public TrackReader(DashedTrackLayer file){
		this.file=file;
		
		distance=0.0;
		minElevation=Integer.MAX_VALUE;
		maxElevation=0;
		minSpeed=Integer.MAX_VALUE;
		maxSpeed=0;
		ascent=0;
		descent=0;
		pointCount=0;
		segmentDistance=0;
		version=5;
		currentPoint=new TrackPoint();
		segmentHeader=new BoundsRecord();
	}

	private static boolean active=true;
	/**
	 * Set at the start of readRecords and cleared by stopReading or by reaching the requested
	 * point count. The parse loop ends once it is false.
	 */
	private boolean reading;
	protected int fileOffset=0;//смещение точки
	
	protected DashedTrackLayer file;
	
	private TrackPoint currentPoint;
	private BoundsRecord segmentHeader;
	/**
	 * Чтение записей трэка
	 * @param reqCount кол-во точек
	 * @return результат операции
	 */
	private boolean readRecords(int reqCount){
			// Returns before the counters are reset, so a reader with no file keeps its
			// constructor values.
			if(file==null)return false;
			byte [] buffer=new byte[0xA000];
			reading=true;
			
			pointCount=0;
			distance=0.0;
			minElevation=Integer.MAX_VALUE;
			maxElevation=-100000;
			minSpeed=Integer.MAX_VALUE;
			maxSpeed=0;
			ascent=0;
			descent=0;
			segmentDistance=0;
			
			synchronized (file.lock) {
				try{
					// Any earlier handle is closed and the path is reopened in read-write mode. On
					// success the handle is left open and positioned at the end of the file.
					if(file.file!=null)file.file.close();
					file.file=new RandomAccessFile(new File(file.path),"rw");
					file.file.seek(0L);
					fileOffset=0;
					int bytesRead=file.file.read(buffer, 0, buffer.length);
					// A file that does not begin with this tag is closed, and the call returns
					// false.
					if(TrackPoint.readInt(buffer, 0)==0xFFFFFFFD){//файл начинается с заголовка трэка
						int lastRead=bytesRead;//сколько байт дало последнее чтение файла
						int i=0;
						boolean recheckBuffer=false;
						int positionInSegment=-1;
						int pointsRead=0;
						while(true){
							parseRecord:{
								// A record is parsed only while at least 84 bytes remain in the
								// buffer. Once the last read returned nothing, the remaining tail
								// is parsed anyway. With bytesRead 0xA000, i at 0xA000-50 leads to
								// a refill instead.
								if(i<bytesRead&&reading&&active&&((lastRead==0)||(i+84<=bytesRead))){
									int properties=TrackPoint.readInt(buffer, i);//считываем свойства последующих данных
									int newoffset=i+4;//новое смещение
									// The hook gets the 12-byte body that follows the 4-byte tag.
									if(properties==0xFFFFFFFF){//запись свойств маркера
										onRecordHeader(buffer, newoffset);	
										newoffset=newoffset+12;//сдвигаемся на размер записи свойств
										
									}else if(properties==0xFFFFFFFB){//версия структуры записей
										version=TrackPoint.readInt(buffer, newoffset);
										file.recordVersion=version;
										newoffset=newoffset+4;
									}else if(properties==0xFFFFFFFC){
										newoffset=newoffset+4;
									}else if(properties==0xFFFFFFFE){
										newoffset=newoffset+4;
									}
									else if(properties==0xFFFFFFFD){//заголовок трэка
										newoffset=newoffset+4;
									}
									else if(properties==0xFFFFFFF9){//пропускаем блок данных
									   // skipPayload returns the full block length from newoffset.
									   // When that length runs past the buffer, the file has
									   // already been advanced, and the next refill starts after
									   // the block.
									   newoffset=skipPayload(buffer, newoffset,bytesRead-newoffset)+newoffset;
										
									}else if(properties==0xFFFFFFF8){//пропускаем фрагмент
										newoffset=skipChunk(buffer,newoffset,bytesRead-newoffset)+newoffset;
									}	
									else if(properties==0xFFFFFFFA){//заголовок сегмента
										segmentHeader.readFrom(buffer, newoffset);
										newoffset=newoffset+20;//сдвигаемся на размер записи заголовка сегмента
										int headerCheck=checkSegmentHeader(segmentHeader);
										// A result of 0 skips count bytes of segment body.
										// RESULT_SKIP rescans from 24 bytes (4-byte tag plus
										// 20-byte header) past the previous segment start. The
										// base checkSegmentHeader always returns RESULT_OK.
										if(headerCheck==0){
											// The segment's file offset is kept so a later
											// RESULT_SKIP can rescan from it.
											positionInSegment=fileOffset;
											if(segmentHeader.count!=0){
												newoffset=newoffset+segmentHeader.count;//сдвигаемся в пределах записи сгмента
												
												// When the body runs past the loaded data, the file
												// is advanced by the excess beyond the buffer end.
												// For example, bytesRead 40000 and newoffset 40100
												// advance it 100 bytes. The buffer is then emptied
												// so the next refill starts there.
												if(newoffset+84>bytesRead){
													file.file.seek(file.file.getFilePointer()+(newoffset-bytesRead));
													fileOffset=(int)file.file.getFilePointer();
													i=0;
													bytesRead=0;
													recheckBuffer=true;
													break parseRecord;
												}
											}
										}else if(headerCheck==RESULT_SKIP&&positionInSegment!=-1){
											//возвращаемся к началу предыдущего сегмента
											file.file.seek(positionInSegment+4+20);
											fileOffset=(int)file.file.getFilePointer();
											bytesRead=0;
											i=0;
											break parseRecord;
										}
										positionInSegment=fileOffset;
									}
									else if(properties==0xFFFFFFF7){
										// Advances past the 7 or 8 ints of the point body (28
										// bytes for version 6) and then the marker record, without
										// reporting a point.
										newoffset=((version<=6?8:9)-1)*4+newoffset;
										newoffset=newoffset+recordSize(buffer,newoffset);//сдвигаемся на размер записи узла
									}
									
									else if((properties&0x9FFFFFFF)==0x9FFFFFF6){//пропускаем запись без точки
										newoffset=newoffset+((version<=6?8:9)-1)*4;
										if((properties&0x20000000)!=0)newoffset=newoffset+4;
										if((properties&0x40000000)!=0)newoffset=newoffset+recordSize(buffer,newoffset);
									}else if((properties&0x10000000)!=0){//нужно считать подмаркер, так как там точка трэка
										 byte [] pointBuffer=new byte[0x54];
										 
										 int buffersOffset=fileOffset;
										 try{
											 long savePosition=file.file.getFilePointer();
											 
											 file.file.seek(fileOffset+TrackPoint.readInt(buffer,newoffset-4+7));
											 file.file.read(pointBuffer,0,((version<=6?8:9)<<2));
											 file.file.read(pointBuffer,((version<=6?8:9)<<2),16);
											 if((TrackPoint.readInt(pointBuffer,((version<=6?8:9)<<2))&0x1FFFFFFF)==0xFFF)
											   file.file.read(pointBuffer,((version<=6?8:9)<<2)+16,32);//дополнительное описание подмаркера
											 file.file.seek(savePosition);
										 }catch(Exception e){
											 
										 }
										 if((TrackPoint.readInt(pointBuffer, 0)&0x9FFFFFFF)!=0x9FFFFFF6){
											 pointsRead=pointsRead+1;
											 // fileOffset points at the referenced record while
											 // the hooks run, so recordSize overrides locate its
											 // marker text. It is restored below.
											 fileOffset=fileOffset+TrackPoint.readInt(buffer,newoffset-4+7);
											 currentPoint.readFromBytes(pointBuffer,0);
											 addPoint(currentPoint);
											 if((properties&0x40000000)!=0)newoffset=newoffset+recordSize(buffer,newoffset);
											 // Called only for its effect on overrides; the
											 // returned length is not used.
											 if((TrackPoint.readInt(pointBuffer,(version<=6?8:9)<<2)&0x20000000)==0)recordSize(pointBuffer,(version<=6?8:9)<<2);
											 
										 }
										newoffset=newoffset+((version<=6?8:9)-1)*4;
										fileOffset=buffersOffset;
									}
									else{
									    pointsRead=pointsRead+1;
									    // An ordinary point record is read from i, including its
									    // tag.
									    currentPoint.readFromBytes(buffer,i);
										addPoint(currentPoint);
										if(version>=5)newoffset=newoffset+((version<=6?8:9)-1)*4;
										else newoffset=newoffset+4;
										if((properties&0x20000000)!=0)newoffset=newoffset+4;
										if((properties&0x40000000)!=0)newoffset=newoffset+recordSize(buffer,newoffset);
										
									}
									// Keeps fileOffset equal to the file position of the next
									// record.
									fileOffset=fileOffset+(newoffset-i);
									// A reqCount of 0 never stops early, and 1 stops after the
									// first point.
									if(reqCount!=0&&reqCount==pointsRead)reading=false;
									i=newoffset;
									continue;
								}
							}
							if(reading&&active){
								//переносим необработанный остаток в начало буфера и дочитываем файл
								if(i!=0&&i<bytesRead){
									for(int j=i;j<bytesRead;j=j+1)buffer[j-i]=buffer[j];
								}
								int remaining;
								if(i<bytesRead)remaining=bytesRead-i;
								else remaining=0;
								// After a forward seek only 84 bytes, enough for one record, are
								// loaded. Later refills fill the whole buffer.
								if(recheckBuffer)lastRead=file.file.read(buffer,remaining,84);
								else lastRead=file.file.read(buffer,remaining,buffer.length-remaining);
								// End of file is stored as 0, which makes the guard above parse
								// the tail shorter than 84 bytes.
								if(lastRead==-1)lastRead=0;
								bytesRead=remaining+lastRead;
								recheckBuffer=false;
								i=0;
							}
							// The loop ends when the file is exhausted and every buffered byte is
							// consumed, or when reading stops. Either way it returns true.
							if(lastRead==0&&i>=bytesRead||!reading||!active){
								file.file.seek(file.file.length());
								return true;
							}
						}
					}
					file.file.close();
				}catch(Exception el){return false;}
				return false;
			}	
	}
	/**
	 * Проверка заголовка сегмента
	 * */
	protected int checkSegmentHeader(BoundsRecord record) {
		return RESULT_OK;
	}
	/**
	 * Пропуск данных подмаркера
	 * */
	protected int skipPayload(byte [] buffer,int offset,int available) {
		// The block length is read 4 bytes past offset, and 8 bytes of header are added. With size
		// 100 and available 60, the file is advanced 48 bytes past the loaded data and 108 is
		// returned.
		int size=TrackPoint.readInt(buffer, offset+4);
		if(size>(available-8)){
			try{
				file.file.seek(file.file.getFilePointer()+(size-(available-8)));
			}catch(Exception e){};

		}
		size=size+8;
		return size;
	}
	
	protected void onRecordHeader(byte[] buffer,int offset) {}
	/**
	 * Читалка трэка без ограничения кол-ва точек
	 * */
	public final boolean readAll(){
		return readRecords(0);
	}

	
	/**
	 * Returns 4 bytes for the tag. From version 6 on it adds 4 for each of the name and
	 * description flags. Kinds 521 and 522 add 8, 0x217 adds 4, and 0xFFF adds 36. Version 6 with
	 * tag 0x80000217 gives 12.
	 */
	protected int recordSize(byte[] buffer,int offset) {
		int size=4;
		int properties=TrackPoint.readInt(buffer,offset);
		if(version>=6){
			if((0x80000000&properties)!=0)size=size+4;
			if((0x40000000&properties)!=0)size=size+4;
		}
		int index=properties&0x1FFFFFFF;
		if(index==522)size+=8;
		if(index==521)size+=8;
		if(index==0x217)size+=4;
		if(index==0x0FFF)size+=4+32;
		return size;
	}	
	/**
	 * Пропуск фрагмента
	 * */
	protected int skipChunk(byte [] buffer,int offset,int available){
		int size=TrackPoint.readInt(buffer, offset+4);
		if(size>(available-8)){
			try{
				file.file.seek(file.file.getFilePointer()+(size-(available-8)));
			}catch(Exception e){};

		}
		size+=8;
		return size;
	}
	
	
	protected void addPoint(TrackPoint point) {
		// The first point seeds the shared previous point and elevation baseline, so it adds no
		// distance and no climb.
		if(pointCount==0){
			previousPoint.copyFrom(point);
			baseElevation=point.elevation;
		}
		// Distance is counted unless bit 0x08000000 is set. Index 0xFFFFFFF7 has that bit set but
		// is still counted.
		if((point.index==0xFFFFFFF7)||(point.index&0x08000000)==0){
			segmentDistance=CoordParser.distanceMeters(point, previousPoint);
			
			distance=distance+segmentDistance;
		}
		previousPoint.copyFrom(point);
		// Climb counts only past a dead band of 25 units below version 7 and 2500 from version 7.
		// With version 6 and base 100, a point at 130 adds 30 and moves the base to 130. A later
		// point at 110 changes nothing.
		if (point.elevation>baseElevation+25*(version<7?1:100)){
			ascent=ascent+point.elevation-baseElevation;
			baseElevation=point.elevation;
		}
		
		if(point.elevation<baseElevation-25*(version<7?1:100)){
			descent=descent+baseElevation-point.elevation;
			baseElevation=point.elevation;
		}
		
		if(point.elevation<minElevation)minElevation=point.elevation;
		if(point.elevation>maxElevation)maxElevation=point.elevation;
		
		// Speed is the low 16 bits of precision.
		if((point.precision&0x0FFFF)<minSpeed)minSpeed=point.precision&0x0FFFF;
		if((point.precision&0x0FFFF)>maxSpeed)maxSpeed=point.precision&0x0FFFF;
	
		pointCount=pointCount+1;
	}
	
	public final boolean readFirstRecord(){
		// The point it reads is then available from getCurrentPoint.
		return readRecords(1);
	}
	
	/**
	 * Последняя считанная точка
	 * @return геоточка
	 */
	public final TrackPoint getCurrentPoint(){
		// The same object is refilled for every record, so a caller that needs a point to persist
		// must copy it.
		return currentPoint;
	}
	   /**
     * Получить кол-во считанных точек
     */
    public final int getPointCount() {
	return pointCount;
    }
    /**
     * Получить считанное расстояние
     */
    public final double getDistance() {
	return distance;
    }
    
    /**
     * Остановить чтение трэка.
     */
    protected final void stopReading() {
    	// The parse loop finishes the current record, then ends and returns true.
    	reading=false;
    }
	
	public static final boolean isWaypoint(TrackPoint point){
		// Index 0xFFFFFFF7 is never a waypoint. Otherwise only bit 0x04000000 decides.
		if (point.index == 0xFFFFFFF7) return false;
		if((point.index&0x04000000)!=0)return true;
		return false;
	}

}
