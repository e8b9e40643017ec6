package net.beltaza.team;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Die Brücke zu LiteBans: Wer dort gemutet ist, bleibt aus dem Teamchat.
 * <p>
 * LiteBans wird per Reflection über {@code litebans.api.Database.get().isPlayerMuted(UUID, IP)}
 * angesprochen, damit das Plugin auch ohne LiteBans läuft.
 */
final class LiteBansMute {

    private final Logger log;

    private final Object lock = new Object();

    /** Gesetzt, wenn LiteBans fehlt oder seine API nicht erreichbar ist. */
    private volatile boolean absent;

    /** {@code litebans.api.Database.get()} */
    private volatile Method get;

    /** {@code isPlayerMuted(UUID, String)} */
    private volatile Method isPlayerMuted;

    /** Damit ein Fehler nur einmal gewarnt wird, bis LiteBans wieder antwortet. */
    private volatile boolean warned;

    LiteBansMute(Logger log) {
        this.log = log;
    }

    /** {@code false}, wenn LiteBans fehlt, nicht aktiv ist oder die Abfrage scheitert. */
    boolean muted(Player player) {
        // Without LiteBans, nobody counts as muted.
        if (!resolve()) return false;

        String userAddress;
        InetSocketAddress address = player.getAddress();
        if (address != null && address.getAddress() != null) {
            userAddress = address.getAddress().getHostAddress();
        } else {
            // Without a known address, null is passed as the IP.
            userAddress = null;
        }

        try {
            Object database = this.get.invoke(null);
            if (database == null) return false;
            boolean muted = Boolean.TRUE.equals(
                    this.isPlayerMuted.invoke(database, player.getUniqueId(), userAddress));
            // Reset after a successful answer so the next failure is warned about again.
            warned = false;
            return muted;
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!warned) {
                warned = true;
                log.warning("Could not ask LiteBans whether " + player.getName()
                        + " is muted (" + e + "). Team chat goes through until it answers again.");
            }
            // On any failure the player counts as not muted.
            return false;
        }
    }

    /**
     * Prüft, ob LiteBans da ist, und holt beim ersten Erfolg die API-Methoden.
     * <p>
     * Ist LiteBans installiert, aber noch nicht aktiv, wird es beim nächsten Aufruf erneut versucht.
     */
    private boolean resolve() {
        // Once resolved, this returns without taking the lock. The checks repeat inside the lock.
        if (isPlayerMuted != null) return true;
        if (absent) return false;

        synchronized (lock) {
            if (isPlayerMuted != null) return true;
            if (absent) return false;

            Plugin litebans = Bukkit.getPluginManager().getPlugin("LiteBans");
            if (litebans == null) {
                absent = true;
                return false;
            }
            // Installed but not yet enabled is not marked absent, so the next call tries again.
            if (!litebans.isEnabled()) return false;

            try {
                ClassLoader loader = litebans.getClass().getClassLoader();
                Class<?> database = Class.forName("litebans.api.Database", true, loader);
                get = database.getMethod("get");
                // Assigned after get: a reader that sees the volatile isPlayerMuted set also sees
                // get.
                isPlayerMuted = database.getMethod("isPlayerMuted", UUID.class, String.class);
                log.info("LiteBans found - muted players stay out of team chat.");
                return true;
            } catch (ReflectiveOperationException | LinkageError e) {
                // After an API failure, this instance never tries again.
                absent = true;
                log.warning("LiteBans is installed, but its API could not be reached (" + e
                        + "). Team chat cannot see LiteBans mutes.");
                return false;
            }
        }
    }
}
