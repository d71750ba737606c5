package net.beltaza.crates.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Placeholders and colour codes: {@code &a} becomes {@code §a}, {@code &#RRGGBB} becomes
 * {@code §x§R§R§G§G§B§B}.
 */
public final class Text {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fA-Fk-oK-OrRxX])");

    private Text() {
    }

    /** Replaces each {@code %key%} by its value; null text gives "". */
    public static String apply(String text, Map<String, String> values) {
        if (text == null) {
            return "";
        }
        if (values == null) {
            return text;
        }
        String result = text;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String value = entry.getValue() == null ? "" : entry.getValue();
            result = result.replace("%" + entry.getKey() + "%", value);
        }
        return result;
    }

    public static List<String> apply(List<String> lines, Map<String, String> values) {
        List<String> result = new ArrayList<>();
        if (lines != null) {
            for (String line : lines) {
                result.add(apply(line, values));
            }
        }
        return result;
    }

    /** Turns {@code &} codes and {@code &#RRGGBB} into the section-sign codes the game shows. */
    public static String chat(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // "&&" stands for a plain "&", so a text can show a colour code instead of using it.
        Matcher hex = HEX.matcher(text.replace("&&", "\u0000"));
        StringBuilder out = new StringBuilder(text.length() + 16);
        while (hex.find()) {
            StringBuilder code = new StringBuilder("\u00a7x");
            for (char digit : hex.group(1).toCharArray()) {
                code.append('\u00a7').append(digit);
            }
            hex.appendReplacement(out, Matcher.quoteReplacement(code.toString()));
        }
        hex.appendTail(out);
        return CODE.matcher(out).replaceAll("\u00a7$1").replace('\u0000', '&');
    }

    public static String item(String text) {
        return chat(text);
    }

    public static List<String> lore(List<String> lines) {
        List<String> result = new ArrayList<>();
        if (lines != null) {
            for (String line : lines) {
                result.add(chat(line));
            }
        }
        return result;
    }

    public static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(text)));
    }
}
