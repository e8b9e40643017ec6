/*
 * Checks that hits between teammates are blocked until the team switches team PvP on, for melee,
 * arrows, potions and explosions, and how the pvp.* settings narrow or lift that block. hitBy
 * returns whether the hit landed, and a blocked hit sends the attacker an action-bar notice at
 * most once per cooldown. A bed exploding outside the overworld counts as an attack by the player
 * who clicked it.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class FriendlyFireTest extends ServerTest {

    @Test
    void teammatesCannotHurtEachOtherUntilTeamPvpIsOn() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        team("Foxes", alice, bob);

        assertFalse(alice.hitBy(bob, "melee"));
        assertEquals(List.of("Alice is in your team."), bob.actionBars());
        assertTrue(alice.hitBy(carl, "melee"));

        // Alice leads the team, so she may switch team PvP on; Bob later may not.
        alice.command("team pvp");
        assertTrue(last(alice).contains("now on"), last(alice));
        assertTrue(teamOf(alice).pvp());
        assertTrue(alice.hitBy(bob, "melee"));
        assertTrue(alice.hitBy(bob, "arrow"));
    }

    @Test
    void projectilesPotionsExplosionsAndTheNotice() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        team("Foxes", alice, bob);
        team("Wolves", carl);

        for (String kind : List.of("arrow", "potion", "explosion")) {
            assertFalse(alice.hitBy(bob, kind), kind);
            assertTrue(alice.hitBy(carl, kind), kind);
        }
        // Three blocked hits by Bob gave one notice, as they fall within the cooldown; a cooldown
        // of 0 gives one per hit, and notify-attacker false gives none.
        assertEquals(1, bob.actionBars().size(), "one notice within notify-cooldown-seconds");
        setting("pvp.notify-cooldown-seconds", 0);
        alice.hitBy(bob, "melee");
        assertEquals(2, bob.actionBars().size());
        setting("pvp.notify-attacker", false);
        alice.hitBy(bob, "melee");
        assertEquals(2, bob.actionBars().size());

        // In the overworld the bed does not explode, so the hit with no attacker lands; in the
        // nether it explodes and is counted as Bob's hit on a teammate.
        bob.rightClickBlock(Material.RED_BED);
        assertTrue(alice.hitBy(null, "block-explosion"), "beds work in the overworld");
        bob.moveTo(0, 64, 0, "world_nether");
        alice.moveTo(4, 64, 0, "world_nether");
        bob.rightClickBlock(Material.RED_BED);
        assertFalse(alice.hitBy(null, "block-explosion"), "Bob's exploding bed");

        bob.command("team pvp");
        assertTrue(last(bob).contains("has not given you the right"), last(bob));
        assertFalse(teamOf(alice).pvp());

        // Turning projectiles off lets arrows and potions through while explosions stay blocked;
        // turning explosions off lets those through, and melee stays blocked until
        // block-friendly-fire is false.
        setting("pvp.include-projectiles", false);
        assertTrue(alice.hitBy(bob, "arrow"));
        assertTrue(alice.hitBy(bob, "potion"));
        assertFalse(alice.hitBy(bob, "explosion"));
        setting("pvp.include-explosions", false);
        assertTrue(alice.hitBy(bob, "explosion"));
        assertFalse(alice.hitBy(bob, "melee"));
        setting("pvp.block-friendly-fire", false);
        assertTrue(alice.hitBy(bob, "melee"));
    }
}
