package com.sonyericsson.conversations.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.util.SmileyParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class to handle Schedule Composers date time pickers and display layout.
 */
final class MessageScheduleViewHelper {
    Context mContext;
    Composer mComposer;
    TextView mTimeView;
    TextView mDateView;
    DatePickerDialog mDatePicker;
    TimePickerDialog mTimePicker;
    Calendar mCalendar = Calendar.getInstance();

    TimePickerDialog.OnTimeSetListener mTimePickerListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public final void onTimeSet(TimePicker view, int hour, int minutes) {
                    mCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    mCalendar.set(Calendar.MINUTE, minutes);
                    // Seconds are zeroed so the stored time falls on the whole minute shown, e.g.
                    // 14:30:00 rather than 14:30:47.
                    mCalendar.set(Calendar.SECOND, 0);
                    updateScheduleTimerView(mCalendar.getTimeInMillis());
                    mComposer.setScheduledTime(mCalendar.getTimeInMillis());
                }
            };

    DatePickerDialog.OnDateSetListener mDatePickerListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public final void onDateSet(DatePicker view, int year, int month, int day) {
                    // Calendar months are zero-based, as DatePicker reports them, so month passes
                    // through unchanged; hour, minute and second keep whatever was set before.
                    mCalendar.set(year, month, day);
                    updateScheduleDateView(mCalendar.getTimeInMillis());
                    // An empty time view means no time has been picked yet, so the time dialog
                    // follows the date choice instead of saving a date without a time.
                    if (mTimeView.getText().toString().isEmpty()) {
                        // if time not yet selected open time view for selection
                        long scheduledTime = mComposer.getScheduledTime();
                        Calendar calendar = Calendar.getInstance();
                        // -1 means no scheduled time exists, so the picker starts from the current
                        // hour and minute.
                        if (scheduledTime != -1) {
                            calendar.setTimeInMillis(scheduledTime);
                        }
                        mTimePicker =
                                new TimePickerDialog(mContext, R.style.EditorialTheme_DateTimeDialog,
                                        mTimePickerListener, calendar.get(Calendar.HOUR_OF_DAY),
                                        calendar.get(Calendar.MINUTE), true);
                        mTimePicker.show();
                    } else {
                        // A time is already shown, so the combined date and time are stored right
                        // away; in the other branch storing waits for onTimeSet.
                        mComposer.setScheduledTime(mCalendar.getTimeInMillis());
                    }
                    // Runs again after a date change because moving to another day can turn a time
                    // shown as "now" into a future time, or the reverse.
                    updateScheduleTimerView(mCalendar.getTimeInMillis());
                }
            };



    MessageScheduleViewHelper(Composer composer) {
        mComposer = composer;
    }

    /**
     * Puts the date and time views into the scheduler container; a click on either opens its
     * picker.
     *
     * @param context the context of the editor
     * @param container the scheduler container of the editor
     */
    final void initScheduleView(final Context context, final ViewGroup container) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.semc_message_scheduler, container, true);
        mDateView = (TextView) container.findViewById(R.id.message_scheduler_date);
        mTimeView = (TextView) container.findViewById(R.id.message_scheduler_time);
        mDateView.setOnClickListener(new DateClickListener(this));
        mTimeView.setOnClickListener(new TimeClickListener(this));
    }

    /**
     * Updates the scheduler time view; times in the past are shown as "now".
     * Time is shown as "HH:mm"
     *
     * @param timeMillis - the time to update view with
     */
    final void updateScheduleTimerView(final long timeMillis) {
        // Any time already passed, including one from a past day, is shown as "now" rather than as
        // a clock time.
        if (timeMillis < System.currentTimeMillis()) {
            mTimeView.setText(getImageSpan(mContext.getString(R.string.gui_chron_now_txt)));
        } else {
            SimpleDateFormat simpleDateTimeFormat =
                    new SimpleDateFormat("HH:mm", Locale.getDefault());
            mTimeView
                    .setText(getImageSpan(simpleDateTimeFormat.format(new Date(timeMillis))));
        }
    }

    /**
     * Updates the scheduler date view, will show if it is today or a date.
     *
     * @param timeMillis - the time to update date view with
     */
    final void updateScheduleDateView(final long timeMillis) {
        // isToday compares against the device's current day, so the label is "today" only for the
        // current calendar date.
        if (DateUtils.isToday(timeMillis)) {
            mDateView.setText(getImageSpan(mContext.getString(R.string.gui_chron_today_txt)));
        } else {
            DateFormat format =
                    DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
            String dateText = format.format(new Date(timeMillis));
            mDateView.setText(getImageSpan(dateText));
        }
    }

    /**
     * Dismiss both date and time pickers if they're open and we need to close.
     */
    public final void dismissTimeAndDatePicker() {
        // Either dialog may never have been created, so each is checked for null before
        // dismissing.
        if (null != mTimePicker && mTimePicker.isShowing()) {
            mTimePicker.dismiss();
        }
        if (null != mDatePicker && mDatePicker.isShowing()) {
            mDatePicker.dismiss();
        }

    }

    /**
     * Adds an imagespan to the date and time picker buttons.
     *
     * @param stringResource - the text that should be in the date/time button
     * @return - The button spannable string (ie text+image)
     */
    final SpannableStringBuilder getImageSpan(final String stringResource) {
        // "%i" is a placeholder that the image span replaces; it must stay last because the span
        // runs from its index to the end of the text.
        StringBuilder textWithImageBuilder = new StringBuilder(stringResource).append(" ").append("%i");
        Drawable dropDownDrawable = mContext.getDrawable(R.drawable.ic_arrow_drop_down);
        // Bounds are sized from the date view's line height, so the time view's arrow matches the
        // date view's arrow, shifted 8 px to the right.
        dropDownDrawable.setBounds(8, 0, mDateView.getLineHeight()
                + 8, mDateView.getLineHeight());
        SpannableStringBuilder textWithImageSpannable =
                new SpannableStringBuilder(textWithImageBuilder.toString());

        SmileyParser.CenteredImageSpan imageSpan =
                new SmileyParser.CenteredImageSpan(dropDownDrawable);
        // Nudges the centered arrow one unit vertically against the text.
        imageSpan.mYAdjustment = 1;
        textWithImageSpannable.setSpan(imageSpan,
                textWithImageBuilder.indexOf("%i"),
                textWithImageBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return textWithImageSpannable;
    }
}
