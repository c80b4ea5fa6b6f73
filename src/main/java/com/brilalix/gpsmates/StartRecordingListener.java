/*
 * Starts a new tour from the name dialog. The folder field becomes the recorded or planned folder,
 * and the folder plus the detail name form the path under AppSettings.tourDir. Recording starts a
 * TourRecorder, while plan mode opens a TourFileWriter in the planned colour as the parent's
 * active tour. Both branches end by redrawing the tracking view.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.TourRecorder;
import com.brilalix.mapengine.TourFileWriter;

final class StartRecordingListener implements DialogInterface.OnClickListener {
  /**
   * The parent.
   */
  private GPSMate mate;

  /**
   * The UI field containing the folder name text.
   */
  private EditText nameField;

  /**
   * The UI field containing the file detail text.
   */
  private EditText detailField;

  StartRecordingListener(GPSMate mate, EditText nameField, EditText detailField) {
    this.mate = mate;
    this.nameField = nameField;
    this.detailField = detailField;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    String trimmedTourPath;
    if (!mate.planMode) {
      AppSettings.recordedFolder = nameField.getText().toString();
      // A slash is added only when the folder lacks one; for example, "recorded" and "day1" give
      // tourDir + "recorded/day1".
      trimmedTourPath = AppSettings.tourDir + AppSettings.recordedFolder + 
        (AppSettings.recordedFolder.endsWith("/") ? "" : "/") + detailField.getText().toString();
      new TourRecorder(trimmedTourPath);
      // The toast names the tour of the recorder at index 0 of GPSMate.instance.tours.
      Toast.makeText(GPSMate.instance, 
        ((TourRecorder) GPSMate.instance.tours.get(0)).getWriter().getTour().label
          + GPSMate.instance.getString(R.string.toast_startrecording),
        Toast.LENGTH_SHORT).show();
    } else {
      AppSettings.plannedFolder = nameField.getText().toString();
      trimmedTourPath = AppSettings.tourDir + AppSettings.plannedFolder + 
        (AppSettings.plannedFolder.endsWith("/") ? "" : "/") + detailField.getText().toString();
      mate.activeTour = new TourFileWriter(trimmedTourPath, AppSettings.plannedTourColor);
      mate.activeTour.reopenFile();
      Toast.makeText(GPSMate.instance, R.string.toast_startplanning, Toast.LENGTH_LONG).show();
    }
    mate.trackingLayout.trackingView.postInvalidate();
  }
}
