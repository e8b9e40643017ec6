/*
 * Checks the lines /team info prints and their order, first with default settings and then as
 * ranking, allies and the allies.enabled and score.enabled settings change them.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class TeamInfoTest extends ServerTest {

    @Test
    void infoDescribesTheTeam() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice, bob);
        alice.command("team sethome");
        // A bank balance of 1234.5 is shown grouped and to two places, as 1,234.50.
        plugin.teams().setBalance(teamOf(alice), 1234.5);
        bob.clearReceived();

        bob.command("team info");
        // The team was founded during the test, so the expected founding date is today's date in
        // the dd.MM.yyyy pattern.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        // The defaults show a member limit of 30, an ally limit of 3, PvP off and a score of 0 in
        // first place.
        assertEquals(List.of("[Team] Foxes", "[Team] Leader: Alice", "[Team] Members (2/30): Alice, Bob",
                "[Team] PvP: OFF", "[Team] Home: Set", "[Team] Bank: 1,234.50", "[Team] Allies (0/3): none",
                "[Team] Ally PvP: OFF", "[Team] Score: 0 (rank 1 of 1)", "[Team] Founded: " + today),
                bob.messages());
    }

    @Test
    void infoFollowsTheSettingsAndTheRanking() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer dan = server.join("Dan");
        StandInPlayer carl = server.join("Carl");
        team("Foxes", alice);
        // Giving the other team 50 points drops this team, with 0 points, to rank 2 of 2.
        plugin.teams().setPoints(team("Wolves", dan), 50);
        carl.command("team info");
        assertTrue(last(carl).contains("You are not in a team"), last(carl));

        alice.command("team info");
        assertTrue(alice.messages().contains("[Team] Score: 0 (rank 2 of 2)"), alice.messages().toString());
        // The alliance exists only after one team asks and the other accepts.
        dan.command("team ally Foxes");
        alice.command("team ally accept Wolves");
        alice.clearReceived();
        alice.command("team info");
        assertTrue(alice.messages().contains("[Team] Allies (1/3): Wolves"), alice.messages().toString());

        setting("allies.enabled", false);
        setting("score.enabled", false);
        alice.clearReceived();
        alice.command("team info");
        assertFalse(alice.messages().stream().anyMatch(line -> line.contains("Allies") || line.contains("Score")),
                alice.messages().toString());
        // Turning off allies and score drops three of the ten lines (Allies, Ally PvP and Score),
        // which leaves 7.
        assertEquals(7, alice.messages().size());
    }
}
