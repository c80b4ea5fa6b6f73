/*
 * Dialog button listener that ignores the click; its handler body is empty.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;

final class EmptyClickListener implements android.content.DialogInterface.OnClickListener
{
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
