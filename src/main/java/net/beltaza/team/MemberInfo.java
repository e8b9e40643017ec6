package net.beltaza.team;

import java.util.UUID;

/** Wie ein Team-Mitglied angezeigt wird, ganz ohne Bukkit. */
public interface MemberInfo {

    /** Der Name des Mitglieds. */
    String name(UUID uuid);

    /** Das Guthaben des Mitglieds. */
    double money(UUID uuid);

    /**
     * Whether the member is shown as online.
     */
    boolean online(UUID uuid);
}
