package com.velnenor.conversations.util.vcalendar;

/**
 * Class to hold definitions of constants used for the vCalendar standard.
 */
final class VCalendarConstants {
    /**
     * Separates tags and values.
     *
     * Example: "SUMMARY:Lunch"
     */
    public static final String SEPARATOR = ":";

    /**
     * Separates params from the tag.
     *
     * Example: "ATTENDEE;CUTYPE=INDIVIDUAL:..."
     */
    public static final String PARAMS_SEPARATOR = ";";

    /**
     * Indication that a value is an email.
     */
    public static final CharSequence ALFA = "@";

    /**
     * Start of a section.
     *
     * Example: "BEGIN:VEVENT"
     */
    public static final String BEGIN_TAG = "BEGIN";

    /**
     * End of a section.
     *
     * Example: "END:VCALENDAR"
     */
    public static final String END_TAG = "END";

    /**
     * The vCalendar version.
     *
     * Example: "VERSION:1.0"
     */
    public static final String VERSION_TAG = "VERSION";

    /**
     * The time zone.
     *
     * Example: "TZ:+0500"
     */
    public static final String TIME_ZONE_TAG = "TZ";

    public static final String DAYLIGHT_TAG = "DAYLIGHT";

    public static final String GEO_TAG = "GEO";

    public static final String PROD_ID_TAG = "PRODID";

    /**
     * A vCalendar file.
     */
    public static final String OBJECT_TYPE_VCALENDAR = "VCALENDAR";

    /**
     * An entry in the vCalendar.
     */
    public static final String OBJECT_TYPE_VEVENT = "VEVENT";

    /**
     * A todo list entry in the vCalendar.
     */
    public static final String OBJECT_TYPE_VTODO = "VTODO";
}
