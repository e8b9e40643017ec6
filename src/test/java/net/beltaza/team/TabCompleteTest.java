/*
 * Checks what /team tab completion offers players and the console at each argument position.
 * Suggestions depend on who asks, on operator status, on team membership, pending invites and
 * alliances, and on the confirm-disband setting. Expected lists are compared in order, except the
 * team names in the ally list, which are compared as a set.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.server.StandInConsole;
import standin.server.StandInPlayer;

class TabCompleteTest extends ServerTest {

    @Test
    void completesSubcommandsAndInviteCandidates() {
        StandInPlayer alice = server.join("Alice");
        server.join("Carol");
        team("Foxes", alice);
        // The upper-case "I" still matches, giving invite and info in that order.
        assertEquals(List.of("invite", "info"), server.tabComplete(alice, "team I"));
        // Only Carol is offered: Alice is in her own team.
        assertEquals(List.of("Carol"), server.tabComplete(alice, "team invite "));
    }

    @Test
    void adminEntriesOnlyForAdminsAndFromTheConsole() {
        StandInPlayer alice = server.join("Alice");
        team("Foxes", alice, server.join("Bob"));
        // Without operator status Alice sees no admin or reload entries, and admin arguments give
        // nothing.
        assertFalse(server.tabComplete(alice, "team ").contains("admin"));
        assertFalse(server.tabComplete(alice, "team ").contains("reload"));
        assertEquals(List.of(), server.tabComplete(alice, "team admin "));
        alice.setOp(true);
        assertTrue(server.tabComplete(alice, "team ").containsAll(List.of("reload", "admin", "help")));

        StandInConsole console = server.getConsoleSender();
        // The console gets nothing at the first argument yet gets the admin subcommands after
        // "admin".
        assertEquals(List.of(), server.tabComplete(console, "team "));
        assertEquals(List.of("list", "info", "disband", "kick", "leader", "rename", "score"),
                server.tabComplete(console, "team admin "));
        // The prefix "f" matches Foxes regardless of case, and "foxes" below finds the team to
        // list its members.
        assertEquals(List.of("Foxes"), server.tabComplete(console, "team admin kick f"));
        assertEquals(List.of("Alice", "Bob"), server.tabComplete(console, "team admin leader foxes "));
        assertEquals(List.of("set", "add"), server.tabComplete(console, "team admin score Foxes "));
        assertEquals(List.of("confirm"), server.tabComplete(console, "team admin disband Foxes c"));
        // An unknown team gives nothing, and list takes no argument.
        assertEquals(List.of(), server.tabComplete(console, "team admin kick Nobody "));
        assertEquals(List.of(), server.tabComplete(console, "team admin list "));
    }

    @Test
    void candidatesFollowTeamsInvitesAndAlliances() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer carol = server.join("Carol");
        StandInPlayer dan = server.join("Dan");
        StandInPlayer eve = server.join("Eve");
        team("Foxes", alice, server.join("Bob"));
        team("Wolves", carol);
        team("Bears", dan);
        // Bob is a teammate, Carol and Dan lead other teams and Alice is herself, so only Eve is
        // left.
        assertEquals(List.of("Eve"), server.tabComplete(alice, "team invite "), "no teammate, member of another team or self");
        assertEquals(List.of("Eve"), server.tabComplete(alice, "team invite e"));
        assertEquals(List.of("Bob"), server.tabComplete(alice, "team kick "));
        // Join offers only teams that have invited Eve, so nothing until Alice invites her.
        assertEquals(List.of(), server.tabComplete(eve, "team join "));
        alice.command("team invite Eve");
        assertEquals(List.of("Foxes"), server.tabComplete(eve, "team join "));

        assertEquals(List.of(), server.tabComplete(eve, "team ally "), "nothing without a team");
        List<String> ally = server.tabComplete(alice, "team ally ");
        // The seven subcommands come first in fixed order; the team names after them may come in
        // any order.
        assertEquals(List.of("accept", "deny", "remove", "request", "list", "pvp", "chat"), ally.subList(0, 7));
        assertEquals(Set.of("Wolves", "Bears"), Set.copyOf(ally.subList(7, ally.size())));
        assertEquals(List.of("Wolves"), server.tabComplete(alice, "team ally request w"));
        // Accept and deny offer only teams with a pending request to Foxes, so Wolves appears once
        // Carol asks.
        assertEquals(List.of(), server.tabComplete(alice, "team ally accept "));
        carol.command("team ally Foxes");
        assertEquals(List.of("Wolves"), server.tabComplete(alice, "team ally accept "));
        assertEquals(List.of("Wolves"), server.tabComplete(alice, "team ally deny "));
        alice.command("team ally accept Wolves");
        // Once allied, Wolves moves to remove and drops out of request, leaving Bears.
        assertEquals(List.of("Wolves"), server.tabComplete(alice, "team ally remove "));
        assertEquals(List.of("Bears"), server.tabComplete(alice, "team ally request "));
        assertEquals(List.of(), server.tabComplete(alice, "team ally remove Wolves "));
    }

    @Test
    void completesAmountsConfirmAndTopModes() {
        StandInPlayer alice = server.join("Alice");
        team("Foxes", alice);
        assertEquals(List.of("all", "100", "1000", "10k"), server.tabComplete(alice, "team deposit "));
        // The prefix "1" drops "all" and keeps the three numbers.
        assertEquals(List.of("100", "1000", "10k"), server.tabComplete(alice, "team withdraw 1"));
        assertEquals(List.of(), server.tabComplete(alice, "team deposit 10 "));
        assertEquals(List.of("confirm"), server.tabComplete(alice, "team disband "));
        assertEquals(List.of("members", "menu"), server.tabComplete(alice, "team top M"));
        setting("teams.confirm-disband", false);
        // With confirmation off, disband has no confirm to offer.
        assertEquals(List.of(), server.tabComplete(alice, "team disband "));
    }

}
