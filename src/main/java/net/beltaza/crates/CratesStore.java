package net.beltaza.crates;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.crates.lib.storage.Storage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Alle Spielerdaten der Crates: Schluessel, Oeffnungen, Picks, Cooldowns und ausstehende Eintraege.
 */
public final class CratesStore {

    private static final String NS = "crates";

    private final Plugin plugin;
    private final Storage storage;

    // UUID > Daten, dazu ein Index nach kleingeschriebenem Namen
    private final Map<UUID, CrateData> byPlayer = new HashMap<>();
    private final Map<String, UUID> byName = new HashMap<>();

    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "SKCrates-Save"));
    private volatile boolean writeFailed;

    public CratesStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    // Datenzugriff

    /** Die Daten eines Spielers, legt sie an falls noetig. */
    public CrateData get(UUID uuid, String name) {
        // Creates the entry on first access. A non-empty name refreshes the name index, and
        // earlier names keep pointing to the same uuid.
        CrateData data = byPlayer.computeIfAbsent(uuid, CrateData::new);
        if (name != null && !name.isEmpty()) {
            data.name(name);
            byName.put(name.toLowerCase(Locale.ROOT), uuid);
        }
        return data;
    }

    /** Wie get, aendert aber nichts. Null bei unbekanntem Spieler. */
    public CrateData find(UUID uuid) {
        return byPlayer.get(uuid);
    }

    /** Den letzten Namen eines Spielers merken. */
    public void remember(UUID uuid, String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        byName.put(name.toLowerCase(Locale.ROOT), uuid);
        CrateData data = byPlayer.get(uuid);
        if (data != null) {
            data.name(name);
        }
    }

    /** Die Daten anhand des letzten bekannten Namens, null wenn unbekannt. */
    public CrateData findByName(String name) {
        if (name == null) {
            return null;
        }
        UUID uuid = byName.get(name.toLowerCase(Locale.ROOT));
        return uuid == null ? null : byPlayer.get(uuid);
    }

    public int size() {
        return byPlayer.size();
    }

    // Speichern / Laden

    /** Alles aus dem Speicher lesen und vorher die alten Datendateien uebernehmen. */
    public void load() {
        // The maps are cleared first so that a reload leaves no stale players behind.
        byPlayer.clear();
        byName.clear();

        // Migration writes into storage first, so the readAll below already sees the data it took
        // over.
        uebernehmeAlteDateien();

        int dropped = 0;
        for (var entry : storage.readAll(NS).entrySet()) {
            UUID uuid;
            try {
                // Entries whose key is not a UUID are skipped and counted in the log line.
                uuid = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException ignored) {
                dropped++;
                continue;
            }

            // Die flachen Eintraege nach Praefix auf die Datenfelder verteilen
            Map<String, Integer> keys = new HashMap<>();
            Map<String, Integer> opens = new HashMap<>();
            Map<String, Integer> pick = new HashMap<>();
            Map<String, Long> cool = new HashMap<>();
            List<String> pend = new ArrayList<>();
            String name = null;
            long now = System.currentTimeMillis();

            for (var value : entry.getValue().entrySet()) {
                String property = value.getKey();
                String wert = value.getValue();
                if (property.equals("name")) {
                    name = wert;
                } else if (property.startsWith("key.")) {
                    // zahl parses as a double, so "3.7" becomes 3, and values too large for an int
                    // become Integer.MAX_VALUE.
                    keys.put(property.substring(4), (int) zahl(wert));
                } else if (property.startsWith("open.")) {
                    opens.put(property.substring(5), (int) zahl(wert));
                } else if (property.startsWith("pick.")) {
                    pick.put(property.substring(5), (int) zahl(wert));
                } else if (property.startsWith("cool.")) {
                    long until = (long) zahl(wert);
                    if (until > now) { // abgelaufene Cooldowns verwerfen
                        cool.put(property.substring(5), until);
                    }
                } else if (property.startsWith("pend.")) {
                    pend.add(wert);
                }
            }

            CrateData data = byPlayer.computeIfAbsent(uuid, CrateData::new);
            data.restore(keys, opens, pick, cool, pend, name);
            if (name != null && !name.isEmpty()) {
                byName.put(name.toLowerCase(Locale.ROOT), uuid);
            }
        }
        plugin.getLogger().info("Loaded crate data for " + byPlayer.size() + " players"
                + (dropped > 0 ? " (" + dropped + " unreadable entries skipped)" : "") + ".");
    }

    /**
     * Null, empty or unparseable text gives 0.
     */
    private static double zahl(String text) {
        if (text == null || text.isEmpty()) {
            return 0D;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException error) {
            return 0D;
        }
    }

    /**
     * Geaenderte Spielerdaten speichern. Mit sofort wird auch ohne Aenderungen geschrieben, mit
     * synchron auf dem aufrufenden Thread statt auf dem Schreiber-Thread. Der Schnappschuss entsteht
     * immer auf dem aufrufenden Thread.
     */
    public void save(boolean sofort, boolean synchron) {
        // After a failed write, every player is written again, not only the changed ones.
        if (writeFailed) {
            sofort = true; // Nach einem Fehlschlag den ganzen Bestand nachziehen
        }
        boolean dirty = false;
        for (CrateData data : byPlayer.values()) {
            if (data.dirty()) {
                dirty = true;
                break;
            }
        }
        if (!sofort && !dirty) {
            return;
        }

        // Schnappschuss bauen, bevor geschrieben wird
        Map<String, Map<String, String>> snapshot = new LinkedHashMap<>();
        List<String> leer = new ArrayList<>();

        for (var entry : byPlayer.entrySet()) {
            CrateData data = entry.getValue();
            String key = entry.getKey().toString();
            if (data.empty()) {
                // Leere Daten werden aus dem Speicher geloescht
                leer.add(key);
                // Data is marked clean while the snapshot is taken, before the write runs, so
                // changes made afterwards count as new changes.
                data.clean();
                continue;
            }
            snapshot.put(key, data.snapshot());
            data.clean();
        }

        Runnable write = () -> schreibe(snapshot, leer);
        // With synchron the write runs on the calling thread; otherwise it is queued on the single
        // writer thread, which keeps writes in order.
        if (synchron) {
            write.run();
        } else {
            writer.execute(write);
        }
    }

    private void schreibe(Map<String, Map<String, String>> data, List<String> entfernen) {
        try {
            data.forEach((id, properties) -> storage.write(NS, id, properties));
            for (String id : entfernen) {
                storage.delete(NS, id);
            }
            storage.flush();
            // Success clears the flag; any RuntimeException sets it, so the next save writes the
            // full set again.
            writeFailed = false;
        } catch (RuntimeException error) {
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE, "Could not save crate data - will retry on the next save", error);
        }
    }

    /** Auf den Schreiber warten, alles synchron schreiben und den Speicher schliessen. */
    public void shutdown() {
        // Queued writes get up to 10s to finish first, so no older snapshot can overwrite the final
        // save, which then runs on this thread before the storage is closed.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Crate data save did not finish within 10s.");
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        save(true, true);
        storage.close();
    }

    // Migration

    /**
     * Schluessel aus der players.yml von SKCore sowie cooldowns.yml und picks.yml aus dem
     * Datenordner in den Speicher uebernehmen. cooldowns.yml und picks.yml heissen danach
     * .migrated; die players.yml wird nur gelesen, solange data/.migrated fehlt.
     */
    private void uebernehmeAlteDateien() {
        // Die Marker-Datei verhindert, dass die SKCore-Schluessel erneut uebernommen werden
        File marker = new File(plugin.getDataFolder(), "data/.migrated");
        boolean migrated = marker.exists();

        Map<String, Map<String, String>> uebernommen = new LinkedHashMap<>();
        int anzahl = 0;

        anzahl += alteKeys(uebernommen, migrated);
        anzahl += alteDatei(uebernommen, "data/cooldowns.yml", "cool.");
        anzahl += alteDatei(uebernommen, "data/picks.yml", "pick.");

        // The marker is only written when something was taken over, so with no old data
        // players.yml is checked again on every start.
        if (uebernommen.isEmpty()) {
            return;
        }
        // Alte Daten mit vorhandenen zusammenfuehren: vorhandene Daten gewinnen
        uebernommen.forEach((id, properties) -> {
            Map<String, String> bestehend = storage.read(NS, id);
            Map<String, String> merged = new LinkedHashMap<>(properties);
            merged.putAll(bestehend);
            storage.write(NS, id, merged);
        });
        storage.flush();
        try {
            marker.getParentFile().mkdirs();
            Files.writeString(marker.toPath(),
                    "Migration from the old SKCrates data files ran once. Delete this file only if you want it to run again.\n",
                    StandardCharsets.UTF_8);
        } catch (IOException error) {
            plugin.getLogger().warning("Could not write data/.migrated - the migration would run again on the next start: "
                    + error.getMessage());
        }
        plugin.getLogger().info("Moved " + anzahl + " entries out of the old data files.");
    }

    /** Schluesselstaende aus der players.yml von SKCore uebernehmen. */
    private int alteKeys(Map<String, Map<String, String>> uebernommen, boolean migrated) {
        if (migrated) {
            return 0;
        }
        File players = new File(plugin.getDataFolder().getParentFile(), "SKCore/data/players.yml");
        if (!players.isFile()) {
            return 0;
        }

        YamlConfiguration data = YamlConfiguration.loadConfiguration(players);
        int anzahl = 0;
        for (String uuid : data.getKeys(false)) {
            ConfigurationSection player = data.getConfigurationSection(uuid);
            if (player == null) {
                continue;
            }
            try {
                UUID.fromString(uuid);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            ConfigurationSection keys = player.getConfigurationSection("keys");
            if (keys == null) {
                continue;
            }

            // Players with no keys section are skipped, and so is their name.
            Map<String, String> ziel = uebernommen.computeIfAbsent(uuid, id -> new LinkedHashMap<>());
            String name = player.getString("name", "");
            if (name != null && !name.isEmpty()) {
                ziel.put("name", name);
            }
            for (String keyId : keys.getKeys(false)) {
                int amount = keys.getInt(keyId);
                // Only positive balances are taken, with the key id in lower case.
                if (amount > 0) {
                    ziel.put("key." + keyId.toLowerCase(Locale.ROOT), String.valueOf(amount));
                    anzahl++;
                }
            }
        }
        if (anzahl > 0) {
            plugin.getLogger().info("Took " + anzahl + " key balances out of SKCore's player database - that file was left untouched.");
        }
        return anzahl;
    }

    /** Eine alte Datendatei mit Praefix uebernehmen und danach umbenennen. */
    private int alteDatei(Map<String, Map<String, String>> uebernommen, String pfad, String praefix) {
        File datei = new File(plugin.getDataFolder(), pfad);
        if (!datei.isFile()) {
            return 0;
        }

        YamlConfiguration data = YamlConfiguration.loadConfiguration(datei);
        int anzahl = 0;
        for (String uuid : data.getKeys(false)) {
            ConfigurationSection sektion = data.getConfigurationSection(uuid);
            if (sektion == null) {
                continue;
            }
            try {
                UUID.fromString(uuid);
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            Map<String, String> ziel = uebernommen.computeIfAbsent(uuid, id -> new LinkedHashMap<>());
            for (String id : sektion.getKeys(false)) {
                String wert = sektion.getString(id);
                if (wert == null || wert.isEmpty()) {
                    continue;
                }
                ziel.put(praefix + id, wert);
                anzahl++;
            }
        }
        // Umbenennen statt loeschen, damit die Datei nicht erneut gelesen wird
        if (!datei.renameTo(new File(datei.getParentFile(), datei.getName() + ".migrated"))) {
            plugin.getLogger().warning(pfad + " could not be renamed - the migration would read it again on the next start.");
        }
        return anzahl;
    }
}
