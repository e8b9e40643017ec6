/*
 * Bukkit listener that routes team and ally chat, blocks friendly fire between teammates and
 * allies, and passes death, damage, join and quit events on to other plugin services. Chat first
 * goes to pending prompt answers, then is cancelled and sent to the team or to the team plus its
 * allies, with spy and console copies. Damage handling finds a player attacker from direct hits,
 * projectiles, explosions, or recent bed and anchor clicks that onTrigger records in a
 * newest-first deque. blockReason then decides whether the two players' teams forbid PvP, and
 * lastPvpNotice throttles the warning sent to the attacker.
 */
package net.beltaza.team;

import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Pattern;

import net.beltaza.team.lib.platform.Players;
import net.beltaza.team.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class TeamListener implements Listener {

  /**
   * Section sign, the legacy colour prefix, matched alongside '&'.
   */
  private static final String SECTION = String.valueOf('\u00A7');
  /**
   * Case-insensitive match of '&' or the section sign followed by a colour or format code or a
   * #rrggbb hex code, so "&aHi" becomes "Hi".
   */
  private static final Pattern COLOR_CODES =
      Pattern.compile("(?i)[&" + SECTION + "]([0-9a-fk-or]|#[0-9a-f]{6})");

  private final TeamPlugin plugin;
  private final Map<UUID, Long> lastPvpNotice = new ConcurrentHashMap<>();
  private final LiteBansMute liteBans;

  public TeamListener(TeamPlugin plugin) {
    this.plugin = plugin;
    this.liteBans = new LiteBansMute(plugin.getLogger());
  }

  /**
   * LOWEST priority so prompt answers and channel diversion happen before other chat handlers see
   * the message.
   */
  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void onChat(AsyncPlayerChatEvent event) {
    Player player = event.getPlayer();
    String message = event.getMessage().trim();
    // A message taken as a prompt answer never reaches any chat.
    if (plugin.prompt().answer(player, message)) {
      event.setCancelled(true);
      return;
    }
    Team team = plugin.teams().of(player.getUniqueId());
    if (team == null) {
      return;
    }
    boolean teamChat = team.chatEnabled(player.getUniqueId());
    // Team chat takes precedence; ally chat is considered only when team chat is off and allies
    // are enabled.
    boolean allyOn = !teamChat
        && plugin.settings().alliesEnabled
        && team.allyChatEnabled(player.getUniqueId());
    if (!teamChat && !allyOn) {
      return;
    }
    // For a muted player the event is left uncancelled and continues as ordinary chat.
    if (event.isAsynchronous() && liteBans.muted(player)) {
      return;
    }
    // Cancels the public broadcast so only the chosen channel receives the message.
    event.setCancelled(true);
    if (teamChat) {
      deliver(team, player, message);
    } else {
      deliverToAllies(team, player, message);
    }
  }

  private void deliver(Team team, Player player, String message) {
    TeamSettings s = plugin.settings();
    // Colour codes survive only when the setting allows them and the sender has the colour
    // permission; otherwise they are stripped.
    String text = (s.chatAllowColors && TeamSettings.allowed(player, s.permChatColor))
        ? message
        : COLOR_CODES.matcher(message).replaceAll("");
    // The message is inserted after Text.apply, so it is never passed to Text.apply, but Text.chat
    // processes the whole line including it.
    String format = Text.chat(Text.apply(
        plugin.yaml().getString("prefix", "") + s.chatFormat,
        Map.of("player", player.getName(), "team", team.name()))
        .replace("%message%", text));
    for (UUID id : team.members()) {
      Player member = Bukkit.getPlayer(id);
      // Only online members receive the line.
      if (member != null) {
        member.sendMessage(format);
      }
    }
    if (!s.chatSpyFormat.isEmpty()) {
      String spyLine = Text.chat(Text.apply(s.chatSpyFormat,
          Map.of("player", player.getName(), "team", team.name()))
          .replace("%message%", text));
      Players.each(plugin, spy -> {
        // Team members are excluded so spies on the team do not get the message twice.
        if (!team.members().contains(spy.getUniqueId())
            && TeamSettings.allowed(spy, s.permChatSpy)) {
          spy.sendMessage(spyLine);
        }
      });
    }
    if (s.chatLogToConsole) {
      plugin.getLogger().info("[" + team.name() + "] " + player.getName() + ": " + text);
    }
  }

  private void deliverToAllies(Team team, Player player, String message) {
    TeamSettings s = plugin.settings();
    String text = (s.chatAllowColors && TeamSettings.allowed(player, s.permChatColor))
        ? message : COLOR_CODES.matcher(message).replaceAll("");
    String format = Text.chat(Text.apply(s.allyChatFormat,
        Map.of("player", player.getName(), "team", team.name()))
        .replace("%message%", text));
    // A set, so a player reached through the team and an ally is messaged once.
    Set<UUID> recipients = new HashSet<>(team.members());
    for (Team ally : team.allies().keySet()) {
      recipients.addAll(ally.members());
    }
    for (UUID id : recipients) {
      Player member = Bukkit.getPlayer(id);
      if (member != null) {
        member.sendMessage(format);
      }
    }
    if (!s.chatSpyFormat.isEmpty()) {
      String spyLine = Text.chat(Text.apply(s.chatSpyFormat,
          Map.of("player", player.getName(), "team", team.name() + " +allies"))
          .replace("%message%", text));
      Players.each(plugin, spy -> {
        if (!recipients.contains(spy.getUniqueId())
            && TeamSettings.allowed(spy, s.permChatSpy)) {
          spy.sendMessage(spyLine);
        }
      });
    }
    if (s.chatLogToConsole) {
      plugin.getLogger().info("[" + team.name() + " +allies] " + player.getName() + ": " + text);
    }
  }

  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  public void onDamage(EntityDamageEvent event) {
    TeamSettings s = plugin.settings();
    // Only player victims are checked, and only while friendly-fire blocking is on.
    if (!s.blockFriendlyFire || !(event.getEntity() instanceof Player victim)) {
      return;
    }
    Player attacker = event instanceof EntityDamageByEntityEvent byEntity
        ? attacker(byEntity.getDamager())
        : null;
    // Explosion attribution is tried only when no direct or projectile attacker was found.
    if (attacker == null && s.pvpIncludeExplosions) {
      attacker = explosionAttacker(event, victim);
    }
    // Self-inflicted damage is never blocked.
    if (attacker == null || attacker.equals(victim)) {
      return;
    }
    String deny = blockReason(attacker, victim);
    if (deny == null) {
      return;
    }
    event.setCancelled(true);
    notifyAttacker(attacker, victim, deny);
  }

  /**
   * A right-click on a bed or anchor that will explode: who clicked, the block centre, and when.
   */
  private record Trigger(UUID player, Location where, long at) {}

  /**
   * Newest first, holding only clicks from roughly the last second.
   */
  private final Deque<Trigger> triggers = new ConcurrentLinkedDeque<>();

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onTrigger(PlayerInteractEvent event) {
    Block block = event.getClickedBlock();
    if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null) {
      return;
    }
    Material type = block.getType();
    // These are the exploding cases: anchors where they do not work and beds where beds do not
    // work.
    boolean anchor = type == Material.RESPAWN_ANCHOR
        && !block.getWorld().isRespawnAnchorWorks();
    boolean bed = Tag.BEDS.isTagged(type) && !block.getWorld().isBedWorks();
    if (!anchor && !bed) {
      return;
    }
    long now = System.currentTimeMillis();
    // Pruning before addFirst keeps the deque ordered newest to oldest, which lets
    // explosionAttacker stop at the first stale entry.
    triggers.removeIf(t -> t.at() < now - 1000L);
    triggers.addFirst(new Trigger(event.getPlayer().getUniqueId(),
        block.getLocation().add(0.5, 0.5, 0.5), now));
  }

  private Player explosionAttacker(EntityDamageEvent event, Player victim) {
    EntityDamageEvent.DamageCause cause = event.getCause();
    if (cause != EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
        && cause != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) {
      return null;
    }
    // The damage source's causing entity wins when it is a player.
    Entity causing = event.getDamageSource().getCausingEntity();
    if (causing instanceof Player player) {
      return player;
    }
    // The click-trigger fallback applies only to block explosions.
    if (cause != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) {
      return null;
    }
    long now = System.currentTimeMillis();
    Location at = victim.getLocation();
    // The first trigger within one second and 12 blocks of the victim (144 is 12 squared) wins,
    // which is the most recent because of the deque order.
    for (Trigger trigger : triggers) {
      if (trigger.at() < now - 1000L) {
        break;
      }
      Location where = trigger.where();
      if (where.getWorld() != null
          && where.getWorld().equals(at.getWorld())
          && where.distanceSquared(at) <= 144.0) {
        // Yields null when the clicking player is no longer online.
        return Bukkit.getPlayer(trigger.player());
      }
    }
    return null;
  }

  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  public void onSplash(PotionSplashEvent event) {
    TeamSettings s = plugin.settings();
    // Splash checks apply only when projectiles count as PvP.
    if (!s.blockFriendlyFire || !s.pvpIncludeProjectiles
        || !(event.getPotion().getShooter() instanceof Player thrower)) {
      return;
    }
    for (LivingEntity hit : event.getAffectedEntities()) {
      if (hit instanceof Player victim
          && !victim.equals(thrower)
          && blockReason(thrower, victim) != null) {
        // Blocked victims get zero intensity; the thrower and other entities keep theirs.
        event.setIntensity(hit, 0.0);
      }
    }
  }

  /**
   * A projectile's shooter counts only when pvpIncludeProjectiles is on.
   */
  private Player attacker(Entity source) {
    if (source instanceof Player player) {
      return player;
    }
    if (plugin.settings().pvpIncludeProjectiles
        && source instanceof Projectile projectile
        && projectile.getShooter() instanceof Player player) {
      return player;
    }
    return null;
  }

  /**
   * Returns a message key or null. Damage is never blocked when either player has no team.
   * Teammates are blocked unless the team allows PvP. Allies are blocked unless both teams allow
   * ally PvP, e.g. allyPvp true for one and false for the other still blocks.
   */
  private String blockReason(Player attacker, Player victim) {
    Team first = plugin.teams().of(attacker.getUniqueId());
    if (first == null) {
      return null;
    }
    Team second = plugin.teams().of(victim.getUniqueId());
    if (second == null) {
      return null;
    }
    // Reference comparison, so a single team must resolve to the same Team instance for both
    // players.
    if (first == second) {
      return first.pvp() ? null : "pvp-blocked";
    }
    if (plugin.settings().alliesEnabled) {
      if (first.isAlly(second) && !(first.allyPvp() && second.allyPvp())) {
        return "ally-pvp-blocked";
      }
    }
    return null;
  }

  private void notifyAttacker(Player attacker, Player victim, String key) {
    TeamSettings s = plugin.settings();
    if (!s.pvpNotifyAttacker) {
      return;
    }
    long now = System.currentTimeMillis();
    Long last = lastPvpNotice.get(attacker.getUniqueId());
    // With a 3000 ms cooldown, a notice at 10000 suppresses another at 12000 because 2000 < 3000.
    if (last != null && now - last < s.pvpNotifyCooldownMillis) {
      return;
    }
    lastPvpNotice.put(attacker.getUniqueId(), now);
    plugin.msg(attacker, key, Map.of("player", victim.getName()));
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onDeath(PlayerDeathEvent event) {
    Player victim = event.getEntity();
    // The killer may be null for non-player deaths.
    plugin.score().onDeath(victim, victim.getKiller());
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onAnyDamage(EntityDamageEvent event) {
    // With ignoreCancelled, damage cancelled by onDamage does not cancel a pending home.
    if (plugin.settings().homeCancelOnDamage
        && event.getEntity() instanceof Player player) {
      plugin.homes().cancel(player.getUniqueId(), true);
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    // Presence is updated before the refresh on join.
    plugin.teams().memberPresenceChanged(event.getPlayer().getUniqueId());
    plugin.refresh(event.getPlayer());
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    UUID id = event.getPlayer().getUniqueId();
    // On quit the refresh runs before the presence change, then per-player state is cleared in
    // each service and in lastPvpNotice.
    plugin.refresh(event.getPlayer());
    plugin.teams().memberPresenceChanged(id);
    plugin.homes().cancel(id, false);
    plugin.prompt().forget(id);
    plugin.score().forget(id);
    lastPvpNotice.remove(id);
  }
}
