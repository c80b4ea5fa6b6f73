/*
 * Swaps Robolectric's own bookkeeping of managed dialogs on Activity for the framework's code, so
 * that dialogs are created and prepared in the same order as on a device. Each shadowed method
 * forwards to the real Activity implementation through a reflector, and the shadow keeps no state
 * of its own.
 */
package com.brilalix.locmate;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android shows them, for every test (src/test/resources/robolectric.properties
 * registers it). Robolectric's ShadowActivity keeps dialogs by id itself and calls onPrepareDialog
 * only when it first makes a dialog, and before the dialog is created, so a view set with setView is
 * not there yet. This shadow lets Activity's own showDialog, dismissDialog and removeDialog run: the
 * dialog is created first and onPrepareDialog runs on every showDialog, as on a device.
 */
@Implements(Activity.class)
public class FrameworkDialogs extends ShadowActivity {
  /**
   * The activity this shadow is attached to, injected by Robolectric; every forwarded call runs on
   * it.
   */
  @RealObject private Activity real;

  @Implementation
  protected void showDialog(int id) {
    reflector(Framework.class, real).showDialog(id);
  }

  @Implementation
  protected boolean showDialog(int id, Bundle args) {
    return reflector(Framework.class, real).showDialog(id, args);
  }

  @Implementation
  protected void dismissDialog(int id) {
    reflector(Framework.class, real).dismissDialog(id);
  }

  @Implementation
  protected void removeDialog(int id) {
    reflector(Framework.class, real).removeDialog(id);
  }

  @ForType(Activity.class)
  interface Framework {
    @Direct void showDialog(int id);
    @Direct boolean showDialog(int id, Bundle args);
    @Direct void dismissDialog(int id);
    @Direct void removeDialog(int id);
  }
}
