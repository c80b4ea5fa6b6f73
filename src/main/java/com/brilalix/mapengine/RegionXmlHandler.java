/*
 * SAX handler that fills the regions list of TileMapLayer.activeLayer. A region element appends a
 * new entry and makes it current through regionIndex, and later area, point and zoom elements
 * write into that entry. Region must therefore come first. Elements are matched by local name
 * ignoring case, so the parser must report local names. Height text is tracked with the shared
 * readingHeight flag, set by the start tag and cleared by the end tag.
 */
package com.brilalix.mapengine;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

/**
 * A callback class which reads region definitions (name, area, point, zoom range
 * and height) into the regions of the active tile map layer.
 */
final class RegionXmlHandler implements ContentHandler { 

	@Override
	public final void setDocumentLocator(Locator locator) {
	}

	@Override
	public final void startDocument() {
	}

	@Override
	public final void endDocument() {
	}

	@Override
	public final void startPrefixMapping(String prefix, String uri) {
	}

	/**
	 * Start parsing region fields */
	@Override
	public final void startElement(String namespaceURI, String localName,
			String name, Attributes atts) {

		// Only the first attribute is tested, so name must come first; without it nothing is added
		// and regionIndex stays on the earlier entry.
		if( localName.equalsIgnoreCase("region")) {
			if( atts.getLocalName(0).equalsIgnoreCase("name") == true ) {
				String label = atts.getValue(0);
					
				// create a new region element in the list 
				PoiDialogs region = new PoiDialogs(label);
				TileMapLayer.activeLayer.regions.add(region);
				TileMapLayer.activeLayer.regionIndex = TileMapLayer.activeLayer.regions.size() - 1;
			}
		}
		else if( localName.equalsIgnoreCase("area") ) {
			 int i = 0;
			 // Exactly the first four attributes are read, in any order, each matched by name.
			 // Values are multiplied by 1745329.2519943295 and truncated, e.g. 1.0 gives 1745329.
			 // A non-number throws NumberFormatException out of the handler.
			 for( i = 0; i < 4; i++ ) {
				if( atts.getLocalName(i).equalsIgnoreCase("latn") == true ) {
					double temp = Double.parseDouble(atts.getValue(i));
					temp *= 1745329.2519943295; 
					// store value as fixed point integer
					int ltemp = (int) temp;
					((PoiDialogs) TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.regionIndex)).bounds.top = ltemp;
				}
				
				if( atts.getLocalName(i).equalsIgnoreCase("lats") == true ) {
					double temp = Double.parseDouble(atts.getValue(i));
					temp *= 1745329.2519943295; 
					// store value as fixed point integer
					int ltemp = (int) temp;
					((PoiDialogs) TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.regionIndex)).bounds.bottom = ltemp;
				}
				
				if( atts.getLocalName(i).equalsIgnoreCase("lonw") == true ) {
					double temp = Double.parseDouble(atts.getValue(i));
					temp *= 1745329.2519943295; 
					// store value as fixed point integer
					int ltemp = (int) temp;
					((PoiDialogs) TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.regionIndex)).bounds.left = ltemp;
				}

				if( atts.getLocalName(i).equalsIgnoreCase("lone") == true ) {
					double temp = Double.parseDouble(atts.getValue(i));
					temp *= 1745329.2519943295; 
					// store value as fixed point integer
					int ltemp = (int) temp;
					((PoiDialogs) TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.regionIndex)).bounds.right = ltemp;
				}
			 }
		}
		else if( localName.equalsIgnoreCase("point") ) {
			 // The first two attributes are read: lat fills anchor.y and lon fills anchor.x,
			 // scaled as in area.
			 for( int i = 0; i < 2; i++ ) {
				if( atts.getLocalName(i).equalsIgnoreCase("lat") == true ) {
					double temp = Double.parseDouble(atts.getValue(i));
					temp *= 1745329.2519943295; 
					// store value as fixed point integer
					int ltemp = (int) temp;
					((PoiDialogs) TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.regionIndex)).anchor.y = ltemp;
				}

				if( atts.getLocalName(i).equalsIgnoreCase("lon") == true ) {
					double temp = Double.parseDouble(atts.getValue(i));
					temp *= 1745329.2519943295; 
					// store value as fixed point integer
					int ltemp = (int) temp;
					((PoiDialogs) TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.regionIndex)).anchor.x = ltemp;
				}
			}
				
		}
		else if( localName.equalsIgnoreCase("zoom")) {
			// Only attribute 0 is read, so one zoom element sets either minZoom or maxZoom, and
			// setting both takes two elements.
			if( atts.getLocalName(0).equalsIgnoreCase("from") == true ) {
				int z1 = Integer.parseInt(atts.getValue(0));
				((PoiDialogs) TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.regionIndex)).minZoom = z1;
			}
			if( atts.getLocalName(0).equalsIgnoreCase("to") == true ) {
				int z2 = Integer.parseInt(atts.getValue(0));
				((PoiDialogs) TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.regionIndex)).maxZoom = z2;
			}
		}
		else if( localName.equalsIgnoreCase("height")) {
			// we have found an height field, set flag to read value on next event
			TileMapLayer.activeLayer.readingHeight = true;
		}
	}

	/**
	 * End of an element.
	 */
	@Override
	public final void endElement(String namespaceURI, String localName, String qName) {
		// Clearing the flag stops text after the height element from being parsed.
		if( localName.equalsIgnoreCase("height") ) {
			if( TileMapLayer.activeLayer.readingHeight == true  ) {
				// if we have found an height field, we have now read its value. Reset flag
				TileMapLayer.activeLayer.readingHeight = false;
			}
		}
	}


	@Override
	public final void characters(char[] ch, int start, int length) {
		
		// The flag limits parsing to text inside height, which must then be a plain integer.
		if( TileMapLayer.activeLayer.readingHeight == true  ) {
			// convert to number format
			TileMapLayer.activeLayer.regions.get(TileMapLayer.activeLayer.regionIndex);
			int ltemp = Integer.parseInt(new String(ch,start, length));
		}
	}
	


	@Override
	public final void endPrefixMapping(String prefix) {
	}



	@Override
	public final void ignorableWhitespace(char[] ch, int start, int length) {
	}



	@Override
	public final void processingInstruction(String target, String data) {
	}



	@Override
	public final void skippedEntity(String name) {
	}
}
