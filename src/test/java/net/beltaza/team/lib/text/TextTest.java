/*
 * Checks Text's static helpers. apply fills %key% placeholders in one pass, chat turns & colour
 * codes and &# hex colours into section-sign codes, and strip removes codes in both forms. apply
 * and strip return an empty string for null.
 */
package net.beltaza.team.lib.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TextTest {

    @Test
    void applyReplacesKnownKeysOnce() {
        assertEquals("Alice paid $5 (%unknown%)",
                Text.apply("%player% paid %amount% (%unknown%)", Map.of("player", "Alice", "amount", "$5")));
        // Replacement runs once, so the %player% put in for %name% is not itself replaced.
        assertEquals("hi %player%", Text.apply("hi %name%", Map.of("name", "%player%", "player", "Bob")));
        assertEquals("", Text.apply(null, Map.of()));
    }

    @Test
    void chatTurnsCodesAndHexColoursIntoSectionSigns() {
        // &L becomes a lower-case l code, so codes are matched in either case.
        assertEquals("\u00a7aGreen \u00a7lBold \u00a7rplain", Text.chat("&aGreen &LBold &rplain"));
        assertEquals("\u00a7x\u00a71\u00a72\u00a7a\u00a7b\u00a73\u00a74Hex", Text.chat("&#12AB34Hex"));
        // Text that is not a valid code, such as &g, a lone & or a hex code with five digits, is
        // left as typed.
        assertEquals("Tom &g & Jerry &#12345", Text.chat("Tom &g & Jerry &#12345"));
    }

    @Test
    void stripRemovesEveryCodeInBothForms() {
        assertEquals("Green Hex Bold", Text.strip("&aGreen &#12ab34Hex \u00a7lBold"));
        assertEquals("Hex", Text.strip(Text.chat("&#12AB34Hex")));
        assertEquals("Tom & Jerry", Text.strip("Tom & Jerry"));
        assertEquals("", Text.strip(null));
    }
}
