/*
 * Covers the kick, leave and setleader commands as players type them, checking team membership,
 * the leader, member rights and the last chat line each player gets. Members added through the
 * team() helper start with no rights, so tests grant them with togglePermission or setPermissions.
 * setting() rewrites settings.yml and reloads mid-test to switch the leave and default-permission
 * rules.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class MemberCommandsTest extends ServerTest {

    @Test
    void theLeaderKicksAMember() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carol = server.join("Carol");
        team("Foxes", alice, bob, carol);
        // The lower-case "bob" still finds Bob, so member names are matched without regard to
        // case.
        alice.command("team kick bob");
        assertNull(teamOf(bob));
        assertTrue(last(bob).contains("removed from your team"), last(bob));
        assertTrue(last(carol).contains("Bob was removed from the team"), last(carol));
    }

    @Test
    void kickNeedsTheTeamRightAndSparesSelfAndLeader() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carol = server.join("Carol");
        StandInPlayer dave = server.join("Dave");
        Team foxes = team("Foxes", alice, bob, carol);

        // The checks run in turn: no right, then with MANAGE_MEMBERS the leader, self, a
        // non-member and a player without a team are each refused; a size of 3 shows none of them
        // went through.
        bob.command("team kick Carol");
        assertTrue(last(bob).contains("has not given you the right"), last(bob));
        plugin.teams().togglePermission(foxes, bob.getUniqueId(), TeamPerm.MANAGE_MEMBERS);
        bob.command("team kick Alice");
        assertTrue(last(bob).contains("leader cannot be kicked"), last(bob));
        bob.command("team kick Bob");
        assertTrue(last(bob).contains("cannot kick yourself"), last(bob));
        bob.command("team kick Dave");
        assertTrue(last(bob).contains("No member called Dave"), last(bob));
        dave.command("team kick Bob");
        assertTrue(last(dave).contains("not in a team"), last(dave));
        assertEquals(3, foxes.size());

        // Carol has no team right, so only operator status lets this kick succeed.
        carol.setOp(true);
        carol.command("team kick Bob");
        assertNull(teamOf(bob), "admins need no team right");
    }

    @Test
    void aMemberLeaves() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice, bob);
        bob.command("team leave");
        assertNull(teamOf(bob));
        assertTrue(last(bob).contains("You left your team"), last(bob));
        assertTrue(last(alice).contains("Bob left the team"), last(alice));
    }

    @Test
    void aLeaderLeavesOnlyByTheRules() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carol = server.join("Carol");
        StandInPlayer dave = server.join("Dave");
        // Carol is added before Bob, which makes her the longest-serving member after the leader.
        Team foxes = team("Foxes", alice, carol, bob);
        team("Bears", dave);

        // By default a leader must hand over the lead before leaving, so Alice stays.
        alice.command("team leave");
        assertTrue(last(alice).contains("Hand the lead to someone else first"), last(alice));
        assertSame(foxes, teamOf(alice));

        setting("teams.leader-must-transfer-before-leaving", false);
        alice.command("team leave");
        assertNull(teamOf(alice));
        assertEquals(carol.getUniqueId(), foxes.leader(), "the longest-serving member leads");
        // Searches all of Carol's messages, not just the last, because more lines can follow the
        // promotion.
        assertTrue(carol.messages().stream().anyMatch(m -> m.contains("You are now the leader")));
        assertTrue(last(bob).contains("Alice left the team"), last(bob));

        // Dave is alone in Bears, so there is nobody to promote and the team ends.
        dave.command("team leave");
        assertNull(plugin.teams().byName("bears"), "a lone leader's leave disbands");

        // With promotion off, the leader leaving disbands Foxes and removes Bob as well.
        setting("teams.auto-promote-on-leader-leave", false);
        carol.command("team leave");
        assertNull(plugin.teams().byName("foxes"));
        assertNull(teamOf(bob));
        assertTrue(last(bob).contains("Team Foxes has been disbanded"), last(bob));
    }

    @Test
    void theLeaderHandsOverTheLead() {
        // Set before the handover, so the former leader falls back to this default set instead of
        // keeping every right.
        setting("teams.default-member-permissions", List.of("HOME_USE"));
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        Team foxes = team("Foxes", alice, bob);
        alice.command("team setleader Bob");
        assertEquals(bob.getUniqueId(), foxes.leader());
        assertEquals(Set.of(TeamPerm.HOME_USE), foxes.member(alice.getUniqueId()).permissions());
        assertTrue(last(bob).contains("You are now the leader"), last(bob));
    }

    @Test
    void setLeaderRules() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carol = server.join("Carol");
        Team foxes = team("Foxes", alice, bob, carol);

        // The refusals are checked in turn: Bob is not leader, no name given, an unknown name, and
        // Alice naming herself in lower case.
        bob.command("team setleader Carol");
        assertTrue(last(bob).contains("Only the team leader"), last(bob));
        alice.command("team setleader");
        assertTrue(last(alice).contains("Usage: /team setleader"), last(alice));
        alice.command("team setleader Zed");
        assertTrue(last(alice).contains("No member called Zed"), last(alice));
        alice.command("team setleader alice");
        assertTrue(last(alice).contains("already leads"), last(alice));
        assertEquals(alice.getUniqueId(), foxes.leader());

        // Bob, an operator but not leader, passes Alice's lead to Carol; Alice drops to the
        // default HOME_USE while Bob's own MANAGE_MEMBERS stays unchanged.
        setting("teams.default-member-permissions", java.util.List.of("HOME_USE"));
        plugin.teams().setPermissions(foxes, bob.getUniqueId(), java.util.Set.of(TeamPerm.MANAGE_MEMBERS));
        bob.setOp(true);
        bob.command("team setleader Carol");
        assertEquals(carol.getUniqueId(), foxes.leader(), "admins may hand over another's lead");
        assertEquals(java.util.Set.of(TeamPerm.HOME_USE), foxes.member(alice.getUniqueId()).permissions());
        assertEquals(java.util.Set.of(TeamPerm.MANAGE_MEMBERS), foxes.member(bob.getUniqueId()).permissions());
    }
}
