/*
 * Shows a borderless date and/or time picker dialog. The confirm button merges the pickers' values
 * into a Calendar based on MyClock's adjusted time, hands it to the listener and closes the
 * dialog, while the other button only closes it. DATE_PICKER_TYPE only hides one picker, so both
 * pickers are still read on confirm.
 */
package com.lanvitix.bgppdv.classes;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.lanvitix.bgppdv.R;

import java.util.Calendar;

public class MyDatePickerDialog extends Dialog {
    public enum DATE_PICKER_TYPE {
        DATE_ONLY,
        TIME_ONLY,
        DATE_AND_TIME
    }

    public interface MyDatePickerDialogInterface {
        public void onDateTimeChanged(Calendar calendar);
    }

    private final MyDatePickerDialogInterface listener;

    public MyDatePickerDialog(Context context, DATE_PICKER_TYPE type, MyDatePickerDialogInterface listener) {
        super(context);

        // The title feature must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (getWindow() != null)
            getWindow().setBackgroundDrawableResource(R.drawable.border_black);

        setContentView(R.layout.date_time_picker);

        findViewById(R.id.button15).setOnClickListener(view -> MyDatePickerDialog.this.dismiss());

        findViewById(R.id.button16).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePicker datePicker = findViewById(R.id.datePicker1);
                TimePicker timePicker = findViewById(R.id.timePicker1);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(MyClock.getInstance().getTimeInMillis());
                // Year, month, day, hour and minute come from the pickers, and seconds become 0.
                // Fields that are not set keep the adjusted clock's value, and a hidden picker
                // still contributes its own current value.
                calendar.set(datePicker.getYear(), datePicker.getMonth(),
                        datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute(), 0);

                // A null listener is allowed; the dialog then just closes.
                if (MyDatePickerDialog.this.listener != null)
                    MyDatePickerDialog.this.listener.onDateTimeChanged(calendar);

                MyDatePickerDialog.this.dismiss();
            }
        });

        switch (type) {
            case DATE_ONLY:
                findViewById(R.id.timePicker1).setVisibility(View.GONE);
                break;

            case TIME_ONLY:
                findViewById(R.id.datePicker1).setVisibility(View.GONE);
                break;

            default:
            case DATE_AND_TIME:
                break;
        }

        // This is assigned last, but clicks can only arrive after construction, so the click
        // handler always sees it.
        this.listener = listener;
    }

    /**
     * This limits only the date picker; the time picker gets no upper bound.
     */
    public void setMaxDate(Calendar calendar) {
        ((DatePicker)findViewById(R.id.datePicker1)).setMaxDate(calendar.getTimeInMillis());
    }
}
