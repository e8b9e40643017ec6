/*
 * Checks the team plug-in's read queries against players joined on a test server: the static
 * teamName lookup and the instance lookups for team name, same team, alliance, score and members.
 * Teams are built with the inherited team helper and settings are changed with setting. Alliances
 * and scores go through the same commands a player or the console types. The last test adds
 * members from four threads at once and counts the roster afterwards.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class TeamQueryTest extends ServerTest {

    @Test
    void staticTeamNameAnswersUntilThePluginIsDisabled() {
        StandInPlayer alice = server.join("Alice");
        team("Foxes", alice);
        assertEquals("Foxes", TeamPlugin.teamName(alice.getUniqueId()));
        // The static lookup answers only while the plug-in is enabled, so after disablePlugin it
        // returns null for a player who is still on a team.
        server.getPluginManager().disablePlugin(plugin);
        assertNull(TeamPlugin.teamName(alice.getUniqueId()));
    }

    @Test
    void queriesTellTeamsAlliesScoresAndMembers() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carol = server.join("Carol");
        UUID a = alice.getUniqueId(), b = bob.getUniqueId(), c = carol.getUniqueId(), eve = server.join("Eve").getUniqueId();
        team("Foxes", alice, bob);
        team("Wolves", carol);
        assertNull(TeamPlugin.teamName(eve));
        assertEquals("Wolves", plugin.teamNameOf(c));
        assertNull(plugin.teamNameOf(eve));
        assertTrue(plugin.sameTeam(a, b));
        assertFalse(plugin.sameTeam(a, c));
        assertFalse(plugin.sameTeam(eve, eve), "two loners share no team");

        assertFalse(plugin.allied(a, c));
        // An alliance needs both sides, a request with ally and a reply with ally accept; after
        // that it holds for every member pair, so Bob counts even though Alice asked.
        alice.command("team ally Wolves");
        carol.command("team ally accept Foxes");
        assertTrue(plugin.allied(b, c));
        assertFalse(plugin.allied(a, b), "teammates are not allies");
        assertFalse(plugin.allied(a, eve));
        // Turning allies.enabled off makes allied false even for an alliance that was already
        // accepted.
        setting("allies.enabled", false);
        assertFalse(plugin.allied(b, c));

        server.getConsoleSender().command("team admin score Foxes set 25");
        assertEquals(25, plugin.teamScoreOf(b));
        assertEquals(0, plugin.teamScoreOf(eve));
        // Members come back in the order they joined, and a player on no team gets an empty list
        // rather than null.
        assertEquals(List.of(a, b), plugin.teamMembersOf(b));
        assertEquals(List.of(), plugin.teamMembersOf(eve));

        restart();
        assertEquals("Foxes", TeamPlugin.teamName(b));
        assertTrue(plugin.sameTeam(a, b));
    }

    @Test
    void membersAddedFromSeveralThreadsAtOnceAreAllOnTheRoster() throws InterruptedException {
        Team foxes = team("Foxes", server.join("Alice"));
        ExecutorService threads = Executors.newFixedThreadPool(4);
        for (int i = 0; i < 2000; i++) {
            UUID member = UUID.randomUUID();
            // Each task adds a fresh random UUID, so 2000 distinct members plus Alice make 2001,
            // and an update lost under contention would leave fewer.
            threads.execute(() -> plugin.teams().addMember(foxes, member, "Member", Set.of()));
        }
        threads.shutdown();
        // awaitTermination returns false if the pool is still busy after 30 seconds, which fails
        // the test instead of counting a partial roster.
        assertTrue(threads.awaitTermination(30, TimeUnit.SECONDS));
        assertEquals(2001, foxes.members().size());
    }
}
