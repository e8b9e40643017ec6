// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit;

/** The legacy colour and format codes; {@code toString()} is the section sign and the code. */
public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    BOLD('l'), RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** One of the 16 colours, not a format or RESET. */
    public boolean isColor() { return ordinal() <= WHITE.ordinal(); }

    @Override
    public String toString() { return "\u00a7" + code; }
}
