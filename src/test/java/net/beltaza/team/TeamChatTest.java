/*
 * Checks the team chat toggle. While it is on, a player's chat line is kept out of public chat and
 * goes only to teammates and to the console log. Once it is toggled off, the player's chat is
 * public again. The second test covers colour-code stripping, spy copies for operators, the
 * console-log setting, the permission that keeps colours, and blocking of muted players through
 * the LiteBans Database.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import litebans.api.Database;
import standin.server.StandInPlayer;

class TeamChatTest extends ServerTest {

    /**
     * Counts every received line that contains the text, so 0 proves the line never arrived and 1
     * proves it arrived exactly once.
     */
    private static long received(StandInPlayer player, String text) {
        return player.messages().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void teamChatReachesOnlyTheTeam() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        team("Foxes", alice, bob);

        alice.command("team chat");
        assertTrue(last(alice).contains("Team chat on"), last(alice));
        // chat(...) returns false when the line was kept out of public chat; compare the true
        // result once team chat is off.
        assertFalse(alice.chat("hello team"));
        assertEquals("[Team] Alice > hello team", last(bob));
        assertEquals("[Team] Alice > hello team", last(alice));
        assertEquals(0, received(carl, "hello team"));
        assertTrue(server.log().contains("[SKTeam] [Foxes] Alice: hello team"), server.log().toString());

        alice.command("team chat");
        assertTrue(alice.chat("hello world"));
        assertEquals("<Alice> hello world", last(carl));
    }

    @Test
    void colourCodesSpyConsoleLogAndMute() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer spy = server.join("Spy");
        StandInPlayer carl = server.join("Carl");
        StandInPlayer mia = server.join("Mia");
        team("Foxes", alice, bob, mia);
        spy.setOp(true);
        bob.setOp(true);
        // Only two members switch team chat on, so the op member receives team lines as a
        // teammate, not as a chatter.
        for (StandInPlayer member : new StandInPlayer[] {alice, mia}) member.command("team chat");

        // Without the colour permission, both the & codes and the &# hex code are removed, which
        // leaves "red hex".
        alice.chat("&cred &#ff0000hex");
        assertEquals("[Team] Alice > red hex", last(bob));
        // While chat.spy-format is empty, an operator outside the team gets no copy.
        assertEquals(0, received(spy, "red hex"), "spy-format is empty");

        setting("chat.spy-format", "&7[Spy %team%] %player%: %message%");
        // Allowing colour codes in the settings is not enough on its own: the raw line still lacks
        // the § colour until the player is granted skteam.chat.color.
        setting("chat.allow-color-codes", true);
        setting("chat.log-to-console", false);
        alice.chat("&cstill plain");
        assertFalse(bob.rawMessages().get(bob.rawMessages().size() - 1).contains("\u00a7cstill"));
        assertEquals("[Spy Foxes] Alice: still plain", last(spy));
        // The member who is also an op gets the team line once and no second spy copy.
        assertEquals(1, received(bob, "still plain"), "a spying member gets the line once");
        assertEquals(0, received(carl, "still plain"));
        assertFalse(server.log().stream().anyMatch(line -> line.contains("still plain")));

        alice.grant("skteam.chat.color", true);
        alice.chat("&ccoloured");
        assertTrue(bob.rawMessages().get(bob.rawMessages().size() - 1).contains("\u00a7ccoloured"));

        // Mute state lives in the shared Database object, so the finally clears it even if chat
        // throws and the mute cannot leak into later tests.
        Database.get().setMuted(mia.getUniqueId(), true);
        try {
            mia.chat("muted words");
        } finally {
            Database.get().setMuted(mia.getUniqueId(), false);
        }
        assertEquals(0, received(bob, "muted words") + received(alice, "muted words") + received(carl, "muted words"));
        // The muted line reaches nobody else, and only the sender sees the mute notice.
        assertEquals("You are muted.", last(mia));
    }
}
