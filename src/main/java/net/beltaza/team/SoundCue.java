/*
 * Turns one entry of a sounds configuration section into a playable cue, or into the shared silent
 * cue when the entry or its sound key is missing, blank or badly formed. A cue stores the sound as
 * a lower-cased key string with its volume and pitch and plays it at the player's own location.
 */
package net.beltaza.team;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * A single configured sound, held by its key name rather than a Sound constant.
 */
public final class SoundCue {

    /**
     * Shared no-op cue; its null name makes play return at once.
     */
    private static final SoundCue SILENT = new SoundCue(null, 1f, 1f);

    private final String name;

    private final float volume;
    private final float pitch;

    private SoundCue(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    public static SoundCue silent() {
        return SILENT;
    }

    /** Read one cue, tolerating a missing or blank {@code sound} as "no sound here". */
    public static SoundCue from(ConfigurationSection root, String key, Logger logger) {
        ConfigurationSection section = root == null ? null : root.getConfigurationSection(key);
        if (section == null) return SILENT;

        String raw = section.getString("sound", "");
        if (raw == null || raw.isBlank()) return SILENT;

        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        // An optional namespace may precede a colon; " Block.Note " becomes block.note and passes,
        // while a key containing a space is muted with a warning.
        if (!normalized.matches("[a-z0-9._-]+(:[a-z0-9._/-]+)?")) {
            logger.warning("sounds." + key + ": '" + raw + "' is not a valid sound key - muted.");
            return SILENT;
        }
        return new SoundCue(normalized,
                (float) section.getDouble("volume", 1.0),
                (float) section.getDouble("pitch", 1.0));
    }

    public void play(Player player) {
        if (name == null || player == null) return;
        player.playSound(player.getLocation(), name, volume, pitch);
    }
}
