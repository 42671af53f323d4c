/*
 * Tests how ByteSizes parses size strings with optional binary-unit suffixes and formats byte
 * counts in the largest unit that fits, and how TimeFormat renders epoch milliseconds in the
 * default zone.
 */
package com.peldavik.util;

import org.junit.Test;

import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class ByteSizesTest {

    @Test
    public void parsesPlainNumbersAndUnits() {
        assertEquals(1234L, ByteSizes.parseBytes("1234"));
        assertEquals(7L, ByteSizes.parseBytes("7b"));
        // Units are powers of 1024 in either case, with an optional trailing b, so 3m is 3 << 20 =
        // 3145728.
        assertEquals(3L << 20, ByteSizes.parseBytes("3m"));
        assertEquals(10L << 30, ByteSizes.parseBytes("10gb"));
        assertEquals(2L << 40, ByteSizes.parseBytes("2T"));
    }

    @Test
    public void rejectsInvalidSizes() {
        assertThrows(NumberFormatException.class, () -> ByteSizes.parseBytes("lots"));
        // A b placed before the unit letter and a fractional number both throw
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> ByteSizes.parseBytes("5bm"));
        assertThrows(NumberFormatException.class, () -> ByteSizes.parseBytes("1.5g"));
    }

    @Test
    public void formatsWithTheLargestFittingUnit() {
        assertEquals("1023 bytes", ByteSizes.formatBytes(1023));
        // String.format builds the expected text in the default locale, so the decimal separator
        // matches whatever the formatter uses.
        assertEquals(String.format("%.2f KiB", 1.5), ByteSizes.formatBytes(1536));
        // Long.MAX_VALUE is just under 2^63 bytes, which is 8 EiB, so it shows as 8.00; negative
        // counts stay in bytes.
        assertEquals(String.format("%.2f EiB", 8.0), ByteSizes.formatBytes(Long.MAX_VALUE));
        assertEquals("-5 bytes", ByteSizes.formatBytes(-5));
    }

    @Test
    public void formatsEpochMillisInTheDefaultZone() {
        final TimeZone saved = TimeZone.getDefault();
        try {
            // Fixing the zone to UTC makes 61000 ms render as 00:01:01+0000, and the saved zone is
            // restored in finally.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertEquals("1970-01-01T00:01:01+0000", TimeFormat.formatEpochMillis(61_000,
                    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
