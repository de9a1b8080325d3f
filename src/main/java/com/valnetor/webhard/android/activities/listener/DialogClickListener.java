/*
 * Callback that a popup dialog's buttons invoke, passing the dialog itself.
 */
package com.valnetor.webhard.android.activities.listener;

import android.app.Dialog;

public interface DialogClickListener {
   void onClick(Dialog dialog);
}
