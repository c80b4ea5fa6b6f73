/*
 * Keeps the longitude and latitude fields of a coordinate dialog in step with its UTM fields.
 * After an edit, it reads the easting, northing, zone number and band letter, converts them with
 * UtmCoordinate, and writes the geographic result back as text. It also rewrites the band letter
 * with the one UtmCoordinate reports.
 */
package com.brilalix.gpsmates;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.CoordParser;
import com.brilalix.mapengine.UtmCoordinate;

final class UtmTextWatcher implements TextWatcher {

	public UtmTextWatcher(View detailsLayout) {
		longitudeEdit = (EditText) detailsLayout.findViewById(R.id.id_dlg_edit_longitude);
		latitudeEdit = (EditText) detailsLayout.findViewById(R.id.id_dlg_edit_latitude);
		utmEastingEdit = (EditText) detailsLayout.findViewById(R.id.id_dlg_edit_utmeasting);
		utmZoneNumberEdit = (EditText) detailsLayout.findViewById(R.id.id_dlg_edit_utmzonex);
		utmZoneLetterEdit = (EditText) detailsLayout.findViewById(R.id.id_dlg_edit_utmzoney);
		utmNorthingEdit = (EditText) detailsLayout.findViewById(R.id.id_dlg_edit_utmnorthing);
	}

	public void afterTextChanged(Editable e) {
		// The letter box is not part of this test, so typing there alone starts no conversion; it
		// is only read when one of these three boxes has focus.
		if (utmEastingEdit.hasFocus() || utmNorthingEdit.hasFocus()
				|| utmZoneNumberEdit.hasFocus()) {
			// Each field that is empty or fails to parse falls back to a fixed default, so a
			// half-typed entry still converts. Clearing the easting box, for example, converts
			// with 500000.
			int utmEasting = 500000;
			try {
				utmEasting = Integer.parseInt(utmEastingEdit.getText()
						.toString());
			} catch (Exception e2) {
			}
			int utmNorthing = 5000000;
			try {
				utmNorthing = Integer.parseInt(utmNorthingEdit.getText()
						.toString());
			} catch (Exception e2) {
			}
			int utmZoneNumber = 30;
			try {
				utmZoneNumber = Integer.parseInt(utmZoneNumberEdit.getText()
						.toString());
			} catch (Exception e2) {
			}
			// Only the first character of the letter box is used. An empty box throws
			// StringIndexOutOfBoundsException, which is caught, so 'N' stays.
			char utmZoneLetter = 'N';
			try {
				utmZoneLetter = utmZoneLetterEdit.getText().toString()
						.charAt(0);
			} catch (Exception e2) {
			}
			
			UtmCoordinate utm = new UtmCoordinate();
			// The zone number is narrowed to a byte. 30 stays 30, while 300 would become 44.
			utm.setUtm(utmEasting, (byte)utmZoneNumber, utmNorthing, utmZoneLetter);

			// The letter box is overwritten with the band letter UtmCoordinate holds after setUtm.
			utmZoneLetterEdit.setText(String.format("%s", utm.getBandLetter()));

			longitudeEdit.setText(CoordParser.formatLongitudeDefault(utm
					.getLongitude()));
			latitudeEdit.setText(CoordParser.formatLatitudeDefault(utm
					.getLatitude()));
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
