/*
 * Converts between raw byte counts and human-readable sizes in binary units, where each step up is
 * a factor of 1024. The two static methods share no state: formatBytes turns a count into text,
 * and parseBytes reads a plain number or digits followed by a unit letter.
 */
package com.peldavik.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ByteSizes {

    public static String formatBytes(final long bytes) {
        int order = 0;
        long co = 1;
        // Grows co by 1024 while the value still holds at least one whole next unit, so order ends
        // as the largest unit that fits. For 1536, co becomes 1024 and order becomes 1, then
        // 1536/1048576 is 0 and the loop stops.
        while(true) {
            // The positive check stops the loop once co*1024 wraps past the long range, which caps
            // order at 6. A negative count never passes the division test and stays at order 0.
            if ((co * 1024) > 0 && (bytes/(co * 1024)) > 0) {
                co = (co * 1024);
                ++order;
            } else {
                break;
            }
        }
        // Dividing as a double keeps the fraction, so 1536 gives 1.5 and then "1.50 KiB".
        final double v = (double)bytes/co;
        switch(order) {
            case 0: return bytes + " bytes";
            case 1: return String.format("%.2f KiB", v);
            case 2: return String.format("%.2f MiB", v);
            case 3: return String.format("%.2f GiB", v);
            case 4: return String.format("%.2f TiB", v);
            case 5: return String.format("%.2f PiB", v);
            case 6: return String.format("%.2f EiB", v);
            default: assert false: "order " + order + " for " + bytes;
                return v + " bytes";
        }
    }

    public static long parseBytes(final String bytesOrVolume) throws NumberFormatException {
        try {
            // Plain digits, including a leading minus sign, return here unchanged.
            return Long.parseLong(bytesOrVolume);
        } catch (NumberFormatException e) {
            // not a plain number, try a value with a unit suffix
        }

        // matches() takes the whole text as digits then letters, so "1.5g" is refused. Only the
        // first letter picks the unit, so "10gb" yields 10 GiB, while only a lone "b" means plain bytes.
        final Pattern pattern = Pattern.compile("(\\d+)([mbgtMBGT]+)");
        final Matcher matcher = pattern.matcher(bytesOrVolume);
        if (!matcher.matches() || matcher.groupCount() != 2) {
            throw new NumberFormatException("Invalid bytes " + bytesOrVolume);
        }
        // For "3m" the number is 3 and the first letter is m, so the result is 3 * 1048576 =
        // 3145728.
        if (matcher.group(2).toLowerCase().startsWith("t")) {
            return Long.parseLong(matcher.group(1)) * (1024L * 1024 * 1024 * 1024);
        } else if (matcher.group(2).toLowerCase().startsWith("g")) {
            return Long.parseLong(matcher.group(1)) * (1024L * 1024 * 1024);
        } else if (matcher.group(2).toLowerCase().startsWith("m")) {
            return Long.parseLong(matcher.group(1)) * (1024L * 1024);
        } else if (matcher.group(2).toLowerCase().equals("b")) {
            return Long.parseLong(matcher.group(1));
        } else {
            throw new NumberFormatException("Invalid bytes " + bytesOrVolume);
        }
    }

}
