/*
 * Checks team glow. When glow.enabled is on, each periodic refresh sends every viewer entity-data
 * packets that set the glowing bit 0x40 on teammates, plus scoreboard-team packets that colour
 * teammates by role (leader YELLOW, member WHITE). glowPackets() records both kinds as text lines.
 * The tests cover glow.visible-to, how the bit is merged into a player's own flag updates, the
 * %skteam_glow_color% placeholder, recolouring and invalid or blank colours, switching off, kicks
 * and joins, and the hand-over when a plugin registered as TAB is present. Settings take effect on
 * the next refresh, which is why the tests advance the server by 20 or 40 ticks.
 */
package net.beltaza.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import me.clip.placeholderapi.PlaceholderAPI;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import standin.server.StandInPlayer;

class TeamGlowTest extends ServerTest {

    @Test
    void teammatesSeeEachOtherGlowInTheirRoleColour() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice, bob);
        setting("glow.enabled", true);
        server.tick(40);
        // Each side sees the other: the member is shown in the member team in WHITE, and the
        // leader in the leader team in YELLOW.
        assertEquals(List.of("glow: entity Bob flags 0x40", "team: add sk_glow_member color WHITE entries [Bob]"),
                alice.glowPackets());
        assertEquals(List.of("glow: entity Alice flags 0x40", "team: add sk_glow_leader color YELLOW entries [Alice]"),
                bob.glowPackets());
    }

    @Test
    void visibleToDecidesWhoElseSeesItAndLaterFlagsKeepTheBit() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carol = server.join("Carol");
        team("Foxes", alice, bob);
        team("Wolves", carol);
        setting("glow.enabled", true);
        server.tick(40);
        // A player in another team sees nothing while glow.visible-to keeps its default.
        assertEquals(List.of(), carol.glowPackets());
        // A change to the player's own flags is merged with the glow bit for a teammate (0x01 |
        // 0x40 = 0x41) but passed through unchanged to an outsider (0x01). The next change gives
        // 0x02 | 0x40 = 0x42.
        bob.setSharedFlags(0x01, true);
        assertEquals("glow: entity Bob flags 0x41 (bundle)", last(alice.glowPackets()));
        assertEquals("glow: entity Bob flags 0x01 (bundle)", last(carol.glowPackets()));
        bob.setSharedFlags(0x02, false);
        assertEquals("glow: entity Bob flags 0x42", last(alice.glowPackets()));
        for (StandInPlayer viewer : List.of(alice, carol)) {
            // An entity-data packet with no entries is filled in with the current flags plus glow
            // for a teammate, but reaches the outsider with no flags.
            viewer.getHandle().connection.send(new ClientboundSetEntityDataPacket(bob.getEntityId(), List.of()));
        }
        server.tick(1);
        assertEquals("glow: entity Bob flags 0x42", last(alice.glowPackets()), "a packet without flags gets them");
        assertEquals("glow: entity Bob flags none", last(carol.glowPackets()));

        carol.clearReceived();
        // With "everyone", the outsider receives both glow bits and both coloured teams on the
        // next refresh.
        setting("glow.visible-to", "everyone");
        server.tick(40);
        assertTrue(carol.glowPackets().containsAll(List.of("glow: entity Alice flags 0x40", "glow: entity Bob flags 0x42",
                "team: add sk_glow_leader color YELLOW entries [Alice]", "team: add sk_glow_member color WHITE entries [Bob]")),
                carol.glowPackets().toString());
    }

    @Test
    void colourPlaceholderRecolourAndSwitchingOff() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer eve = server.join("Eve");
        team("Foxes", alice, bob);
        String colours = "[%skteam_glow_color%]";
        // The placeholder is empty while glow is off. Once glow is on it gives §e for the leader's
        // YELLOW, §f for the member's WHITE, and empty for a player in no team.
        assertEquals("[]", PlaceholderAPI.setPlaceholders(alice, colours), "glow is off");
        setting("glow.enabled", true);
        server.tick(40);
        assertEquals("[\u00a7e]", PlaceholderAPI.setPlaceholders(alice, colours));
        assertEquals("[\u00a7f]", PlaceholderAPI.setPlaceholders(bob, colours));
        assertEquals("[]", PlaceholderAPI.setPlaceholders(eve, colours));

        bob.clearReceived();
        setting("glow.leader-color", "red");
        server.tick(40);
        // A recolour removes the old team and adds it again with the new colour.
        assertEquals(List.of("team: remove sk_glow_leader", "team: add sk_glow_leader color RED entries [Alice]"),
                bob.glowPackets());
        setting("glow.member-color", "bold");
        // A value that is not one of the 16 colours is logged and ignored, so the member stays
        // WHITE (§f).
        assertTrue(server.log().stream().anyMatch(l -> l.contains("glow.member-color: 'bold' is not one of the 16")));
        assertEquals("[\u00a7f]", PlaceholderAPI.setPlaceholders(bob, colours));
        alice.clearReceived();
        setting("glow.member-color", "");
        server.tick(40);
        // A blank colour removes the member team and adds nothing back, and the placeholder goes
        // empty.
        assertEquals(List.of("team: remove sk_glow_member"), alice.glowPackets(), "a blank colour sends no team");
        assertEquals("[]", PlaceholderAPI.setPlaceholders(bob, colours));

        alice.clearReceived();
        bob.clearReceived();
        setting("glow.enabled", false);
        // Switching off acts at once, without a tick: the bits are cleared with 0x00. The viewer
        // gets no removal of the member team because the blank colour already removed it.
        assertEquals(List.of("glow: entity Bob flags 0x00"), alice.glowPackets());
        assertEquals(List.of("glow: entity Alice flags 0x00", "team: remove sk_glow_leader"), bob.glowPackets());
        assertEquals("[]", PlaceholderAPI.setPlaceholders(alice, colours));
        server.tick(40);
        // The single packet from switching off stays the only one after 40 more ticks.
        assertEquals(1, alice.glowPackets().size(), "nothing more once off");
    }

    @Test
    void aKickedMemberStopsGlowingAndANewOneStarts() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice, bob);
        setting("glow.enabled", true);
        server.tick(40);
        alice.clearReceived();
        bob.clearReceived();
        alice.command("team kick Bob");
        server.tick(20);
        // A kick clears the glow on both sides and removes each side's colour team.
        assertEquals(List.of("glow: entity Bob flags 0x00", "team: remove sk_glow_member"), alice.glowPackets());
        assertEquals(List.of("glow: entity Alice flags 0x00", "team: remove sk_glow_leader"), bob.glowPackets());

        StandInPlayer dan = server.join("Dan");
        // Adding a member directly, with an empty set of rights, starts the glow both ways on the
        // next refresh.
        plugin.teams().addMember(teamOf(alice), dan.getUniqueId(), "Dan", java.util.Set.of());
        server.tick(20);
        assertTrue(dan.glowPackets().contains("glow: entity Alice flags 0x40"), dan.glowPackets().toString());
        assertTrue(alice.glowPackets().contains("team: add sk_glow_member color WHITE entries [Dan]"), alice.glowPackets().toString());
    }

    @Test
    void withTabInstalledOnlyTheGlowBitIsSent() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        team("Foxes", alice, bob);
        setting("glow.enabled", true);
        server.tick(20);
        alice.clearReceived();
        // Once a plugin registered as TAB is enabled, the member colour team is removed and only
        // the glow bit is merged into flags: 0x00 becomes 0x40.
        server.addPlugin(new JavaPlugin() { }, "TAB", "4.0");
        server.getPluginManager().enablePlugin(server.getPluginManager().getPlugin("TAB"));
        server.tick(20);
        assertEquals(List.of("team: remove sk_glow_member"), alice.glowPackets());
        bob.setSharedFlags(0x00, false);
        assertEquals("glow: entity Bob flags 0x40", last(alice.glowPackets()));
        assertTrue(server.log().stream().anyMatch(l -> l.contains("TAB is installed, so TAB decides the glow colour")));
    }

    /**
     * Returns "" for an empty list, so a missing packet fails as a plain inequality rather than as
     * an index error.
     */
    static String last(List<String> lines) {
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }
}
