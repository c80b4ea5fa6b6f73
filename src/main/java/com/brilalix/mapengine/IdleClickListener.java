package com.brilalix.mapengine;

import android.content.DialogInterface;

/**
 * Button handler that does nothing, so the dialog just closes.
 */
final class IdleClickListener
 implements DialogInterface.OnClickListener
{
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
