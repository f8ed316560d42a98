// Stand-in for the remote record server: the conversions it offers to iconv and oconv. D: dates
// as days since 31 Dec 1967 ("12 DEC 2026", or "12/12/2026" for D/ and D4/, "12/12/26" for D2/);
// MT: times as seconds since midnight ("13:05", "13:05:09" for MTS); MCU and MCL: upper and
// lower case. An unknown code gives the source back; a source that is not valid gives "".
package com.belrevan.stubs.jcml;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

final class JcmlConversions {

    static final LocalDate DAY_ZERO = LocalDate.of(1967, 12, 31);

    static long today() {
        return ChronoUnit.DAYS.between(DAY_ZERO, LocalDate.now());
    }

    private static DateTimeFormatter dateFormat(String code) {
        String rest = code.substring(1);
        boolean twoDigits = rest.startsWith("2");
        String sep = rest.replaceAll("^[0-9]", "");
        if (sep.isEmpty()) {
            return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("dd MMM yyyy").toFormatter(Locale.ENGLISH);
        }
        return DateTimeFormatter.ofPattern("MM'" + sep.charAt(0) + "'dd'" + sep.charAt(0) + "'" + (twoDigits ? "yy" : "yyyy"));
    }

    private static DateTimeFormatter timeFormat(String code) {
        return DateTimeFormatter.ofPattern(code.toUpperCase().startsWith("MTS") ? "HH:mm:ss" : "HH:mm");
    }

    static String oconv(String source, String code) {
        String c = code.toUpperCase();
        try {
            if (c.startsWith("D")) {
                return DAY_ZERO.plusDays(Long.parseLong(source.trim())).format(dateFormat(c)).toUpperCase();
            } else if (c.startsWith("MT")) {
                return LocalTime.ofSecondOfDay(Long.parseLong(source.trim()) % 86400).format(timeFormat(c));
            }
        } catch (RuntimeException e) {
            return "";
        }
        return c.equals("MCU") ? source.toUpperCase() : c.equals("MCL") ? source.toLowerCase() : source;
    }

    static String iconv(String source, String code) {
        String c = code.toUpperCase();
        try {
            if (c.startsWith("D")) {
                return Long.toString(ChronoUnit.DAYS.between(DAY_ZERO, LocalDate.parse(source.trim(), dateFormat(c))));
            } else if (c.startsWith("MT")) {
                String t = source.trim();
                return Integer.toString(LocalTime.parse(t.length() == 5 ? t + ":00" : t).toSecondOfDay());
            }
        } catch (RuntimeException e) {
            return "";
        }
        return oconv(source, code);
    }
}
