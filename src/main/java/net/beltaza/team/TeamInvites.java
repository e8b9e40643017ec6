/*
 * Keeps pending team invites per target player as a map of team id to absolute expiry time in
 * epoch milliseconds, plus a per-inviter send timestamp for cooldowns. Expiry is checked against
 * the clock on each read, and purge removes expired entries and reports them. Mutations set a
 * dirty flag, and targets whose invite map was removed go into a set of row keys to delete.
 * saveWork turns the live map and those deletions into a Runnable that writes to the "invites"
 * storage namespace, and load rebuilds the map from storage.
 */
package net.beltaza.team;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.team.lib.storage.Storage;

public final class TeamInvites {

  /**
   * Storage namespace: each row key is a target UUID string, each column a team id, each value the
   * expiry millis as a decimal string.
   */
  private static final String NS = "invites";
  private final Storage storage;

  public TeamInvites(Storage storage) {
    this.storage = storage;
  }

  /**
   * Inner maps are concurrent as well, because purge and clearTeam remove from them while
   * iterating the outer map.
   */
  private final Map<UUID, Map<String, Long>> pending = new ConcurrentHashMap<>();
  /**
   * Held in memory only: saveWork never writes it and load never reads it.
   */
  private final Map<UUID, Long> lastSent = new ConcurrentHashMap<>();
  /**
   * Set by every mutation and cleared by saveWork, which skips work when it is false unless
   * forced.
   */
  private volatile boolean dirty;
  /**
   * UUID strings of rows that saveWork must delete from storage.
   */
  private final Set<String> gone = ConcurrentHashMap.newKeySet();


  /**
   * A delete is queued only when a map was actually removed, so clearing an unknown target queues
   * nothing.
   */
  private void forget(UUID uuid) {
    if (pending.remove(uuid) != null) {
      gone.add(uuid.toString());
      dirty = true;
    }
  }

  public void add(UUID target, String teamId, long ttlMillis) {
    // Expiry is now plus ttl; inviting again to the same team overwrites the old expiry, e.g. ttl
    // 60000 at now 1000 gives 61000.
    pending.computeIfAbsent(target, t -> new ConcurrentHashMap<>())
        .put(teamId, System.currentTimeMillis() + ttlMillis);
    dirty = true;
  }

  public boolean has(UUID target, String teamId) {
    Map<String, Long> invites = pending.get(target);
    if (invites == null) {
      return false;
    }
    Long expires = invites.get(teamId);
    // Strictly greater, so an invite whose expiry equals the current millisecond already counts as
    // expired.
    return expires != null && expires > System.currentTimeMillis();
  }

  public boolean consume(UUID target, String teamId) {
    Map<String, Long> invites = pending.get(target);
    if (invites == null) {
      return false;
    }
    // The entry is removed even when expired, so a stale invite is cleared and the method returns
    // false.
    Long expires = invites.remove(teamId);
    // An emptied map is forgotten so the next save deletes the target's row.
    if (invites.isEmpty()) {
      forget(target);
    }
    dirty = true;
    return expires != null && expires > System.currentTimeMillis();
  }

  public int countForTeam(String teamId) {
    long now = System.currentTimeMillis();
    int n = 0;
    for (Map<String, Long> invites : pending.values()) {
      Long expires = invites.get(teamId);
      if (expires != null && expires > now) {
        n++;
      }
    }
    return n;
  }

  public void clearTarget(UUID target) {
    forget(target);
  }

  /**
   * The expiry moves unchanged to the new id and overwrites any invite already held under newId.
   */
  public void renameTeam(String oldId, String newId) {
    for (Map<String, Long> invites : pending.values()) {
      Long expires = invites.remove(oldId);
      if (expires != null) {
        invites.put(newId, expires);
        dirty = true;
      }
    }
  }

  public List<String> teamIdsFor(UUID target) {
    Map<String, Long> invites = pending.get(target);
    if (invites == null) {
      return List.of();
    }
    long now = System.currentTimeMillis();
    List<String> ids = new ArrayList<>();
    for (Map.Entry<String, Long> invite : invites.entrySet()) {
      if (invite.getValue() > now) {
        ids.add(invite.getKey());
      }
    }
    return ids;
  }

