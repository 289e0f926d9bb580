/*
 * Builds the ordered list of MMS access points a transaction may try. The list comes either from
 * querying the carrier APN table for the subscription's current operators or from one explicit
 * MMSC and proxy. Entries without an MMSC are dropped, so isMmscSet is true exactly when at least
 * one APN is kept. SendTransaction iterates the list and reorders it through moveApnToTop; the
 * copy-on-write list lets iteration run on a snapshot while the order changes.
 */
package com.velnenor.conversations.transaction;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.provider.Telephony;
import android.text.TextUtils;

import com.sonyericsson.conversations.util.SubscriptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The MMS access points a transaction may use: each one's MMSC and proxy, read from the carrier's
 * APN settings or given explicitly.
 */
public final class TransactionSettings {
    /**
     * Column order matters: the constructor reads type, MMSC, proxy and port by the indexes 0 to
     * 3.
     */
    private static final String[] APN_PROJECTION = {
            Telephony.Carriers.TYPE, Telephony.Carriers.MMSC,
            Telephony.Carriers.MMSPROXY, Telephony.Carriers.MMSPORT };

    /**
     * Tried in order; the one that worked last is moved to the top.
     */
    private final List<MmsApn> mApns = new CopyOnWriteArrayList<>();

    /**
     * One MMS access point.
     */
    public static final class MmsApn {
        final String mServiceCenter;
        final String mProxyAddress;
        final int mProxyPort;

        MmsApn(String serviceCenter, String proxyAddress, int proxyPort) {
            mServiceCenter = serviceCenter;
            mProxyAddress = proxyAddress;
            mProxyPort = proxyPort;
        }

        boolean isProxySet() {
            return !TextUtils.isEmpty(mProxyAddress);
        }
    }

    /**
     * Reads the current MMS access points of the subscription's operator.
     *
     * @param apnName Only the access point with this name, or null for all.
     */
    public TransactionSettings(Context context, int subId, String apnName) {
        List<String> args = new ArrayList<>();
        StringBuilder selection = new StringBuilder(Telephony.Carriers.CURRENT + " IS NOT NULL");
        String[] operators = SubscriptionUtil.getInstance().getSimOperator(subId);
        // For two operators and apnName mms, the selection becomes current IS NOT NULL AND numeric
        // IN (?,?) AND apn = ?, with the two operator codes and mms as its arguments; with no
        // operators the numeric filter is left out.
        if (operators.length > 0) {
            selection.append(" AND " + Telephony.Carriers.NUMERIC + " IN (")
                    .append(TextUtils.join(",", Collections.nCopies(operators.length, "?")))
                    .append(")");
            args.addAll(Arrays.asList(operators));
        }
        if (apnName != null) {
            selection.append(" AND " + Telephony.Carriers.APN + " = ?");
            args.add(apnName.trim());
        }
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                Telephony.Carriers.CONTENT_URI, APN_PROJECTION, selection.toString(),
                args.toArray(new String[0]), null);
        // A null cursor leaves the list empty, so isMmscSet reports false.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                if (isMmsApnType(cursor.getString(0))) {
                    String port = cursor.getString(3);
                    // Port 80 is used when the port is empty or not a number, while a value such
                    // as " 8080 " is trimmed and parsed to 8080.
                    int proxyPort = 80;
                    if (!TextUtils.isEmpty(port)) {
                        try {
                            proxyPort = Integer.parseInt(port.trim());
                        } catch (NumberFormatException e) {
                            proxyPort = 80;
                        }
                    }
                    addApn(cursor.getString(1), cursor.getString(2), proxyPort);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Settings with one access point given explicitly.
     */
    public TransactionSettings(String mmscUrl, String proxyAddress, int proxyPort, int subId) {
        addApn(mmscUrl, proxyAddress, proxyPort);
    }

    /**
     * The MMSC and the proxy are trimmed; a null proxy stays null, and isProxySet treats it as no
     * proxy.
     */
    private void addApn(String mmsc, String proxyAddress, int proxyPort) {
        if (!TextUtils.isEmpty(mmsc)) {
            mApns.add(new MmsApn(mmsc.trim(), proxyAddress == null ? null : proxyAddress.trim(),
                    proxyPort));
        }
    }

    /**
     * An empty type serves every kind of traffic.
     */
    private static boolean isMmsApnType(String types) {
        if (TextUtils.isEmpty(types)) {
            return true;
        }
        // Types are a comma-separated list matched entry by entry: "default, MMS" matches after
        // trimming and ignoring case, while "default,supl" does not.
        for (String type : types.split(",")) {
            type = type.trim();
            if (type.equalsIgnoreCase("mms") || type.equals("*")) {
                return true;
            }
        }
        return false;
    }

    List<MmsApn> getApns() {
        return mApns;
    }

    /**
     * remove compares by identity because MmsApn does not override equals, and an APN that is not
     * in the list is not re-added. Synchronized so two concurrent moves cannot both remove and
     * insert the same entry.
     */
    synchronized void moveApnToTop(MmsApn apn) {
        if (mApns.remove(apn)) {
            mApns.add(0, apn);
        }
    }

    public boolean isMmscSet() {
        return !mApns.isEmpty();
    }
}
