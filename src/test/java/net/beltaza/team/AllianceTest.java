/*
 * Covers team alliances through player commands: request, accept, deny, crossing requests, the
 * allies.max-allies limit, removal and expiry, then the ally chat and ally PvP switches. Only team
 * admins may send or answer requests, and plain members are told they lack the right. Each test
 * builds teams with team(), where the first player leads, and checks both the last message each
 * player got and the state of the Team objects, which both sides of an alliance must agree on.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class AllianceTest extends ServerTest {

    @Test
    void requestAcceptedFormsTheAlliance() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer dan = server.join("Dan");
        StandInPlayer eve = server.join("Eve");
        Team foxes = team("Foxes", alice, bob);
        Team wolves = team("Wolves", dan, eve);

        alice.command("team ally request Wolves");
        assertTrue(last(alice).contains("Alliance request sent to Wolves"), last(alice));
        assertTrue(last(dan).contains("Alice of team Foxes asks for an alliance"), last(dan));
        // Eve is a plain member of Wolves, so the request notice reaches only Dan as leader.
        assertFalse(last(eve).contains("asks for an alliance"), "only team admins are asked");

        dan.command("team ally accept Foxes");
        assertTrue(foxes.isAlly(wolves) && wolves.isAlly(foxes));
        assertTrue(last(bob).contains("now allied with Wolves"), last(bob));
        assertTrue(last(eve).contains("now allied with Foxes"), last(eve));

        alice.clearReceived();
        alice.command("team ally list");
        // The header shows allies over the limit; 3 is the limit in effect before any setting
        // change in this test.
        assertEquals("[Team] Allies (1/3)", alice.messages().get(0));
        assertTrue(last(alice).startsWith("[Team] Wolves - leader Dan, 2 members"), last(alice));
    }

    @Test
    void requestRulesDenyRemoveLimitAndExpiry() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer dan = server.join("Dan");
        StandInPlayer gus = server.join("Gus");
        Team foxes = team("Foxes", alice, bob);
        Team wolves = team("Wolves", dan);
        Team bears = team("Bears", gus);

        bob.command("team ally request Wolves");
        assertTrue(last(bob).contains("has not given you the right"), last(bob));
        alice.command("team ally request");
        assertTrue(last(alice).contains("Usage: /team ally"), last(alice));
        alice.command("team ally request Foxes");
        assertTrue(last(alice).contains("cannot ally with itself"), last(alice));
        // A bare team name after "ally" acts as a request, so the explicit request after "team
        // ally Wolves" counts as a repeat.
        alice.command("team ally Nobody");
        assertTrue(last(alice).contains("no team called Nobody"), last(alice));

        alice.command("team ally Wolves");
        alice.command("team ally request Wolves");
        assertTrue(last(alice).contains("already asked Wolves"), last(alice));
        dan.command("team ally deny Foxes");
        assertTrue(last(alice).contains("Wolves turned down your alliance request"), last(alice));
        // Deny removes the open request, so a later accept finds nothing to accept.
        dan.command("team ally accept Foxes");
        assertTrue(last(dan).contains("no open request from Foxes"), last(dan));
        assertFalse(foxes.isAlly(wolves));

        alice.command("team ally request Wolves");
        // Wolves asks Foxes while Foxes' request to Wolves is still open, so the alliance forms at
        // once and both request lists are emptied.
        dan.command("team ally request Foxes");
        assertTrue(foxes.isAlly(wolves), "crossing requests form the alliance");
        assertTrue(wolves.allyRequests().isEmpty() && foxes.allyRequests().isEmpty());
        alice.command("team ally request Wolves");
        assertTrue(last(alice).contains("already allied with Wolves"), last(alice));

        // With the limit at 1, a request is refused when the asking team is full and also when the
        // target team is full.
        setting("allies.max-allies", 1);
        alice.command("team ally request Bears");
        assertTrue(last(alice).contains("Your team already has 1 allies"), last(alice));
        gus.command("team ally request Foxes");
        assertTrue(last(gus).contains("Foxes already has 1 allies"), last(gus));

        alice.command("team ally remove Wolves");
        assertFalse(foxes.isAlly(wolves) || wolves.isAlly(foxes));
        assertTrue(last(dan).contains("alliance with Foxes has ended (by Alice)"), last(dan));
        alice.command("team ally remove Wolves");
        assertTrue(last(alice).contains("not allied with Wolves"), last(alice));

        // The request from Bears is given a time already past; the accept below finds no open
        // request, so a request past its time counts as gone.
        plugin.teams().requestAlly(bears, foxes, System.currentTimeMillis() - 1);
        alice.clearReceived();
        alice.command("team ally list");
        // The header uses the limit of 1 still set, followed by the empty-list line.
        assertEquals(List.of("[Team] Allies (0/1)", "[Team] Your team has no allies."), alice.messages());
        alice.command("team ally accept Bears");
        assertTrue(last(alice).contains("no open request from Bears"), last(alice));
        assertFalse(foxes.isAlly(bears));
    }

    @Test
    void allyChatAndAllyPvp() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer dan = server.join("Dan");
        StandInPlayer carl = server.join("Carl");
        team("Foxes", alice);
        team("Wolves", dan);
        team("Bears", carl);
        alice.command("team ally Wolves");
        dan.command("team ally accept Foxes");

        // A blocked hit on an ally sends the attacker an action-bar notice; ally PvP lets hits
        // land only once both teams have switched it on.
        assertFalse(alice.hitBy(dan, "melee"));
        assertEquals(List.of("Alice is in an allied team."), dan.actionBars());
        alice.command("team ally pvp");
        assertTrue(last(alice).contains("PvP with allies is now on"), last(alice));
        assertFalse(alice.hitBy(dan, "arrow"), "only one side has ally PvP on");
        dan.command("team ally pvp");
        assertTrue(alice.hitBy(dan, "arrow"));

        // Team chat is turned on first, then ally chat; ally chat turns team chat off, so the two
        // modes exclude each other.
        alice.command("team chat");
        alice.command("team ally chat");
        assertTrue(last(alice).contains("Ally chat on"), last(alice));
        assertFalse(teamOf(alice).chatEnabled(alice.getUniqueId()));
        alice.chat("hi allies");
        // The sender sees the ally line too, Carl of Bears does not, and the server log tags it
        // with "+allies".
        assertEquals("[ALLY] Foxes Alice >> hi allies", last(dan));
        assertEquals("[ALLY] Foxes Alice >> hi allies", last(alice));
        assertFalse(carl.messages().stream().anyMatch(line -> line.contains("hi allies")));
        assertTrue(server.log().contains("[SKTeam] [Foxes +allies] Alice: hi allies"));

        // Switching to team chat turns ally chat off, so Dan no longer receives Alice's messages.
        alice.command("team chat");
        assertFalse(teamOf(alice).allyChatEnabled(alice.getUniqueId()));
        alice.chat("team only");
        assertFalse(dan.messages().stream().anyMatch(line -> line.contains("team only")));
    }
}
