/*
 * Exercises team invites and joining by command: sending, refusals, the pending cap and the
 * cooldown between invites, joining, a full team, keeping invites across restart(), and expiry
 * announced by the periodic upkeep. Invites are kept per invited player and lower-case team name,
 * as has(..., "foxes") shows, and join accepts the team name in any case.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class InviteJoinTest extends ServerTest {

    @Test
    void anInvitedPlayerJoins() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice);
        alice.command("team invite Bob");
        assertTrue(last(bob).contains("invites you to team Foxes"), last(bob));

        bob.command("team join foxes");
        assertSame(teamOf(alice), teamOf(bob));
        assertTrue(last(bob).contains("You joined team Foxes"), last(bob));
        assertTrue(last(alice).contains("Bob joined the team"), last(alice));
    }

    @Test
    void inviteAndJoinRules() {
        // Cooldown 0 lets invites follow each other, and the cap of 2 is reached after Bob and
        // Carol.
        setting("invites.cooldown-seconds", 0);
        setting("invites.max-pending", 2);
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        server.join("Bobby");
        StandInPlayer carol = server.join("Carol");
        server.join("Dave");
        StandInPlayer erin = server.join("Erin");
        Team foxes = team("Foxes", alice);
        team("Wolves", erin);

        alice.command("team invite Alice");
        assertTrue(last(alice).contains("cannot invite yourself"), last(alice));
        alice.command("team invite Zed");
        assertTrue(last(alice).contains("not online"), last(alice));
        // "Bo" fits both Bob and Bobby, so it matches nobody, while "Car" below fits only Carol.
        alice.command("team invite Bo");
        assertTrue(last(alice).contains("not online"), "an unclear prefix matches nobody");
        alice.command("team invite Erin");
        assertTrue(last(alice).contains("already in a team"), last(alice));
        alice.command("team invite Bob");
        assertTrue(last(alice).contains("Invite sent to Bob"), last(alice));
        // The lower-case name finds the same Bob, so his open invite is a duplicate.
        alice.command("team invite bob");
        assertTrue(last(alice).contains("Bob already has an invite"), last(alice));
        alice.command("team invite Car");
        assertTrue(last(alice).contains("Invite sent to Carol"), last(alice));
        alice.command("team invite Dave");
        assertTrue(last(alice).contains("already has 2 open invites"), last(alice));

        bob.command("team join Wolves");
        assertTrue(last(bob).contains("no invite from that team"), last(bob));
        bob.command("team join Bears");
        assertTrue(last(bob).contains("no team with that name"), last(bob));
        erin.command("team join Foxes");
        assertTrue(last(erin).contains("already in a team"), last(erin));

        // With two members allowed, Bob's join fills Foxes, Carol is refused, and her invite is
        // kept for later.
        setting("teams.max-members", 2);
        bob.command("team join Foxes");
        carol.command("team join Foxes");
        assertTrue(last(carol).contains("The team is full"), last(carol));
        assertEquals(2, foxes.size());
        assertTrue(plugin.invites().has(carol.getUniqueId(), "foxes"), "a full team keeps the invite");
    }

    @Test
    void theCooldownHoldsTheNextInviteAndInvitesSurviveARestart() {
        StandInPlayer alice = server.join("Alice");
        server.join("Bob");
        StandInPlayer carol = server.join("Carol");
        team("Foxes", alice);
        // The refused invite to Zed starts no cooldown; the one to Bob does, so Carol's invite is
        // held back.
        alice.command("team invite Zed");
        alice.command("team invite Bob");
        assertTrue(last(alice).contains("Invite sent to Bob"), "a refused invite starts no cooldown");
        alice.command("team invite Carol");
        assertTrue(last(alice).contains("before the next invite"), last(alice));
        assertFalse(plugin.invites().has(carol.getUniqueId(), "foxes"));

        // After the restart Bob joins again and the invite sent before it still lets him in.
        restart();
        StandInPlayer bob = server.join("Bob");
        bob.command("team join Foxes");
        assertEquals("Foxes", teamOf(bob).name());
    }

    @Test
    void anExpiredInviteIsAnnouncedByTheUpkeepAndCannotBeUsed() throws InterruptedException {
        // Expiry 0 plus a real 1.1 s sleep puts the invite past its time; 400 ticks, 20 seconds at
        // 20 ticks a second, let the upkeep run and announce the expiry.
        setting("invites.expire-seconds", 0);
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice);
        alice.command("team invite Bob");
        Thread.sleep(1_100);
        server.tick(20 * 20);
        assertTrue(bob.messages().stream().anyMatch(m -> m.contains("invite to team Foxes has expired")),
                bob.messages().toString());

        bob.command("team join Foxes");
        assertTrue(last(bob).contains("no invite from that team"), last(bob));
        assertNull(teamOf(bob));
    }
}
