/*
 * Drives the chest menu that a bare /team opens, through clicks on its slots. Member heads fill
 * the top slots with the leader first. A head click opens a member menu whose slots toggle rights,
 * kick or promote. The bottom rows hold sort, search, page, invite, PvP, home, bank, allies and
 * ranking buttons. Search and invite close the menu and read the answer from chat. Menus opened
 * from a click appear one tick later, so the tests call tick(1) before checking the title.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class TeamMenuTest extends ServerTest {

    static final ClickType LEFT = ClickType.LEFT;

    @Test
    void menuShowsAHeadPerMemberAndTheMemberMenuTogglesARight() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice, bob);
        alice.command("team");
        // The title shows the current page out of the total pages.
        assertEquals("menu: Team Foxes (1/1)", title(alice));
        // An item reads as its material, its quoted display name, then its lore lines joined by "
        // | ".
        assertTrue(item(alice, 0).startsWith("PLAYER_HEAD(Alice) \"#1 Alice\" | Role: Leader"), item(alice, 0));
        assertTrue(item(alice, 1).startsWith("PLAYER_HEAD(Bob) \"#2 Bob\" | Role: Member"), item(alice, 1));

        alice.click(1, LEFT);
        server.tick(1);
        assertEquals("menu: Member Bob", title(alice));
        // In the member menu, slots 11 onward toggle rights in TeamPerm order, so slot 11 is PVP;
        // slot 27 goes back to the team menu.
        alice.click(11, LEFT);
        assertTrue(teamOf(bob).may(bob.getUniqueId(), TeamPerm.PVP));
        assertTrue(item(alice, 11).contains("State: Allowed"), item(alice, 11));
        assertTrue(last(bob).contains("gave you the right Toggle team PvP"), last(bob));

        alice.click(27, LEFT);
        server.tick(1);
        assertEquals("menu: Team Foxes (1/1)", title(alice));
    }

    @Test
    void sortCyclesThroughTheEnabledOrdersOnly() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer zed = server.join("Zed");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice, zed, bob);
        setting("menu.sort.enabled", List.of("ALPHA", "KILLS"));
        zed.setStatistic(org.bukkit.Statistic.PLAYER_KILLS, 4);
        alice.command("team");
        // Only the two enabled orders are listed. Sorting by name puts Bob in slot 1, behind the
        // leader in slot 0.
        assertEquals("HOPPER \"Sort: Name\" | Click for the next order: | > Name | > Kills", item(alice, 40));
        assertTrue(item(alice, 1).contains("Bob\""), item(alice, 1));

        alice.click(40, LEFT);
        assertTrue(item(alice, 40).startsWith("HOPPER \"Sort: Kills\""), item(alice, 40));
        // Sorting by kills moves the member with 4 kills to slot 1, while the leader keeps slot 0.
        // A further click wraps back to Name because only two orders are enabled.
        assertTrue(item(alice, 1).contains("Zed\""), item(alice, 1));
        assertTrue(item(alice, 0).contains("Alice\""), "the leader stays first");

        alice.click(40, LEFT);
        assertTrue(item(alice, 40).startsWith("HOPPER \"Sort: Name\""), item(alice, 40));
    }

    @Test
    void searchAsksInChatFiltersAndClears() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice, bob, server.join("Bobby"), server.join("Carl"));
        alice.command("team");
        alice.click(39, LEFT);
        // The search button closes the menu (empty title) and asks for a name in chat.
        assertEquals("", title(alice));
        assertTrue(last(alice).contains("Type a name to search for"), last(alice));
        // The answer is taken from chat without being broadcast, and the filtered menu opens a
        // tick later.
        assertFalse(alice.chat("BO"), "the answer is not broadcast");
        assertFalse(bob.messages().stream().anyMatch(m -> m.contains("BO")));
        server.tick(1);
        assertTrue(item(alice, 0).contains("Bob\""), item(alice, 0));
        assertTrue(item(alice, 1).contains("Bobby\""), item(alice, 1));
        assertEquals("", item(alice, 2));
        // "BO" is stored lower-cased and matches two of the four members, so slot 2 stays empty.
        assertEquals("COMPASS \"Search: bo\" | Showing 2 of 4 | Click to clear the search.", item(alice, 39));

        // While a filter is active, the same button clears it; otherwise it asks again. The answer
        // "cancel" leaves no filter.
        alice.click(39, LEFT);
        assertTrue(last(alice).contains("Search cleared."), last(alice));
        assertTrue(item(alice, 3).contains("Carl\""), item(alice, 3));
        assertTrue(item(alice, 39).startsWith("COMPASS \"Search\""), item(alice, 39));

        alice.click(39, LEFT);
        alice.chat("cancel");
        server.tick(1);
        assertTrue(last(alice).contains("Cancelled."), last(alice));
        assertTrue(item(alice, 3).contains("Carl\""), "no filter after a cancelled search");
    }

    @Test
    void pageArrowsTurnThePagesOfALargeTeam() {
        StandInPlayer alice = server.join("Alice");
        // A team of 40 shows 36 heads per page: slot 35 holds #36, and page 2 holds #37 to #40 in
        // slots 0 to 3.
        team("Foxes", alice, IntStream.range(0, 39).mapToObj(i -> server.join("P" + i)).toArray(StandInPlayer[]::new));
        alice.command("team");
        assertEquals("menu: Team Foxes (1/2)", title(alice));
        assertEquals("GRAY_DYE \"First page\"", item(alice, 36));
        assertEquals("ARROW x2 \"Next page\" | Page 1/2", item(alice, 44));
        assertTrue(item(alice, 35).contains("\"#36 "), item(alice, 35));

        // The grey first-page and last-page markers leave the page unchanged.
        alice.click(36, LEFT);
        assertEquals("menu: Team Foxes (1/2)", title(alice));
        alice.click(44, LEFT);
        assertEquals("menu: Team Foxes (2/2)", title(alice));
        assertTrue(item(alice, 3).contains("\"#40 "), item(alice, 3));
        assertEquals("", item(alice, 4));
        assertEquals("GRAY_DYE \"Last page\"", item(alice, 44));
        alice.click(44, LEFT);
        assertEquals("menu: Team Foxes (2/2)", title(alice));
        alice.click(36, LEFT);
        assertEquals("menu: Team Foxes (1/2)", title(alice));
    }

    @Test
    void inviteAsksInChatAndNeedsTheRight() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carol = server.join("Carol");
        team("Foxes", alice, bob);
        bob.command("team");
        // Inviting needs the right: a plain member is refused and the menu stays open.
        bob.click(46, LEFT);
        assertTrue(last(bob).contains("has not given you the right"), last(bob));
        assertEquals("menu: Team Foxes (1/1)", title(bob));

        alice.command("team");
        alice.click(46, LEFT);
        assertTrue(last(alice).contains("Type the name of the player to invite"), last(alice));
        alice.chat("Carol");
        server.tick(1);
        // The invite is recorded under the lower-case team name, and the menu reopens for the
        // leader.
        assertTrue(plugin.invites().has(carol.getUniqueId(), "foxes"));
        assertTrue(last(carol).contains("invites you to team Foxes"), last(carol));
        assertEquals("menu: Team Foxes (1/1)", title(alice));
    }

    @Test
    void buttonsActAndNoClickMovesAnItem() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice, bob);
        alice.command("team");
        for (ClickType type : ClickType.values()) {
            // Every click type is cancelled, on a filler pane, on a head, and in slot 60, which
            // lies past the menu in the player's own inventory; the items stay in place
            // afterwards.
            assertTrue(alice.click(37, type).isCancelled());
            assertTrue(alice.click(0, type).isCancelled());
            assertTrue(alice.click(60, type).isCancelled(), "a click in the own inventory");
        }
        assertTrue(item(alice, 37).startsWith("BLACK_STAINED_GLASS_PANE"));
        assertTrue(item(alice, 0).startsWith("PLAYER_HEAD(Alice)"));

        assertTrue(alice.drag().isCancelled());

        bob.command("team");
        // Slot 50 toggles team PvP, but only for a player with the right.
        bob.click(50, LEFT);
        assertTrue(last(bob).contains("has not given you the right"), last(bob));
        assertFalse(teamOf(alice).pvp());
        alice.click(50, LEFT);
        assertTrue(teamOf(alice).pvp());
        assertEquals("IRON_SWORD \"Team PvP: ON\" | Click to toggle.", item(alice, 50));
        alice.click(50, LEFT);
        assertFalse(teamOf(alice).pvp());

        alice.click(48, LEFT);
        assertTrue(last(alice).contains("Your team has no home."), last(alice));
        alice.command("team sethome");
        alice.command("team");
        // With a home set, the home button closes the menu and starts the normal warm-up, so the
        // teleport comes after 120 ticks.
        alice.click(48, LEFT);
        assertEquals("", title(alice));
        server.tick(120);
        assertEquals(1, alice.teleports().size());

        // Each pair is a button slot and the index of the menu title it must open: 47 the bank, 51
        // the allies, 52 the ranking.
        for (int[] button : new int[][] {{47, 0}, {51, 1}, {52, 2}}) {
            alice.command("team");
            alice.click(button[0], LEFT);
            server.tick(1);
            assertEquals(List.of("menu: Bank of Foxes", "menu: Allies of Foxes", "menu: Team ranking").get(button[1]), title(alice));
        }
    }

    @Test
    void memberMenuNeedsTheRightRefusesTheLeaderAndKicksAndPromotes() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        StandInPlayer dan = server.join("Dan");
        Team foxes = team("Foxes", alice, bob, carl, dan);
        bob.command("team");
        // Without MANAGE_MEMBERS, heads carry no edit hint and clicking one opens nothing.
        assertFalse(item(bob, 2).contains("Click to edit"), item(bob, 2));
        bob.click(2, LEFT);
        server.tick(1);
        assertEquals("menu: Team Foxes (1/1)", title(bob));

        plugin.teams().togglePermission(foxes, bob.getUniqueId(), TeamPerm.MANAGE_MEMBERS);
        bob.command("team");
        // With the right, the leader's head is refused and the player's own head opens nothing.
        bob.click(0, LEFT);
        assertTrue(last(bob).contains("The leader's rights cannot be changed."), last(bob));
        bob.click(1, LEFT);
        server.tick(1);
        assertEquals("menu: Team Foxes (1/1)", title(bob), "no menu for the own head");

        bob.click(2, LEFT);
        server.tick(1);
        assertEquals("menu: Member Carl", title(bob));
        // Slot 32 promotes and only the leader may use it. Slot 30 kicks, notifies the kicked
        // player and returns to the team menu.
        bob.click(32, LEFT);
        assertTrue(last(bob).contains("Only the team leader can do that."), last(bob));
        bob.click(30, LEFT);
        server.tick(1);
        assertNull(teamOf(carl));
        assertTrue(last(carl).contains("You have been removed from your team."), last(carl));
        assertEquals("menu: Team Foxes (1/1)", title(bob));

        alice.command("team");
        alice.click(2, LEFT);
        server.tick(1);
        assertEquals("menu: Member Dan", title(alice));
        // Clicking slots 11 to 15 grants the TeamPerm values in order, so the right count grows
        // from 1 to 5; clicking slot 11 again revokes PVP and tells the member.
        for (int i = 0; i < 5; i++) {
            alice.click(11 + i, LEFT);
            assertTrue(foxes.may(dan.getUniqueId(), TeamPerm.values()[i]), TeamPerm.values()[i].name());
            assertEquals(i + 1, foxes.permissionCount(dan.getUniqueId()));
        }
        alice.click(11, LEFT);
        assertFalse(foxes.may(dan.getUniqueId(), TeamPerm.PVP));
        assertTrue(last(dan).contains("took the right Toggle team PvP from you"), last(dan));

        alice.click(27, LEFT);
        server.tick(1);
        alice.click(1, LEFT);
        server.tick(1);
        // After the leader promotes the second member, the former leader is left without
        // MANAGE_MEMBERS.
        alice.click(32, LEFT);
        server.tick(1);
        assertEquals(bob.getUniqueId(), foxes.leader());
        assertFalse(foxes.may(alice.getUniqueId(), TeamPerm.MANAGE_MEMBERS));
        assertTrue(last(bob).contains("You are now the leader"), last(bob));
    }
}
