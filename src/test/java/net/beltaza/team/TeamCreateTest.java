/*
 * Checks /team create: the new team is stored with its creator as leader, it survives restart(),
 * and it can be found by a lower-case name. The second test checks that invalid names are refused
 * and that the teams.create-cost setting is charged.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class TeamCreateTest extends ServerTest {

    @Test
    void createdTeamIsStoredAndSurvivesARestart() {
        StandInPlayer alice = server.join("Alice");
        alice.command("team create Foxes");
        Team team = teamOf(alice);
        assertNotNull(team);
        assertEquals("Foxes", team.name());
        assertTrue(last(alice).contains("Foxes"), last(alice));

        restart();
        // The lookup by "foxes" finds the team created as "Foxes", and the leader is still set
        // after the restart.
        assertEquals(alice.getUniqueId(), plugin.teams().byName("foxes").leader());
    }

    @Test
    void nameRulesAndCost() {
        StandInPlayer alice = server.join("Alice");
        // Each of these three names is refused, so the player is still without a team afterwards.
        alice.command("team create ab");
        alice.command("team create way_too_long_a_name");
        alice.command("team create bad.name");
        assertNull(teamOf(alice));

        // With a cost of 100 and no money the command fails; with 150 it succeeds, and 150 - 100 =
        // 50 remains.
        setting("teams.create-cost", 100.0);
        alice.command("team create Foxes");
        assertNull(teamOf(alice), "cannot afford");
        vault.setBalance(alice.getUniqueId(), 150);
        alice.command("team create Foxes");
        assertNotNull(teamOf(alice));
        assertEquals(50.0, vault.balance(alice.getUniqueId()));
    }
}
