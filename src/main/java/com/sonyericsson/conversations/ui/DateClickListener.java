/*
 * Opens a date picker seeded from the composer's scheduled time, or from today when nothing is
 * scheduled. The dialog is stored on the helper so that the helper's date listener receives the
 * chosen day and the helper can dismiss the dialog later.
 */
package com.sonyericsson.conversations.ui;

import android.app.DatePickerDialog;
import android.view.View;

import com.sonyericsson.conversations.R;

import java.util.Calendar;

/**
 * Implementation of the date click listener
 */
final class DateClickListener implements View.OnClickListener {
    private final MessageScheduleViewHelper owner; //Outer class reference

    DateClickListener(MessageScheduleViewHelper owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        long scheduledTime = owner.mComposer.getScheduledTime();
        Calendar calendar = Calendar.getInstance();
        // -1 means no time is scheduled yet, so the calendar keeps the current moment.
        if (scheduledTime != -1) {
            calendar.setTimeInMillis(scheduledTime);
        }
        owner.mDatePicker = new DatePickerDialog(owner.mContext, R.style.EditorialTheme_DateTimeDialog, owner.mDatePickerListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // Days before today cannot be picked, because the minimum is taken from the clock when the
        // dialog opens.
        owner.mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis());
        owner.mDatePicker.show();
    }
}
