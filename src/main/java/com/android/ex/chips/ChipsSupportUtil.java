package com.android.ex.chips;

/**
 * This class was created to implement
 * com.android.ex.chips support in the chips module with minimum changes to the
 * existing com.android.ex.chips code base to support it.
 */
public final class ChipsSupportUtil {
    /**
     * Holds the one client-supplied implementation. While it is null, every accessor below returns
     * a default (null tag, false checks) instead of throwing.
     */
    private static ChipsSupportInterface sChipsSupportInterface;

    /**
     * Used to set an instance of a class that implements the
     * {@link ChipsSupportInterface} to implement the support features needed
     * by the {@link com.android.ex.chips} framework
     *
     * @param chipsSupportInterface An instance of a class that implements {@link ChipsSupportInterface}
     */
    public static void setSupportInterface(ChipsSupportInterface chipsSupportInterface) {
        // Replaces any earlier interface, and null restores the defaults. Values already copied
        // into static finals, such as LogUtil's tag and debug flag, keep whatever was read when
        // that class was initialized.
        sChipsSupportInterface = chipsSupportInterface;
    }

    /**
     * Used to pull the package specific log string from logging util
     *
     * @return package specific log string
     */
    public static String getLogTag() {
        // Null when no interface is set, so anything logging with this tag must accept a null tag.
        return sChipsSupportInterface != null ? sChipsSupportInterface.getLogTag() : null;
    }

    /**
     * Used to determine if there is a Debug Build
     *
     * @return true if this is a debug build, false otherwise
     */
    public static boolean isDebugBuild() {
        // False without an interface, so debug-only logging stays off by default.
        return sChipsSupportInterface != null && sChipsSupportInterface.isDebugBuild();
    }

    /**
     * Used to determine if a query is an im contact.
     *
     * @param query name or phone or email to look up.
     * @return true if query contains an im contact, false otherwise
     */
    public static boolean isImContact(final String query) {
        // Without an interface, no query is treated as an im contact.
        return sChipsSupportInterface != null
                ? sChipsSupportInterface.isImContact(query) : false;
    }

    /**
     * Used to determine if a string is a phone number
     *
     * @param text string to be evaluated
     * @return true if the string is a phone number, false otherwise
     */
    public static boolean isPhoneNumber(final String text) {
        // Without an interface, no text is treated as a phone number.
        return sChipsSupportInterface != null && sChipsSupportInterface.isPhoneNumber(text);
    }

    /**
     * Used to determine if a string is an email address
     *
     * @param text string to be evaluated
     * @return true if the string is an email address, false otherwise
     */
    public static boolean isEmailAddress(final String text) {
        // Without an interface, no text is treated as an email address.
        return sChipsSupportInterface != null
                ? sChipsSupportInterface.isEmailAddress(text) : false;
    }

    /**
     * An interface that should be implemented by an API client
     * app library that needs uses the com.android.ex.chips framework
     */
    public interface ChipsSupportInterface {
        /**
         * Returns a String to be used as a log tag
         *
         * @return Log tag
         */
        public String getLogTag();

        /**
         * Used to determine if this is a debug build. This method will have to be implemented by a
         * class that extends ChipsSupportInterface.
         *
         * @return true if this is a debug build, false otherwise.
         */
        public boolean isDebugBuild();

        /**
         * Determines if a query string is an im contact
         *
         * @param query String to be evaluated
         * @return true if the query string is an im contact, false otherwise
         */
        public boolean isImContact(String query);

        /**
         * Determines if a string is a phone number
         *
         * @param text string to be evaluated
         * @return true if this string is a phone number, false otherwise.
         */
        public boolean isPhoneNumber(String text);

        /**
         * Determines if a string is an email address
         *
         * @param address string to be evaluated
         * @return true if this string is an email address, false otherwise.
         */
        public boolean isEmailAddress(String address);
    }
}
