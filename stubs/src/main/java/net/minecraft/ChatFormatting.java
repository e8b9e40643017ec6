// Stand-in for the Minecraft server's internals (not available here): only what the team glow calls.
package net.minecraft;

/** The 16 colours a team can carry. */
public enum ChatFormatting {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY,
    DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE
}
