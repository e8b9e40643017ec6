/*
 * Checks the team home commands. /team sethome stores the player's location, subject to a spawn
 * radius, blocked worlds and a permission. /team home starts a warm-up countdown in the action
 * bar, which moving or taking damage cancels. When the countdown ends the player is teleported,
 * and a cooldown follows unless it is bypassed. Rights, missing homes and a deleted world are also
 * covered, and the tests rely on server ticks to advance the warm-up.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class TeamHomeTest extends ServerTest {

    /**
     * Creates a leader with a home at (100, 70, 100), moves them back to the origin of the default
     * world and clears their messages, so each test sees only the lines its own home request
     * produces.
     */
    private StandInPlayer withHome(String name, StandInPlayer... members) {
        StandInPlayer player = server.join(name);
        team("Foxes", player, members);
        player.moveTo(100, 70, 100, null);
        player.command("team sethome");
        player.moveTo(0, 64, 0, null);
        player.clearReceived();
        return player;
    }

    @Test
    void warmupCountsDownThenTeleportsHome() {
        StandInPlayer alice = withHome("Alice");
        assertEquals(100.0, teamOf(alice).home().x());

        alice.command("team home");
        // After 22 ticks only the countdown for 5 and 4 has shown, with no teleport. After 90 more
        // ticks, 112 in total, the five-second countdown is over and the teleport has happened.
        server.tick(22);
        assertEquals(List.of("Teleporting home in 5... don't move.", "Teleporting home in 4... don't move."),
                alice.actionBars());
        assertTrue(alice.teleports().isEmpty());
        server.tick(90);
        assertEquals(1, alice.teleports().size());
        assertEquals(100.0, alice.getLocation().getX());
        assertTrue(last(alice).contains("Welcome to the team home"), last(alice));
    }

    @Test
    void homeSpotRules() {
        StandInPlayer alice = server.join("Alice");
        team("Foxes", alice);
        // With a radius of 10, a home at x 10 is refused and one at x 11 is accepted.
        setting("teams.blocked-home-spawn-radius", 10);
        alice.moveTo(10, 64, -3, null);
        alice.command("team sethome");
        assertTrue(last(alice).contains("at least 10 blocks from spawn"), last(alice));
        assertNull(teamOf(alice).home());
        alice.moveTo(11, 64, -3, null);
        alice.command("team sethome");
        assertEquals(11.0, teamOf(alice).home().x());

        // The world is blocked even though the setting spells it "World_Nether", so the match
        // ignores case, and the earlier home in "world" stays.
        setting("teams.blocked-home-worlds", List.of("World_Nether"));
        alice.moveTo(500, 64, 500, "world_nether");
        alice.command("team sethome");
        assertTrue(last(alice).contains("No team home can be set in this world"), last(alice));
        assertEquals("world", teamOf(alice).home().world());

        alice.moveTo(500, 64, 500, null);
        // Even the leader needs the skteam.sethome permission; the earlier home at x 11 is kept.
        alice.grant("skteam.sethome", false);
        alice.command("team sethome");
        assertTrue(last(alice).contains("not allowed to set the team home"), last(alice));
        assertEquals(11.0, teamOf(alice).home().x());
    }

    @Test
    void delhomeAndRefusedRequests() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice, bob);
        // A member without rights is refused for each of the three commands.
        for (String command : List.of("team sethome", "team delhome", "team home")) {
            bob.command(command);
            assertTrue(last(bob).contains("has not given you the right"), command + ": " + last(bob));
        }
        server.join("Carl").command("team home");
        assertTrue(last(server.player("Carl")).contains("not in a team"));

        alice.moveTo(500, 64, 500, "world_nether");
        alice.command("team sethome");
        // Removing the home's world after the home is set makes /team home report the world as
        // gone instead of teleporting.
        server.removeWorld("world_nether");
        alice.command("team home");
        assertTrue(last(alice).contains("The world world_nether of the team home is gone"), last(alice));

        alice.command("team delhome");
        assertTrue(last(alice).contains("Team home removed"), last(alice));
        assertNull(teamOf(alice).home());
        alice.command("team delhome");
        assertTrue(last(alice).contains("Your team has no home"), last(alice));
        alice.command("team home");
        assertTrue(last(alice).contains("Your team has no home"), last(alice));
    }

    @Test
    void warmupCancelledByMovingAndByDamage() {
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        StandInPlayer alice = withHome("Alice", bob);

        alice.command("team home");
        // The tick lets the warm-up start before the move. A 0.5 step keeps the countdown going,
        // so both action-bar lines arrive.
        server.tick(1);
        alice.moveTo(0.5, 64, 0, null);
        server.tick(21);
        assertEquals(2, alice.actionBars().size(), "a step within max-move-distance");
        alice.command("team home");
        assertTrue(last(alice).contains("already on your way home"), last(alice));
        // The step from 0.5 to 0.8 is only 0.3, less than the 0.5 allowed before, so the distance
        // is counted from where the warm-up began, which totals 0.8.
        alice.moveTo(0.8, 64, 0, null);
        server.tick(21);
        assertTrue(last(alice).contains("Teleport cancelled"), last(alice));
        server.tick(120);
        assertTrue(alice.teleports().isEmpty());

        alice.clearReceived();
        alice.command("team home");
        server.tick(1);
        // A hit from a teammate is blocked while team PvP is off, so the warm-up continues
        // silently; a hit from an outsider cancels it.
        alice.hitBy(bob, "melee");
        server.tick(2);
        assertTrue(alice.messages().isEmpty(), "a blocked hit does no damage: " + alice.messages());
        alice.hitBy(carl, "melee");
        server.tick(2);
        assertTrue(last(alice).contains("Teleport cancelled"), last(alice));
        server.tick(120);
        assertTrue(alice.teleports().isEmpty());

        // With both cancel settings off, neither the hit nor a 30-block move stops the teleport.
        setting("home.cancel-on-damage", false);
        setting("home.cancel-on-move", false);
        alice.command("team home");
        server.tick(1);
        alice.hitBy(carl, "melee");
        alice.moveTo(30, 64, 30, null);
        server.tick(120);
        assertEquals(1, alice.teleports().size());
    }

    @Test
    void cooldownAfterTeleportUnlessBypassed() {
        StandInPlayer alice = withHome("Alice");
        setting("home.cooldown-seconds", 60);
        alice.command("team home");
        server.tick(115);
        assertEquals(1, alice.teleports().size());

        alice.command("team home");
        // The teleport happened within the 60-second cooldown, so this request is refused and 115
        // more ticks bring no second teleport.
        assertTrue(last(alice).contains("before teleporting home again"), last(alice));
        server.tick(115);
        assertEquals(1, alice.teleports().size());

        // skteam.home.nocooldown skips both the cooldown and the warm-up: the teleport happens
        // within 3 ticks and no action bar is shown.
        alice.grant("skteam.home.nocooldown", true);
        alice.clearReceived();
        alice.command("team home");
        server.tick(3);
        assertEquals(1, alice.teleports().size(), "no cooldown and no warm-up");
        assertTrue(alice.actionBars().isEmpty());
    }
}
