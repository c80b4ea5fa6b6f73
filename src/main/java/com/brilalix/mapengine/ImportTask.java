/*
 * Runs one import on a background thread. It tries the buffered input as GPX, KML or LOC XML, and
 * if no root closed it rewinds and retries the input as plain text. It then closes the tour, frees
 * the importer slot and posts the completion message.
 */
package com.brilalix.mapengine;

import android.os.Message;

import com.brilalix.gpsmates.GPSMate;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

final class ImportTask implements Runnable{ 
	private MapTextImporter	importer;

	ImportTask(MapTextImporter importer) {
		this.importer = importer;
	}

    @Override
    public final void run() {
        try {
            importer.parsed = false;
            // The mark lets reset rewind to the start for the text retry, as long as no more than
            // 10,000,000 bytes were read past it.
            if (importer.bufferedStream.markSupported())
                importer.bufferedStream.mark(10000000);
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

            try {
                XMLReader reader = XMLReaderFactory.createXMLReader();
                reader.setContentHandler(new GpxContentHandler());
                reader.parse(new InputSource(importer.bufferedStream));
            } catch (IOException ignored) {
            } catch (SAXException ignored) {
            }
            // A parse error or a non-XML file leaves parsed false, so the input goes to the text
            // parser.
            if (!importer.parsed) {
                try {
                    importer.bufferedStream.reset();
                } catch (Exception ignored) {
                }
                importer.parseTextFormat(importer.bufferedStream);
            }
            importer.store.endTour();
        } catch (Exception ignored) {
        }
        // Clearing initialized lets the next MapTextImporter start an import.
        MapTextImporter.initialized = false;

        // import finished; after a failure too, so the import dialogs close
        Message msg = new Message();
        msg.arg1 = 200;
        GPSMate.instance.handler.sendMessage(msg);
    }
}
