/*
 * Checks how kills, deaths and playtime turn into team points, and how team top ranks teams and
 * members. Deaths are triggered with die(killer), and server.tick advances time so that scheduled
 * work can run. Settings are switched between steps to turn rules on and off. Each player's
 * received messages are read back to check the wording. The numbers follow the values these tests
 * show: 10 points per kill, minus 3 per death once negatives are allowed, and a 30 minute cooldown
 * per victim.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class TeamScoreTest extends ServerTest {

    @Test
    void aKillScoresForTheKillersTeamAndShowsInTheTop() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer carl = server.join("Carl");
        Team foxes = team("Foxes", alice);
        Team wolves = team("Wolves", carl);

        carl.die(alice);
        // Without score.allow-negative a team's points are held at zero, so Wolves lose nothing
        // for Carl's death.
        server.tick(1);
        assertEquals(10, foxes.points());
        assertEquals(0, wolves.points(), "death points stop at zero");
        assertTrue(last(alice).contains("+10 points for killing Carl"), last(alice));

        alice.clearReceived();
        alice.command("team top");
        // The header counts the listed teams against all teams, here 2 of 2, and each line gives
        // points, member count and leader.
        assertEquals(List.of("[Team] Top teams (2 of 2)", "[Team] #1 Foxes - 10 points, 1 members, leader Alice",
                "[Team] #2 Wolves - 0 points, 1 members, leader Carl"), alice.messages());
    }

    @Test
    void deathsCooldownSameAddressTeammatesAndAllies() {
        StandInPlayer alice = server.join("Alice", "10.0.0.1");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        StandInPlayer dan = server.join("Dan", "10.0.0.1");
        StandInPlayer eve = server.join("Eve");
        Team foxes = team("Foxes", alice, bob);
        Team wolves = team("Wolves", carl);
        Team bears = team("Bears", dan);
        Team owls = team("Owls", eve);
        // From here a death can take a team below zero, which is why Wolves reach -3.
        setting("score.allow-negative", true);

        carl.die(alice);
        server.tick(1);
        assertEquals(-3, wolves.points());
        assertTrue(last(carl).contains("-3 points for your team"), last(carl));
        // Bob is Alice's teammate, so the cooldown on Carl covers him as well: Foxes stay at 10
        // and Wolves are not charged a second time.
        carl.die(bob);
        server.tick(1);
        assertEquals(10, foxes.points(), "the victim cooldown holds for the killer's whole team");
        assertEquals(-3, wolves.points());
        assertTrue(last(bob).contains("No points for Carl again for 30 min"), last(bob));

        // Dan shares Alice's join address, so this kill scores nothing for either side until
        // score.block-same-address is off; then Foxes go from 10 to 20 and Bears lose 3.
        dan.die(alice);
        assertEquals(0, bears.points(), "same address");
        setting("score.block-same-address", false);
        dan.die(alice);
        assertEquals(20, foxes.points());
        assertEquals(-3, bears.points());

        // Bob is a teammate and Owls become allies before Eve dies, so neither kill changes any
        // score.
        bob.die(alice);
        alice.command("team ally Owls");
        eve.command("team ally accept Foxes");
        eve.die(alice);
        assertEquals(20, foxes.points(), "no points for teammates or allies");
        assertEquals(0, owls.points());

        // A death without a killer uses score.death-other, here -2, so Owls go from 0 to -2.
        setting("score.death-other", -2);
        eve.die(null);
        assertEquals(-2, owls.points());
        // Alice's two counted kills are the ones that scored, Carl and the second kill on Dan; the
        // blocked, teammate and ally kills are not counted.
        assertEquals(20, foxes.member(alice.getUniqueId()).score());
        assertEquals(2, foxes.member(alice.getUniqueId()).teamKills());
    }

    @Test
    void playtimePoints() {
        StandInPlayer alice = server.join("Alice");
        server.join("Carl");
        Team foxes = team("Foxes", alice);
        server.tick(1200);
        assertEquals(0, foxes.points(), "playtime points are off by default");

        setting("score.playtime.minutes", 2);
        setting("score.playtime.points", 5);
        // At 20 ticks a second, 1200 ticks are one minute. The minute before the settings does not
        // count toward the two-minute interval, so 5 points come only after the second minute, and
        // 2400 more ticks add another 5.
        server.tick(1200);
        assertEquals(0, foxes.points());
        server.tick(1200);
        assertEquals(5, foxes.points());
        server.tick(2400);
        assertEquals(10, foxes.points());
    }

    @Test
    void leaderboardsByKillsBankMembersAndOwnRank() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        StandInPlayer dan = server.join("Dan");
        Team foxes = team("Foxes", alice, bob);
        Team wolves = team("Wolves", carl);
        team("Bears", dan);
        carl.die(bob);
        dan.die(bob);
        // Bob's two kills give Foxes 20 points, and Wolves get a balance of 2500 set straight
        // through the team manager, which the bank board prints as 2,500.00.
        plugin.teams().setBalance(wolves, 2500);

        alice.clearReceived();
        alice.command("team top kills");
        assertEquals("[Team] Top teams by kills (3 of 3)", alice.messages().get(0));
        assertEquals("[Team] #1 Foxes - 2 kills", alice.messages().get(1));
        alice.command("team top bank");
        assertTrue(alice.messages().contains("[Team] #1 Wolves - 2,500.00"), alice.messages().toString());
        alice.clearReceived();
        alice.command("team top members");
        assertEquals(List.of("[Team] Top members of Foxes (2)", "[Team] #1 Bob - 20 points, 2 kills, 0 deaths",
                "[Team] #2 Alice - 0 points, 0 kills, 0 deaths"), alice.messages());

        // With top-size 1 only the leader is listed, so Carl, who is ranked third, gets an extra
        // line with his own team's rank.
        setting("score.top-size", 1);
        carl.command("team top");
        assertTrue(last(carl).contains("Your team: #3 Wolves - 0 points"), last(carl));
        // The console can read the team ranking, but team top members lists the sender's own team
        // and so needs a player.
        server.getConsoleSender().command("team top");
        server.getConsoleSender().command("team top members");
        List<String> console = server.getConsoleSender().messages();
        assertTrue(console.get(console.size() - 2).contains("#1 Foxes - 20 points"), console.toString());
        assertTrue(console.get(console.size() - 1).contains("Only players can use this"), console.toString());

        // With score.enabled off the kills board is refused, but the bank board still answers and
        // Foxes keep their 20 points.
        setting("score.enabled", false);
        dan.command("team top kills");
        assertTrue(last(dan).contains("Team score is switched off"), last(dan));
        dan.command("team top bank");
        assertTrue(last(dan).contains("Your team: #2 Bears - 0.00"), last(dan));
        assertEquals(20, foxes.points());
    }
}
