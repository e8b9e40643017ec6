/*
 * Drives three chest menus by clicking slots: the team bank, the allies menu and the score
 * ranking. Menu contents are read through title() and item(), whose strings hold the material, the
 * quoted name and then lore lines after "|", as the expected values show; an empty title means no
 * menu is open. Bank buttons close the menu and wait for an amount typed in chat, and the tests
 * advance one tick after each answer before checking its effect.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.IntStream;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class BankAllyTopMenuTest extends ServerTest {

    /**
     * Scans the 54 slots of a six-row chest and returns the first slot whose item text contains
     * the fragment, or -1 when none does.
     */
    static int slotOf(StandInPlayer player, String fragment) {
        return IntStream.range(0, 54).filter(slot -> item(player, slot).contains(fragment)).findFirst().orElse(-1);
    }

    @Test
    void bankButtonsAskAnAmountInChat() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        Team foxes = team("Foxes", alice, bob);
        vault.setBalance(alice.getUniqueId(), 100);
        alice.command("team bank");
        assertEquals("menu: Bank of Foxes", title(alice));
        assertTrue(item(alice, 4).contains("| Balance: 0.00 | Limit: - | Your money: 100.00"), item(alice, 4));

        // Slot 11 pays in: the menu closes and the player is asked for an amount in chat.
        alice.click(11, ClickType.LEFT);
        assertEquals("", title(alice));
        assertTrue(last(alice).contains("Type the amount to pay in"), last(alice));
        // 40 moves from Alice's 100 to the bank, leaving 40 and 60, and the reopened bank menu
        // shows 40.00.
        alice.chat("40");
        server.tick(1);
        assertEquals(40.0, foxes.balance());
        assertEquals(60.0, vault.balance(alice.getUniqueId()));
        assertTrue(item(alice, 4).contains("Balance: 40.00"), item(alice, 4));

        // Slot 15 takes money out: 50 is refused against a balance of 40, and "all" takes the
        // whole 40 back, giving 0 in the bank and 100 for Alice.
        alice.click(15, ClickType.LEFT);
        alice.chat("50");
        server.tick(1);
        assertTrue(last(alice).contains("The team bank only holds 40.00"), last(alice));
        alice.click(15, ClickType.LEFT);
        alice.chat("all");
        server.tick(1);
        assertEquals(0.0, foxes.balance());
        assertEquals(100.0, vault.balance(alice.getUniqueId()));

        alice.click(11, ClickType.LEFT);
        // A word that is not a number is refused, and "cancel" ends the prompt and reopens the
        // bank menu.
        alice.chat("lots");
        server.tick(1);
        assertTrue(last(alice).contains("'lots' is not an amount."), last(alice));
        alice.click(11, ClickType.LEFT);
        alice.chat("cancel");
        server.tick(1);
        assertTrue(last(alice).contains("Cancelled."), last(alice));
        assertEquals("menu: Bank of Foxes", title(alice));

        bob.command("team bank");
        // Without TEAM_ADMIN, Bob's withdrawal click is refused and his menu stays open, while
        // paying in still opens a prompt.
        bob.click(15, ClickType.LEFT);
        assertTrue(last(bob).contains("has not given you the right"), last(bob));
        assertEquals("menu: Bank of Foxes", title(bob), "no prompt without TEAM_ADMIN");
        bob.click(11, ClickType.LEFT);
        // Bob is kicked while his prompt is open, so his answer finds him in no team and nothing
        // is paid in.
        alice.command("team kick Bob");
        bob.chat("5");
        server.tick(1);
        assertTrue(bob.messages().stream().anyMatch(m -> m.contains("You are not in a team.")));
        assertEquals(0.0, foxes.balance());

        alice.command("team bank");
        // Slot 18 goes back to the team menu one tick later.
        alice.click(18, ClickType.LEFT);
        server.tick(1);
        assertEquals("menu: Team Foxes (1/1)", title(alice));
    }

    @Test
    void allyMenuAnswersRequestsEndsAlliancesAndTogglesAllyPvp() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carol = server.join("Carol");
        StandInPlayer dan = server.join("Dan");
        Team foxes = team("Foxes", alice, bob);
        Team wolves = team("Wolves", carol);
        team("Bears", dan);
        // Both Wolves and Bears send requests to Foxes, so Foxes' allies menu holds two requests.
        carol.command("team ally Foxes");
        dan.command("team ally Foxes");

        bob.command("team allies");
        int wolf = slotOf(bob, "Wolves asks");
        assertTrue(item(bob, wolf).endsWith("| Only a team admin can answer"), item(bob, wolf));
        bob.click(wolf, ClickType.LEFT);
        assertTrue(last(bob).contains("has not given you the right"), last(bob));
        assertFalse(foxes.isAlly(wolves));

        alice.command("team allies");
        assertEquals("menu: Allies of Foxes", title(alice));
        alice.click(slotOf(alice, "Wolves asks"), ClickType.LEFT);
        assertTrue(foxes.isAlly(wolves));
        assertTrue(last(carol).contains("now allied with Foxes"), last(carol));
        int bear = slotOf(alice, "Bears asks");
        // Right-click denies; the freed slot shows a gray pane filler and no Bears item is left.
        alice.click(bear, ClickType.RIGHT);
        assertTrue(last(dan).contains("Team Foxes turned down your alliance request."), last(dan));
        assertEquals(-1, slotOf(alice, "Bears"));
        assertEquals("GRAY_STAINED_GLASS_PANE \" \"", item(alice, bear));

        int ally = slotOf(alice, "WHITE_BANNER \"Wolves\"");
        assertTrue(item(alice, ally).endsWith("| Shift + right-click to end the alliance"), item(alice, ally));
        // Right-click and shift-left do nothing on an ally; only shift-right ends the alliance.
        alice.click(ally, ClickType.RIGHT);
        alice.click(ally, ClickType.SHIFT_LEFT);
        assertTrue(foxes.isAlly(wolves));
        alice.click(ally, ClickType.SHIFT_RIGHT);
        assertFalse(foxes.isAlly(wolves));
        assertTrue(last(carol).contains("alliance with Foxes has ended (by Alice)"), last(carol));

        // Slot 31 toggles ally PvP and swaps its icon from shield to iron sword.
        assertTrue(item(alice, 31).startsWith("SHIELD \"Ally PvP: OFF\""), item(alice, 31));
        alice.click(31, ClickType.LEFT);
        assertTrue(foxes.allyPvp());
        assertTrue(item(alice, 31).startsWith("IRON_SWORD \"Ally PvP: ON\""), item(alice, 31));

        // Slot 35 opens the ranking and slot 27 returns to the team menu.
        alice.click(35, ClickType.LEFT);
        server.tick(1);
        assertEquals("menu: Team ranking", title(alice));
        alice.command("team allies");
        alice.click(27, ClickType.LEFT);
        server.tick(1);
        assertEquals("menu: Team Foxes (1/1)", title(alice));
    }

    @Test
    void topMenuShowsThePlacesAndTheOwnTeam() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer eve = server.join("Eve");
        team("Foxes", alice, server.join("Bob"));
        team("Wolves", server.join("Carol"));
        team("Bears", server.join("Dan"));
        team("Owls", server.join("Fay"));
        server.getConsoleSender().command("team admin score Owls set 50");
        server.getConsoleSender().command("team admin score Foxes set 20");
        alice.command("team top menu");
        assertEquals("menu: Team ranking", title(alice));
        // Owls at 50 and Foxes at 20 take places 1 and 2; the empty suffix leaves a space after
        // "Owls", which is not the player's team.
        assertTrue(item(alice, 4).startsWith("DIAMOND \"#1 Owls \" | Leader: Fay | Score: 50"), item(alice, 4));
        assertTrue(item(alice, 12).startsWith("EMERALD \"#2 Foxes (your team)\" | Leader: Alice | Score: 20 | Members: 2"), item(alice, 12));
        assertTrue(item(alice, 14).startsWith("GOLD_INGOT \"#3 Bears"), item(alice, 14));
        assertTrue(item(alice, 19).startsWith("BOOK \"#4 Wolves"), item(alice, 19));
        // With four teams, place 5 shows a gray pane marked free.
        assertEquals("GRAY_STAINED_GLASS_PANE \"#5 - free\"", item(alice, 20));
        // Slot 31 sums up the viewer's own team: rank 2 of 4 teams.
        assertEquals("NAME_TAG \"Your team: Foxes\" | Rank: 2 of 4 | Score: 20 | Members: 2", item(alice, 31));
        alice.click(27, ClickType.LEFT);
        server.tick(1);
        assertEquals("menu: Team Foxes (1/1)", title(alice));

        eve.command("team top menu");
        // For a player in no team, slot 31 shows a gray dye and the back button leaves no menu
        // open.
        assertEquals("GRAY_DYE \"You are in no team\" | Teams ranked: 4", item(eve, 31));
        assertFalse(item(eve, 12).contains("your team"), item(eve, 12));
        eve.click(27, ClickType.LEFT);
        assertEquals("", title(eve));

        // With score off, the ranking refuses to open, both by command and from the allies menu's
        // ranking button.
        setting("score.enabled", false);
        alice.command("team top menu");
        assertEquals("", title(alice));
        assertTrue(last(alice).contains("Team score is switched off."), last(alice));
        alice.command("team allies");
        alice.click(35, ClickType.LEFT);
        server.tick(1);
        assertEquals("menu: Allies of Foxes", title(alice), "the ranking stays closed from the allies menu too");
    }
}
