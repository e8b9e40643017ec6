package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class TeamBankTest extends ServerTest {

    @Test
    void depositAndWithdrawMoveMoneyThroughVault() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        // The first player given to team(...) is the leader; the withdraw steps below show that
        // only the leader may take money out.
        Team foxes = team("Foxes", alice, bob);
        vault.setBalance(alice.getUniqueId(), 500);

        // 200 leaves the payer's 500 and lands in the empty team bank: 500 - 200 = 300 for the
        // player and 0 + 200 = 200 for the team.
        alice.command("team deposit 200");
        assertEquals(300.0, vault.balance(alice.getUniqueId()));
        assertEquals(200.0, foxes.balance());
        assertEquals("[Team] Paid 200.00 into the bank. Balance: 200.00", last(alice));
        assertTrue(last(bob).contains("Alice paid 200.00 into the bank"), last(bob));

        // Withdrawing reverses the flow: 300 + 50 = 350 for the player and 200 - 50 = 150 for the
        // team.
        alice.command("team withdraw 50");
        assertEquals(350.0, vault.balance(alice.getUniqueId()));
        assertEquals(150.0, foxes.balance());
        assertTrue(last(bob).contains("Alice took 50.00 from the bank"), last(bob));
    }

    @Test
    void amountsLimitsAndRights() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        Team foxes = team("Foxes", alice, bob);
        vault.setBalance(alice.getUniqueId(), 30_000);
        vault.setBalance(bob.getUniqueId(), 40);

        // Every refusal from here to the 40000 attempt must leave the team balance at 0, which is
        // checked after the last one.
        alice.command("team deposit");
        assertTrue(last(alice).contains("Usage: /team deposit"), last(alice));
        alice.command("team deposit lots");
        assertTrue(last(alice).contains("'lots' is not an amount"), last(alice));
        alice.command("team deposit 0");
        assertTrue(last(alice).contains("'0' is not an amount"), last(alice));
        // 0.5 is read as an amount, unlike 0 or text, but it falls below the default minimum of
        // 1.00.
        alice.command("team deposit 0.5");
        assertTrue(last(alice).contains("smallest amount is 1.00"), last(alice));
        alice.command("team deposit 40000");
        assertTrue(last(alice).contains("You need 40,000.00"), last(alice));
        assertEquals(0.0, foxes.balance());

        // The k suffix is read as thousands: 10k moves 10,000, and 30,000 - 10,000 leaves 20,000.
        alice.command("team deposit 10k");
        assertEquals(10_000.0, foxes.balance());
        assertEquals(20_000.0, vault.balance(alice.getUniqueId()));

        // With a cap of 10,030, a deposit of 31 would make 10,031 and is refused. All of the
        // second player's 40 would make 10,040, and it is refused whole rather than cut down to
        // fit, so the balance stays 10,000.
        setting("bank.max-balance", 10_030.0);
        alice.command("team deposit 31");
        assertTrue(last(alice).contains("can hold at most 10,030.00"), last(alice));
        bob.command("team deposit all");
        assertTrue(last(bob).contains("can hold at most"), "all of Bob's 40 does not fit: " + last(bob));
        assertEquals(10_000.0, foxes.balance());
        // A cap of 0 lifts the limit, so the full 40 goes in: 10,000 + 40 = 10,040.
        setting("bank.max-balance", 0.0);
        bob.command("team deposit all");
        assertEquals(10_040.0, foxes.balance());
        assertEquals(0.0, vault.balance(bob.getUniqueId()));

        bob.command("team withdraw 10");
        assertTrue(last(bob).contains("has not given you the right"), last(bob));
        alice.command("team withdraw 20000");
        assertTrue(last(alice).contains("The team bank only holds 10,040.00"), last(alice));
        // The raised minimum also applies to withdrawals, so 40 is refused against a minimum of
        // 50.
        setting("bank.min-amount", 50.0);
        alice.command("team withdraw 40");
        assertTrue(last(alice).contains("smallest amount is 50.00"), last(alice));
        // "all" empties the whole 10,040 into the leader's 20,000, which gives 30,040.
        alice.command("team withdraw all");
        assertEquals(0.0, foxes.balance());
        assertEquals(30_040.0, vault.balance(alice.getUniqueId()));

        // With the bank switched off, the deposit is refused before any money moves.
        setting("bank.enabled", false);
        alice.command("team deposit 100");
        assertTrue(last(alice).contains("team bank is switched off"), last(alice));
        assertEquals(0.0, foxes.balance());
    }
}
