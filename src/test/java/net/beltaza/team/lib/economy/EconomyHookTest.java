/*
 * Checks EconomyHook's static helpers. parseAmount reads a positive number with an optional k or m
 * suffix in either case and returns -1 for anything else. format always prints two decimals with
 * comma grouping, whatever the default locale.
 */
package net.beltaza.team.lib.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class EconomyHookTest {

    @Test
    void parseAmountTakesNumbersAndSuffixes() {
        assertEquals(250.0, EconomyHook.parseAmount("250"));
        assertEquals(12.5, EconomyHook.parseAmount(" 12.5 "));
        assertEquals(0.5, EconomyHook.parseAmount(".5"));
        assertEquals(10_000.0, EconomyHook.parseAmount("10k"));
        assertEquals(1_500.0, EconomyHook.parseAmount("1.5K"));
        assertEquals(2_000_000.0, EconomyHook.parseAmount("2m"));
    }

    @Test
    void parseAmountRefusesWhatIsNotAPositiveAmount() {
        // A run of 400 nines is too large for a finite double, so it is refused just like the
        // literals NaN and Infinity.
        for (String text : new String[] {"", "0", "0k", "-5", "abc", "k", "10x", "1.2.3", "NaN", "Infinity", "9".repeat(400)}) {
            assertEquals(-1.0, EconomyHook.parseAmount(text), text);
        }
    }

    @Test
    void formatUsesTwoDecimalsAndCommasOnEveryLocale() {
        Locale before = Locale.getDefault();
        // The German locale groups with dots and uses a comma for decimals, so the expected output
        // shows that format ignores the default; finally restores the default for other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1,234,567.50", EconomyHook.format(1_234_567.5));
            assertEquals("0.00", EconomyHook.format(0));
            assertEquals("-3.00", EconomyHook.format(-3));
        } finally {
            Locale.setDefault(before);
        }
    }
}
