/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: configurations kept in files. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationOptions;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A root section that is read from and written to text, in UTF-8. */
public abstract class FileConfiguration extends MemorySection {

    private final ConfigurationOptions options = new ConfigurationOptions();

    public ConfigurationOptions options() {
        return options;
    }

    @Override
    protected char separator() {
        return options.pathSeparator();
    }

    /** Replaces the contents with what the file holds; throws when it cannot be read or parsed. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (InputStream in = new FileInputStream(file)) {
            loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Writes the contents to the file, creating its folders. */
    public void save(File file) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) {
            Files.createDirectories(folder.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    /** Replaces the contents with what the text holds. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
