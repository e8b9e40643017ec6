// Stand-in for LiteBans' API (LiteBans is not served here): answers mutes from a list the console sets.
package litebans.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Database {

    private static final Database INSTANCE = new Database();

    private final Set<UUID> muted = ConcurrentHashMap.newKeySet();

    public static Database get() {
        return INSTANCE;
    }

    public boolean isPlayerMuted(UUID uuid, String ip) {
        return muted.contains(uuid);
    }

    /** Console: mute or unmute a player. */
    public void setMuted(UUID uuid, boolean mute) {
        if (mute) muted.add(uuid); else muted.remove(uuid);
    }
}
