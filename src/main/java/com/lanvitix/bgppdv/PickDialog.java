/*
 * Wraps a ValueInput2 number picker in a titleless dialog, which closes itself after passing OK
 * (with value and default flag) or cancel to the optional listener.
 */
package com.lanvitix.bgppdv;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.lanvitix.bgppdv.classes.ValueInput2;

class PickDialog extends Dialog {
  View view;

  PickDialog(Context context, String title, float defaultValue, float minValue, float maxValue, final ValueInput2.ValueInputInterface listener) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    ValueInput2 vi2 = new ValueInput2(context, title, defaultValue, minValue, maxValue, new ValueInput2.ValueInputInterface() {
      @Override
      public void onOk(float value, boolean isDefault) {
        if (listener != null)
          listener.onOk(value, isDefault);
        dismiss();
      }

      @Override
      public void onCancel() {
        if (listener != null)
          listener.onCancel();
        dismiss();
      }
    });

    view = vi2;
    // Pads the picker's root layout by 20 pixels on each side before it becomes the dialog
    // content.
    vi2.findViewById(R.id.RelativeLayout1).setPadding(20, 20, 20, 20);
    setContentView(view);
  }
}
