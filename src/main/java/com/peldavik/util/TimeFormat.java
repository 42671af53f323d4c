/*
 * Formats epoch milliseconds as text using a caller-supplied DateTimeFormatter.
 */
package com.peldavik.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class TimeFormat {

    private final static DateTimeFormatter minuteFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmZ")
            .withLocale(Locale.ENGLISH);

    private final static DateTimeFormatter secondFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")
            .withLocale(Locale.ENGLISH);

    public static String formatEpochMillis(final long epochMillis,
                                           DateTimeFormatter formatter) {

        // The instant is placed in the JVM's default time zone, so the same millis can give
        // different text on machines with different zone settings.
        return Instant.ofEpochMilli(epochMillis)
                .atZone(ZoneId.systemDefault()).format(formatter);
    }
}