  public void clearTeam(String teamId) {
    for (Map.Entry<UUID, Map<String, Long>> entry : pending.entrySet()) {
      if (entry.getValue().remove(teamId) != null) {
        dirty = true;
      }
      // Also forgets targets whose map was already empty before this call.
      if (entry.getValue().isEmpty()) {
        forget(entry.getKey());
      }
    }
  }


  public long cooldownLeft(UUID inviter, long cooldownMillis) {
    if (cooldownMillis <= 0L) {
      return 0L;
    }
    Long last = lastSent.get(inviter);
    if (last == null) {
      return 0L;
    }
    // Returns whole seconds rounded up: cooldown 5000 with 1200 ms elapsed gives wait 3800, and
    // (3800 + 999) / 1000 = 4.
    long wait = cooldownMillis - (System.currentTimeMillis() - last);
    return wait <= 0 ? 0L : (wait + 999L) / 1000L;
  }

  public void markSent(UUID inviter) {
    lastSent.put(inviter, System.currentTimeMillis());
  }

  public List<Expired> purge() {
    long now = System.currentTimeMillis();
    List<Expired> expired = new ArrayList<>();
    for (Map.Entry<UUID, Map<String, Long>> entry : pending.entrySet()) {
      // Entries with expiry at or before now are recorded as Expired and removed in the same pass.
      entry.getValue().entrySet().removeIf(e -> {
        if (e.getValue() > now) {
          return false;
        }
        expired.add(new Expired(entry.getKey(), e.getKey()));
        return true;
      });
      if (entry.getValue().isEmpty()) {
        forget(entry.getKey());
      }
    }
    if (!expired.isEmpty()) {
      dirty = true;
    }
    return expired;
  }

  public record Expired(UUID target, String teamId) {}

  public void load() {
    // lastSent is kept; only invites and queued deletions are reset.
    pending.clear();
    gone.clear();
    long now = System.currentTimeMillis();
    int stale = 0;
    Map<String, Map<String, String>> loaded = storage.readAll(NS);
    for (Map.Entry<String, Map<String, String>> entry : loaded.entrySet()) {
      UUID uuid;
      try {
        // Row keys that are not UUIDs are skipped and stay in storage untouched.
        uuid = UUID.fromString(entry.getKey());
      } catch (IllegalArgumentException ex) {
        continue;
      }
      Map<String, Long> live = new ConcurrentHashMap<>();
      for (Map.Entry<String, String> t : entry.getValue().entrySet()) {
        long expires;
        try {
          // Null or non-numeric values are dropped silently and are not counted as stale.
          expires = Long.parseLong(t.getValue().trim());
        } catch (NumberFormatException | NullPointerException ignored) {
          continue;
        }
        if (expires > now) {
          live.put(t.getKey(), expires);
        } else {
          stale++;
        }
      }
      // A row with no live invites is queued for deletion rather than loaded.
      if (live.isEmpty()) {
        gone.add(entry.getKey());
        dirty = true;
      } else {
        pending.put(uuid, live);
      }
    }
    // Stale invites mark the state dirty so the next save rewrites those rows without them.
    if (stale > 0) {
      dirty = true;
    }
  }

  /**
   * Returns null when there is nothing to save. The copy is taken here, and the Runnable only
   * touches that copy and storage. dirty and gone are cleared before the Runnable runs, so a
   * failed run is not retried unless a later change or force triggers another save.
   */
  public Runnable saveWork(boolean force) {
    if (!force && !dirty) {
      return null;
    }
    dirty = false;
    Map<String, Map<String, String>> snapshot = new LinkedHashMap<>();
    for (Map.Entry<UUID, Map<String, Long>> entry : pending.entrySet()) {
      if (entry.getValue().isEmpty()) {
        continue;
      }
      Map<String, String> rows = new LinkedHashMap<>();
      entry.getValue().forEach((teamId, expires) -> rows.put(teamId, String.valueOf(expires)));
      snapshot.put(entry.getKey().toString(), rows);
    }
    List<String> deleted = new ArrayList<>();
    for (String id : gone) {
      // A target that was forgotten and then invited again is written instead of deleted.
      if (!snapshot.containsKey(id)) {
        deleted.add(id);
      }
    }
    gone.clear();
    return () -> {
      // Deletes run before writes.
      deleted.forEach(id -> storage.delete(NS, id));
      snapshot.forEach((id, rows) -> storage.write(NS, id, rows));
    };
  }
}
