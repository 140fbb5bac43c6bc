package com.ralratia.lib.util;

import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.ralratia.lib.core.messages.ProblemReportInterface;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import timber.log.Timber;

public class TimeZoneUtil {

    public static final TimeZone UNKNOWN_FALLBACK_TIMEZONE;
    static {
        // The platform returns its fallback zone for an unknown ID, so this holds that fallback
        // for later ID comparison.
        UNKNOWN_FALLBACK_TIMEZONE = TimeZone.getTimeZone("Illegal/InvalidDummy");
    }

    /**
     * Construct a {@link TimeZone} object like {@link TimeZone#getTimeZone(String)} does, but reject unknown IDs.
     * An ID that resolves to the fallback time zone {@link #UNKNOWN_FALLBACK_TIMEZONE} is treated as unknown,
     * unless it is that fallback ID itself.
     * @param id a TimeZone ID.
     * @return the specified TimeZone (never null)
     * @throws IllegalArgumentException iff the supplied id is unknown
     */
    public static TimeZone getTimeZone(String id) throws IllegalArgumentException {
        TimeZone tz = TimeZone.getTimeZone(id);
        // Use the returned time zone unless it is the fallback for an unknown ID
        if (UNKNOWN_FALLBACK_TIMEZONE.getID().equalsIgnoreCase(tz.getID() ) && ! UNKNOWN_FALLBACK_TIMEZONE.getID().equalsIgnoreCase(id) )
            throw new IllegalArgumentException("Invalid time zone id: " + id);
        return tz;
    }

    /**
     * Calculates the number of milliseconds since a given server time.
     *
     * As a server can be in a different time zone than a client,
     * the server time has to be converted to the client time first before
     * we can calculate the time difference.
     *
     * All times (including the current time on the device) are compared
     * at the same absolute value in UTC.
     */
    public static long getTimeSinceServerTime(final String serverTimeZoneID, final long serverTimeUTC) {
        TimeZone utcTZ = TimeZone.getTimeZone("UTC");
        TimeZone serverTZ = getTimeZone(serverTimeZoneID);
        // The UTC offset is zero, so this subtracts the server zone's offset at that instant. For
        // example, for a zone at UTC+10 it subtracts 36,000,000 ms.
        final long serverTimeAsUTC = serverTimeUTC + utcTZ.getOffset(serverTimeUTC) - serverTZ.getOffset(serverTimeUTC);
        // Positive when the server time is in the past, and only as accurate as the device clock.
        final long deltaMillis = System.currentTimeMillis() - serverTimeAsUTC;
        return deltaMillis;
    }

    /**
     * Returns the time zone if equal in all fleets or null otherwise
     * @param all Collection of fleets
     * @return a {@link TimeZone} or null
     */
    public static TimeZone getTimeZoneIfUnique(Collection<PFleet> all, ProblemReportInterface reportService) {

        TimeZone timeZone = null;

        // A null or empty collection gives null.
        if (all!=null && all.size()!=0) {

            final Set<String> checked = new HashSet<>();

            for (PFleet fleet : all) {
                String tzID = fleet.getTimeZone();

                // timeZone is null for the first fleet and also after an unknown reference ID, so
                // the next fleet's ID becomes the reference.
                if (timeZone == null) {
                    try {
                        timeZone = TimeZoneUtil.getTimeZone(tzID);
                    } catch (IllegalArgumentException e) {
                        String message = String.format(Locale.getDefault(), "Client device does not know about timeZoneID=\"%s\" for fleetId=%d fleetName=\"%s\"", tzID, fleet.getFleetId(), fleet.getName());
                        Timber.w(message);
                        reportService.sendProblemReport(message, e, new Date());
                        timeZone = null;
                    }
                    checked.add(tzID);
                } else {
                    // IDs already compared or reported are skipped. Unknown IDs after the
                    // reference are reported but do not force a null result.
                    if (! checked.contains(tzID) ) {
                        try {
                            TimeZone tz = TimeZoneUtil.getTimeZone(tzID);
                            // hasSameRules compares offsets and daylight-saving rules, not IDs, so
                            // different IDs with identical rules count as the same zone.
                            if (timeZone.hasSameRules(tz)) {
                                checked.add(tzID);
                            } else {
                                // timezones not equal - return null
                                timeZone = null;
                                break;
                            }
                        } catch (IllegalArgumentException e) {
                            String message = String.format(Locale.getDefault(), "Client device does not know about timeZoneID=\"%s\" for fleetId=%d fleetName=\"%s\"", tzID, fleet.getFleetId(), fleet.getName());
                            Timber.w(message);
                            reportService.sendProblemReport(message, e, new Date());
                            checked.add(tzID);   // otherwise following error message here for the same tzID
                        }
                    }
                }
            }

        }

        return timeZone;
    }

}
