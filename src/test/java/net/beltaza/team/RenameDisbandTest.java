/*
 * Covers renaming and disbanding a team through player and console commands, including the
 * invites, alliances and money involved. Costs and payouts go through the Vault economy, whose
 * balances the tests set and read directly. Several tests restart the server to show the result
 * was saved. The last test swaps in an economy that refuses every transfer to show a failed payout
 * keeps the team.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class RenameDisbandTest extends ServerTest {

    @Test
    void renameTakesPendingInvitesAlong() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice);
        // The invite is made under the old name, so Bob's join by the new name shows pending
        // invites move with the rename.
        alice.command("team invite Bob");
        alice.command("team rename Wolves");
        assertEquals("Wolves", teamOf(alice).name());
        assertTrue(last(alice).contains("renamed from Foxes to Wolves"), last(alice));

        bob.command("team join Wolves");
        assertSame(teamOf(alice), teamOf(bob));
    }

    @Test
    void renameRules() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice, bob);
        team("Wolves", server.join("Carol"));

        bob.command("team rename Bears");
        assertTrue(last(bob).contains("has not given you the right"), last(bob));
        // The clash check ignores case, "ab" is below the 3-character minimum, and only a new case
        // of the team's own name is allowed.
        alice.command("team rename wolves");
        assertTrue(last(alice).contains("already taken"), last(alice));
        alice.command("team rename ab");
        assertTrue(last(alice).contains("at least 3"), last(alice));
        alice.command("team rename FOXES");
        assertEquals("FOXES", teamOf(alice).name(), "a new case of the own name is no clash");

        setting("teams.rename-cost", 50.0);
        alice.command("team rename Bears");
        // Alice has no money yet, so the 50 cost is refused; with 80 she pays it and keeps 30.
        assertTrue(last(alice).contains("You need 50.00"), last(alice));
        vault.setBalance(alice.getUniqueId(), 80);
        alice.command("team rename Bears");
        assertEquals(30.0, vault.balance(alice.getUniqueId()));

        // After the restart only Bears exists, with both members, so the rename was saved.
        restart();
        assertNull(plugin.teams().byName("foxes"));
        assertEquals(List.of(alice.getUniqueId(), bob.getUniqueId()), plugin.teams().byName("bears").members());
    }

    @Test
    void disbandAsksForConfirmationThenPaysTheBankToTheLeader() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice, bob);
        vault.setBalance(alice.getUniqueId(), 120);
        // All 120 moves into the bank, so Alice's 120.0 after disbanding is the payout.
        alice.command("team deposit 120");

        alice.command("team disband");
        assertTrue(last(alice).contains("Type /team disband confirm"), last(alice));
        assertNotNull(teamOf(alice));
        alice.command("team disband confirm");
        assertNull(teamOf(alice));
        assertNull(teamOf(bob));
        assertEquals(120.0, vault.balance(alice.getUniqueId()));
        assertTrue(last(bob).contains("Team Foxes has been disbanded"), last(bob));

        restart();
        assertNull(plugin.teams().byName("foxes"));
    }

    @Test
    void disbandNeedsTheRightAndEndsAlliancesAndInvites() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carol = server.join("Carol");
        StandInPlayer dave = server.join("Dave");
        team("Foxes", alice, bob);
        Team wolves = team("Wolves", carol);
        alice.command("team ally Wolves");
        carol.command("team ally accept Foxes");
        alice.command("team invite Dave");

        // Even with confirm, Bob has no right to disband.
        bob.command("team disband confirm");
        assertTrue(last(bob).contains("has not given you the right"), last(bob));
        // Without confirmation a plain disband acts at once.
        setting("teams.confirm-disband", false);
        alice.command("team disband");
        assertNull(plugin.teams().byName("foxes"));
        assertEquals(0, wolves.allyCount());
        assertTrue(last(carol).contains("Your ally Foxes was disbanded"), last(carol));
        // Dave's pending invite from Foxes is gone with the team.
        assertEquals(List.of(), plugin.invites().teamIdsFor(dave.getUniqueId()));
    }

    @Test
    void aRefusedPayoutKeepsTheTeam() {
        StandInPlayer alice = server.join("Alice");
        team("Foxes", alice);
        vault.setBalance(alice.getUniqueId(), 75);
        alice.command("team deposit 75");
        // Reports a zero balance and fails every withdrawal and deposit with the reason "account
        // frozen".
        Economy frozen = new Economy() {
            public double getBalance(OfflinePlayer player) { return 0; }
            public boolean has(OfflinePlayer player, double amount) { return false; }
            public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return refusal(); }
            public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return refusal(); }
            private EconomyResponse refusal() { return new EconomyResponse(0, 0, ResponseType.FAILURE, "account frozen"); }
        };
        // The plugin is disabled and enabled around the registration at Highest priority, so on
        // enabling it picks up this economy instead of the Vault one.
        server.getPluginManager().disablePlugin(plugin);
        server.getServicesManager().register(Economy.class, frozen, vault, ServicePriority.Highest);
        server.getPluginManager().enablePlugin(plugin);

        // Both the leader and the console disband fail on the payout, and the team keeps its 75 in
        // the bank.
        alice.command("team disband confirm");
        assertTrue(last(alice).contains("could not be paid out (account frozen)"), last(alice));
        server.getConsoleSender().command("team admin disband Foxes confirm");
        List<String> console = server.getConsoleSender().messages();
        assertTrue(console.get(console.size() - 1).contains("could not be paid out"), console.toString());
        Team foxes = teamOf(alice);
        assertNotNull(foxes);
        assertEquals(75.0, foxes.balance());
    }
}
