/*
 * Builds ThirdParties.thirdPartyLinks from a SAX stream. Each link element appends a new IconLink,
 * and the icon and url elements that follow fill in that newest entry. Two flags record which text
 * element is open, so characters knows where text belongs. Icon text is buffered and fetched as a
 * bitmap when its element ends, while url text is appended straight onto the entry. Each icon and
 * url element is therefore expected to follow the link it belongs to.
 */
package com.brilalix.gpsmates;

import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

final class ThirdPartiesXmlHandler implements ContentHandler {
	public void setDocumentLocator(Locator locator) {
	}

	public void startDocument() {
	}

	public void endDocument() {
	}

	public void startPrefixMapping(String prefix, String uri) {
	}

	public void endPrefixMapping(String prefix) {
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {
		if (localName.equalsIgnoreCase("link")) {
			int order;
			try {
				// Attributes are read by position: the first is the name and the second the order.
				// A missing or non-numeric order becomes 0.
				order = Integer.parseInt(atts.getValue(1));
			} catch (Exception e) {
				order = 0;
			}
			ThirdParties.thirdPartyLinks.add(new IconLink(atts.getValue(0),
					order));
		} else if (localName.equalsIgnoreCase("icon")) {
			// Only raises a flag; the address itself arrives through characters.
			inIconTag = true;
		} else if (localName.equalsIgnoreCase("url")) {
			inUrlTag = true;
		}
	}

	public void endElement(String namespaceURI, String name, String qName) {
		if (name.equalsIgnoreCase("icon")) {
			inIconTag = false;
			// The icon is downloaded, once its whole address is in, on the parser's thread while
			// parsing waits. Any failure is swallowed and leaves icon null.
			URL iconUrl = null;
			try {
				// A malformed address leaves iconUrl null, so openConnection below throws and the
				// catch absorbs it.
				iconUrl = new URL(iconText.toString());
			} catch (MalformedURLException e) {
			}
			// The buffer is emptied right after use, so the next icon element starts from nothing.
			iconText.setLength(0);
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) iconUrl.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				((IconLink) ThirdParties.thirdPartyLinks.get(ThirdParties.thirdPartyLinks
						.size() - 1)).icon = BitmapFactory.decodeStream(is);
				is.close();
				conn.disconnect();
			} catch (Exception e) {
				if (conn != null)
					conn.disconnect();
			}
		} else if (name.equalsIgnoreCase("url")) {
			inUrlTag = false;
		}
	}

	public void characters(char[] ch, int start, int length) {
		// The parser may hand an element's text over in several pieces; they are joined.
		if (inIconTag) {
			iconText.append(ch, start, length);
		} else if (inUrlTag) {
			((IconLink) ThirdParties.thirdPartyLinks.get(ThirdParties.thirdPartyLinks
					.size() - 1)).url += new String(ch, start, length);
		}
	}

	public void ignorableWhitespace(char[] ch, int start, int length) {
	}

	public void processingInstruction(String target, String data) {
	}

	public void skippedEntity(String name) {
	}

	/**
	 * True between an icon start tag and its end tag; it routes text into iconText.
	 */
	private boolean inIconTag = false;
	private StringBuilder iconText = new StringBuilder();
	/**
	 * True between a url start tag and its end tag; it routes text onto the newest entry's url.
	 */
	private boolean inUrlTag = false;
}
