/*
 * Keeps the UTM fields of a coordinate dialog in step with its longitude and latitude fields.
 * After an edit, it parses both geographic fields, converts them through UtmCoordinate, and writes
 * the easting, zone number, band letter and northing back as text.
 */
package com.brilalix.gpsmates;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.CoordParser;
import com.brilalix.mapengine.UtmCoordinate;

final class LatLonTextWatcher implements TextWatcher {

	/**
	 * Looks up all six coordinate fields once in the given dialog layout. Each id must exist
	 * there, or later calls fail on a null field.
	 */
	public LatLonTextWatcher(View detailsLayout) {
		longitudeEdit = (EditText) detailsLayout.findViewById(R.id.id_dlg_edit_longitude);
		latitudeEdit = (EditText) detailsLayout.findViewById(R.id.id_dlg_edit_latitude);
		utmEastingEdit = (EditText) detailsLayout.findViewById(R.id.id_dlg_edit_utmeasting);
		utmZoneNumberEdit = (EditText) detailsLayout.findViewById(R.id.id_dlg_edit_utmzonex);
		utmZoneLetterEdit = (EditText) detailsLayout.findViewById(R.id.id_dlg_edit_utmzoney);
		utmNorthingEdit = (EditText) detailsLayout.findViewById(R.id.id_dlg_edit_utmnorthing);
	}

	public void afterTextChanged(Editable e) {
		// Converts only while the longitude or latitude box has focus. Text set in these boxes
		// while another field is focused leaves the UTM fields untouched.
		if (longitudeEdit.hasFocus() || latitudeEdit.hasFocus()) {
			int longitude = CoordParser.parseCoordinate(longitudeEdit
					.getText().toString());
			int latitude = CoordParser.parseCoordinate(latitudeEdit
					.getText().toString());
			
			// UtmCoordinate takes latitude first and then longitude, the reverse of the order in
			// which they are parsed above.
			UtmCoordinate utm = new UtmCoordinate(latitude, longitude);
			utmEastingEdit.setText(String.format("%d", utm.getEasting()));
			utmZoneNumberEdit.setText(String.format("%d", utm.getZoneNumber()));
			utmZoneLetterEdit.setText(String.format("%s", utm.getBandLetter()));
			utmNorthingEdit.setText(String.format("%d", utm.getNorthing()));	
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Empty because we don't need it.		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Empty because we don't need it.		
	}

	private EditText longitudeEdit;
	private EditText latitudeEdit;
	private EditText utmEastingEdit;
	private EditText utmZoneNumberEdit;
	private EditText utmZoneLetterEdit;
	private EditText utmNorthingEdit;	
}
