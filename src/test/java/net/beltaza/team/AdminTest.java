/*
 * Checks the staff side of the team commands, driven from the console and from players, by reading
 * back what each receiver got. console() notes how many lines the console held before a command
 * and returns only the lines that command added, so each check sees one command's output. has()
 * then looks for a fragment anywhere in those lines. The tests cover help, reload, listing and
 * paging teams, kick, leader change, rename, score edits, two-step disband, and the operator right
 * that players need for admin commands.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class AdminTest extends ServerTest {

    /** What the console receives for one command. */
    private List<String> console(String command) {
        // The size before the command is where the slice starts, so earlier output is skipped:
        // with 3 old lines and 2 new ones, subList(3, 5) returns just the 2 new ones.
        int before = server.getConsoleSender().messages().size();
        server.getConsoleSender().command(command);
        List<String> all = server.getConsoleSender().messages();
        return all.subList(before, all.size());
    }

    /**
     * Matches by contains, so a prefix or colour text around the fragment does not matter; an
     * empty list gives false.
     */
    private static boolean has(List<String> lines, String fragment) {
        return lines.stream().anyMatch(line -> line.contains(fragment));
    }

    @Test
    void helpListsTheCommands() {
        StandInPlayer alice = server.join("Alice");
        alice.command("team help");
        // This check needs one whole message equal to the help line, while the next only needs a
        // fragment of one.
        assertTrue(alice.messages().contains("/team create <name> - create a team"), alice.messages().toString());
        assertTrue(has(alice.messages(), "/team top [kills|bank|members|menu] - the leaderboards"));
    }

    @Test
    void reloadReadsTheSettingsAndClosesOpenMenus() {
        StandInPlayer alice = server.join("Alice");
        team("Foxes", alice);
        alice.command("team");
        assertFalse(alice.menu().isEmpty());

        // Changing a setting here is expected to reload at once: the open menu closes and the
        // console reports the reload.
        setting("prefix", "&e<T> ");
        assertTrue(alice.menu().isEmpty());
        assertTrue(has(server.getConsoleSender().messages(), "Settings and menus reloaded"));
        alice.command("team reload");
        // Alice is not an operator, so the reload command is refused; the reply carries the new
        // prefix without its &e, so recorded messages are compared without colour codes.
        assertEquals("<T> You are not allowed to do that.", last(alice));
    }

    @Test
    void consoleListsTeamsAndShowsOne() {
        StandInPlayer alice = server.join("Alice");
        team("Foxes", alice, server.join("Bob"));
        team("Wolves", server.join("Carol"));

        List<String> list = console("team admin list");
        assertTrue(list.get(0).contains("Teams (2) - page 1/1"), list.toString());
        assertTrue(list.get(1).contains("Foxes - leader Alice, 2 members, 2 online"), list.toString());
        assertTrue(list.get(2).contains("Wolves"), list.toString());
        // With one team per page the two teams make two pages, so page 9 is clamped to page 2,
        // whose first line after the header is Wolves.
        setting("admin.list-per-page", 1);
        assertTrue(console("team admin list 9").get(1).contains("Wolves"), "the page is clamped");

        // The lower-case "foxes" finds Foxes, so team lookup here ignores case.
        List<String> info = console("team admin info foxes");
        assertTrue(has(info, "Leader: Alice"), info.toString());
        assertTrue(has(info, "Players: Alice, Bob"), info.toString());
        assertTrue(has(console("team admin info Bears"), "no team called Bears"));
    }

    @Test
    void consoleKicksAndSetsTheLeader() {
        // Default member permissions are set before the team is built, so the demoted leader below
        // ends up with exactly {PVP}.
        setting("teams.default-member-permissions", List.of("PVP"));
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carol = server.join("Carol");
        Team foxes = team("Foxes", alice, bob, carol);

        assertTrue(has(console("team admin kick Foxes Alice"), "leader cannot be kicked"));
        assertTrue(has(console("team admin kick Foxes Dave"), "Dave is not in team Foxes"));
        assertTrue(has(console("team admin kick Foxes"), "Usage: /team admin kick"));
        // "bob" in lower case still removes Bob; the kick notice names the console as the staff
        // sender.
        console("team admin kick Foxes bob");
        assertNull(teamOf(bob));
        assertTrue(last(bob).contains("Staff (CONSOLE) removed you from team Foxes"), last(bob));

        assertTrue(has(console("team admin leader Foxes Alice"), "Alice already leads"));
        console("team admin leader Foxes Carol");
        assertEquals(carol.getUniqueId(), foxes.leader());
        assertEquals(Set.of(TeamPerm.PVP), foxes.member(alice.getUniqueId()).permissions());
        assertTrue(last(carol).contains("Staff made you the leader"), last(carol));
        assertTrue(has(server.log(), "CONSOLE made Carol leader of team Foxes"));
    }

    @Test
    void consoleRenamesScoresAndDisbands() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        Team foxes = team("Foxes", alice);
        team("Wolves", server.join("Carol"));
        alice.command("team invite Bob");

        // "a.b" breaks the name rule, and "WOLVES" clashes with Wolves regardless of case.
        assertTrue(has(console("team admin rename Foxes a.b"), "A team name has 3-16 letters"));
        assertTrue(has(console("team admin rename Foxes WOLVES"), "already taken"));
        console("team admin rename Foxes Bears");
        assertEquals("Bears", foxes.name());
        assertTrue(last(alice).contains("Staff renamed your team to Bears"), last(alice));
        // Bob's pending invite follows the rename and is now keyed by the lower-case new name.
        assertEquals(List.of("bears"), plugin.invites().teamIdsFor(bob.getUniqueId()));

        // Set 40 then add -15 gives 25, so a negative add lowers the score.
        console("team admin score Bears set 40");
        console("team admin score Bears add -15");
        assertEquals(25, foxes.points());
        // A non-number amount or an unknown operation only prints usage; the score stays 25.
        assertTrue(has(console("team admin score Bears add ten"), "Usage: /team admin score"));
        assertTrue(has(console("team admin score Bears double 2"), "Usage: /team admin score"));
        assertEquals(25, foxes.points());

        // Without "confirm" disband only asks, and the team still exists until the confirmed
        // command.
        assertTrue(has(console("team admin disband Bears"), "Type /team admin disband Bears confirm"));
        assertNotNull(teamOf(alice));
        console("team admin disband bears confirm");
        assertNull(plugin.teams().byName("bears"));
        assertTrue(last(alice).contains("was disbanded by staff (CONSOLE)"), last(alice));
    }

    @Test
    void adminCommandsNeedTheAdminPermission() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", bob);
        // A non-operator is refused even with "confirm"; after setOp(true) the same command
        // disbands the team.
        alice.command("team admin disband Foxes confirm");
        assertTrue(last(alice).contains("not allowed"), last(alice));
        assertNotNull(plugin.teams().byName("foxes"));

        alice.setOp(true);
        alice.command("team admin");
        assertTrue(has(alice.messages(), "/team admin kick <team> <player> - remove a member"));
        alice.command("team admin disband Foxes confirm");
        assertNull(plugin.teams().byName("foxes"));
    }
}
