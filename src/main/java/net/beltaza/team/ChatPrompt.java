package net.beltaza.team;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.beltaza.team.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Dialoge, die im Chat laufen: Nach einem Klick im Menü schließt sich das Inventar und der
 * Spieler tippt den nächsten Schritt in den Chat. Hier warten diese Dialoge auf die nächste Nachricht.
 * <p>
 * Pro Spieler wartet genau ein Dialog; ein neuer ersetzt den alten. Eine Eingabe, die niemand
 * abgeholt hat, verfällt nach der eingestellten Zeit.
 */
public final class ChatPrompt {

    /**
     * expiresAt is an absolute time in epoch milliseconds.
     */
    private record Pending(Consumer<String> callback, long expiresAt) { }

    private final TeamPlugin plugin;

    private final Map<UUID, Pending> waiting = new ConcurrentHashMap<>();

    public ChatPrompt(TeamPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Schickt zuerst die {@code key}-Meldung und wartet dann auf eine Spielernachricht.
     * {@code {cancel}} steht in der Meldung für das Abbruchwort.
     * Die Callback-Werte: Text bei Bestätigung, {@code null} bei Abbruch oder Zeitüberschreitung.
     */
    public void ask(Player player, String key, Consumer<String> callback) {
        // This replaces any older dialog of the player, and the old callback is never called.
        waiting.put(player.getUniqueId(), new Pending(
                callback, System.currentTimeMillis() + plugin.settings().promptTimeoutMillis));
        // A null key registers the wait without sending a message.
        if (key != null) {
            plugin.msg(player, key, Map.of("cancel", plugin.settings().promptCancelWord));
        }
    }

    /**
     * Bekommt die nächste Chatnachricht des Spielers. {@code true} heißt: Sie war eine Antwort
     * und geht nicht an die Mitspieler weiter. {@code false} heißt: normaler Chat.
     */
    public boolean answer(Player player, String message) {
        // Removed first, so each dialog takes exactly one answer, even when that answer is late.
        Pending pending = waiting.remove(player.getUniqueId());
        if (pending == null) return false;

        // A late, blank or cancel-word answer is still swallowed and reaches the callback as null.
        // The cancel word ignores case but not surrounding spaces.
        boolean cancelled = System.currentTimeMillis() > pending.expiresAt()
                || message.equalsIgnoreCase(plugin.settings().promptCancelWord)
                || message.isBlank();
        // Der Handler fasst Bukkit an, also läuft er auf dem Faden des Spielers.
        Scheduler.atEntity(plugin, player, () -> {
            // If the player is offline by now, the callback never runs.
            if (!player.isOnline()) return;
            if (cancelled) plugin.msg(player, "prompt-cancelled");
            pending.callback().accept(cancelled ? null : message);
        });
        return true;
    }

    /** Vergisst den Dialog eines Spielers. */
    public void forget(UUID player) {
        waiting.remove(player);
    }

    /** Die abgelaufenen Eingaben fegen; der Spieler bekommt seinen Hinweis. */
    public void purgeExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Pending>> it = waiting.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // An entry that expires exactly now is removed.
            if (entry.getValue().expiresAt() > now) continue;
            // Purged dialogs only get the timeout message; their callback is never called.
            it.remove();
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) plugin.msg(player, "prompt-timeout");
        }
    }

    /** Vergisst alle offenen Dialoge. */
    public void clear() {
        waiting.clear();
    }
}
