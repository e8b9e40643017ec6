/*
 * Resolves skteam placeholders through PlaceholderAPI.setPlaceholders for a team member, a player
 * without a team and a null player. Each expected string sets several placeholders side by side,
 * so one assertion checks their values together.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import me.clip.placeholderapi.PlaceholderAPI;
import standin.server.StandInPlayer;

class PlaceholderTest extends ServerTest {

    @Test
    void resolvesTheTeamNameAndTheNoTeamText() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer eve = server.join("Eve");
        team("Foxes", alice);
        // Both name and tag give the team name; without a team the name is empty and the tag is
        // N/A, which the placeholders.no-team setting can replace.
        assertEquals("[Foxes] [Foxes]", PlaceholderAPI.setPlaceholders(alice, "[%skteam_name%] [%skteam_tag%]"));
        assertEquals("[] [N/A]", PlaceholderAPI.setPlaceholders(eve, "[%skteam_name%] [%skteam_tag%]"));
    }

    @Test
    void rightsFollowTheTeamAndUnknownKeysStay() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer eve = server.join("Eve");
        Team foxes = team("Foxes", alice, bob);
        // The upper-case key and the hyphenated key both resolve, as the leader's three true
        // values show.
        String rights = "%skteam_can_pvp% %skteam_CAN_TEAM_ADMIN% %skteam_can_home-set%";
        assertEquals("true true true", PlaceholderAPI.setPlaceholders(alice, rights));
        // Bob holds no rights yet and Eve has no team, so every value is false until HOME_SET is
        // granted.
        assertEquals("false false false", PlaceholderAPI.setPlaceholders(bob, rights));
        assertEquals("false false false", PlaceholderAPI.setPlaceholders(eve, rights));
        plugin.teams().togglePermission(foxes, bob.getUniqueId(), TeamPerm.HOME_SET);
        assertEquals("false false true", PlaceholderAPI.setPlaceholders(bob, rights));

        // A right that does not exist, an unknown key, a non-numeric place and an unknown field
        // are each left as typed.
        assertEquals("%skteam_can_fly% %skteam_nope% %skteam_top_x_name% %skteam_top_1_colour%",
                PlaceholderAPI.setPlaceholders(alice, "%skteam_can_fly% %skteam_nope% %skteam_top_x_name% %skteam_top_1_colour%"));
        // With no player the name is empty and the team count is 1.
        assertEquals("[] 1", PlaceholderAPI.setPlaceholders(null, "[%skteam_name%] %skteam_teams%"));
        setting("placeholders.no-team", "loner");
        assertEquals("loner", PlaceholderAPI.setPlaceholders(eve, "%skteam_tag%"));
    }

    @Test
    void topPlacesAndTeamCountFollowTheRanking() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer carol = server.join("Carol");
        team("Foxes", alice, server.join("Bob"));
        team("Wolves", carol);
        // Wolves at 30 ranks above Foxes at 0; there is no third team, so place 3 shows "-" and 0.
        server.getConsoleSender().command("team admin score Wolves set 30");
        String top = "%skteam_top_1_name% %skteam_top_1_leader% %skteam_top_1_score% %skteam_top_1_members%"
                + " | %skteam_top_2_name% %skteam_top_2_members% | %skteam_top_3_name% %skteam_top_3_score% | %skteam_teams%";
        assertEquals("Wolves Carol 30 1 | Foxes 2 | - 0 | 2", PlaceholderAPI.setPlaceholders(alice, top));
        assertEquals("1 30", PlaceholderAPI.setPlaceholders(carol, "%skteam_score_rank% %skteam_score%"));
        assertEquals("2 0", PlaceholderAPI.setPlaceholders(alice, "%skteam_score_rank% %skteam_score%"));

        // Raising Foxes to 40 reorders the ranking, and the next lookup shows Foxes first.
        server.getConsoleSender().command("team admin score Foxes set 40");
        assertEquals("Foxes Alice 40 2", PlaceholderAPI.setPlaceholders(null,
                "%skteam_top_1_name% %skteam_top_1_leader% %skteam_top_1_score% %skteam_top_1_members%"));
    }
}
