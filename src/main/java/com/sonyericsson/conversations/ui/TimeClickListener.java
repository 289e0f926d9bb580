/*
 * Opens a 24-hour time picker seeded from the composer's scheduled time, or from the current time
 * when nothing is scheduled. The dialog is kept on the helper, so the helper's time listener
 * stores the choice and the helper can dismiss the dialog.
 */
package com.sonyericsson.conversations.ui;

import android.app.TimePickerDialog;
import android.view.View;

import com.sonyericsson.conversations.R;

import java.util.Calendar;

/**
 * Implementation of the time click listener
 */
final class TimeClickListener implements View.OnClickListener {
    private final MessageScheduleViewHelper owner; //Outer class reference

    TimeClickListener(MessageScheduleViewHelper owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(final View v) {
        long scheduledTime = owner.mComposer.getScheduledTime();
        Calendar calendar = Calendar.getInstance();
        // -1 means nothing is scheduled, so the calendar stays at the current time.
        if (scheduledTime != -1) {
            calendar.setTimeInMillis(scheduledTime);
        }
        // The final true selects 24-hour mode. No minimum is set here; the helper shows a past
        // time as "now".
        owner.mTimePicker =
                new TimePickerDialog(owner.mContext, R.style.EditorialTheme_DateTimeDialog, owner.mTimePickerListener,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),true);
        owner.mTimePicker.show();
    }
}
