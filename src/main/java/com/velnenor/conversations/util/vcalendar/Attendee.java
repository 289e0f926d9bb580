/*
 * Holds one attendee's name and email, plus the raw parameter text that VObject assigns to
 * mParams.
 */
package com.velnenor.conversations.util.vcalendar;

/**
 * Class used to hold information about an attendee in a vCalendar.
 */
final class Attendee {
    String mParams;
    private String mName;
    private String mEmail;

    Attendee() {
        mName = null;
        mEmail = null;
        mParams = null;
    }

    /**
     * Text before '<' is the name and text between '<' and '>' the email; without '<', an '@'
     * makes the whole value an email, otherwise a name.
     */
    public final void setData(String data) {
        if (data.contains("<")) {
            mEmail = data.substring(data.indexOf("<") + 1,
                    data.indexOf(">"));
            mName = data.substring(0, data.indexOf("<"));
        } else if (data.contains(VCalendarConstants.ALFA)) {
            mEmail = data;
        } else {
            mName = data;
        }
    }
}
