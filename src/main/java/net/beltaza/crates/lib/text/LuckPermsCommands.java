package net.beltaza.crates.lib.text;

import java.util.regex.Pattern;

/**
 * LuckPerms user commands name their player by UUID, so they reach a player LuckPerms has not
 * cached by name.
 */
public final class LuckPermsCommands {

    private static final Pattern USER_COMMAND =
            Pattern.compile("^(\\s*/?(?:lp|luckperms)\\s+user\\s+)%player%(?=\\s|$)", Pattern.CASE_INSENSITIVE);

    private LuckPermsCommands() {
    }

    /** In {@code lp user %player% ...} the player becomes {@code %uuid%}; other commands stay as they are. */
    public static String useUuid(String command) {
        if (command == null) {
            return null;
        }
        return USER_COMMAND.matcher(command).replaceFirst("$1%uuid%");
    }
}
