package net.beltaza.crates;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * A sound reference as stored in the YAMLs: resource key, volume and pitch.
 *
 * <p>A blank sound name means silence.
 *
 * @param name   resource key, e.g. {@code block.note_block.pling}; blank means silence
 * @param volume playback volume
 * @param pitch  playback pitch
 */
public record SoundSpec(String name, float volume, float pitch) {

    /**
     * Reads a sound from {@code section.<path>}. A missing section yields the given defaults, as
     * do missing keys inside it.
     */
    public static SoundSpec read(ConfigurationSection section, String path, String name,
                                 float volume, float pitch) {
        // Defaults apply wholesale only when the section is absent; inside a present section each
        // key defaults on its own.
        ConfigurationSection sound = section.getConfigurationSection(path);
        if (sound == null) {
            return new SoundSpec(name, volume, pitch);
        }
        return new SoundSpec(
                sound.getString("name", name),
                (float) sound.getDouble("volume", volume),
                (float) sound.getDouble("pitch", pitch));
    }

    /** A null or blank name reads as silence rather than as an error. */
    public boolean silent() {
        return name == null || name.isBlank();
    }

    public void play(Player player) {
        if (!silent()) {
            player.playSound(player.getLocation(), name, volume, pitch);
        }
    }

    public void playAt(Player player, Location at) {
        if (silent()) {
            return;
        }
        // A null location plays the sound at the player's own position. Either way, only this
        // player hears it.
        player.playSound(at == null ? player.getLocation() : at, name, volume, pitch);
    }
}
