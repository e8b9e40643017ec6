package net.beltaza.team.lib.text;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Message text as the config files write it: {@code %key%} placeholders, {@code &} colour codes
 * and {@code &#RRGGBB} hex colours, turned into what the server shows.
 */
public final class Text {

    private static final char SECTION = '\u00a7';

    private static final Pattern PLACEHOLDER = Pattern.compile("%([A-Za-z0-9_-]+)%");
    private static final Pattern HEX = Pattern.compile("&#([0-9A-Fa-f]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9A-Fa-fK-Ok-oRr])");
    /** Every colour or format code in either form, including the pieces of §x§R§R§G§G§B§B. */
    private static final Pattern ANY_CODE = Pattern.compile("[&\u00a7]#[0-9A-Fa-f]{6}|[&\u00a7][0-9A-Fa-fK-Ok-oRrXx]");

    private Text() { }

    /**
     * Replaces each {@code %key%} that {@code vars} has, in one pass, so a value that itself
     * contains {@code %...%} (typed by a player) is left as it is. Unknown keys stay in place.
     */
    public static String apply(String text, Map<String, String> vars) {
        if (text == null) return "";
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = vars.get(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** {@code &} codes and {@code &#RRGGBB} to the server's § form. */
    public static String chat(String text) {
        if (text == null) return "";
        Matcher hex = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (hex.find()) {
            // &#12ab34 becomes §x§1§2§a§b§3§4, the form the client reads as a hex colour.
            StringBuilder code = new StringBuilder().append(SECTION).append('x');
            for (char c : hex.group(1).toLowerCase(Locale.ROOT).toCharArray()) {
                code.append(SECTION).append(c);
            }
            hex.appendReplacement(out, Matcher.quoteReplacement(code.toString()));
        }
        hex.appendTail(out);
        Matcher codes = CODE.matcher(out.toString());
        StringBuilder done = new StringBuilder();
        while (codes.find()) {
            codes.appendReplacement(done, SECTION + codes.group(1).toLowerCase(Locale.ROOT));
        }
        codes.appendTail(done);
        return done.toString();
    }

    /** Item names and lore take the same codes as chat. */
    public static String item(String text) {
        return chat(text);
    }

    /** The text without any colour or format code, in & or § form. */
    public static String strip(String text) {
        if (text == null) return "";
        return ANY_CODE.matcher(text).replaceAll("");
    }

    /** Shows the text (with & codes) above the player's hotbar. */
    // fromLegacyText is deprecated in newer chat libraries, but its replacement is missing from
    // the ones older servers ship.
    @SuppressWarnings("deprecation")
    public static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(text)));
    }
}
