package com.chat.uikit.redpacket;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public abstract class MoneyUtils {
    public static String formatYuanWithSymbol(long cents) {
        // Example: 12345 gives "¥123.45" and -50 gives "¥-0.50"; the sign is written apart, as the
        // whole part of an amount under one yuan is 0.
        return String.format(Locale.CHINA, "¥%s%d.%02d", cents < 0 ? "-" : "", Math.abs(cents / 100L), Math.abs(cents % 100L));
    }

    public static String formatYuan(long cents) {
        return String.format(Locale.CHINA, "%s%d.%02d", cents < 0 ? "-" : "", Math.abs(cents / 100L), Math.abs(cents % 100L));
    }

    /**
     * Exact conversion: "100.5" gives 10050. Extra decimals and values beyond long range throw
     * ArithmeticException.
     */
    public static long parseYuanToCents(String yuan) {
        return new BigDecimal(yuan.trim())
                .movePointRight(2)
                .setScale(0, RoundingMode.UNNECESSARY)
                .longValueExact();
    }
}
