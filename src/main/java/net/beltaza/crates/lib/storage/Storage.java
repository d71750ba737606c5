package net.beltaza.crates.lib.storage;

import java.util.Map;

/**
 * Entries of string properties, grouped by namespace and id. Implementations are thread-safe.
 */
public interface Storage {

    /** Every entry of the namespace: id to properties. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** The entry's properties, empty when there is none. */
    Map<String, String> read(String namespace, String id);

    /** Replaces the entry's properties. */
    void write(String namespace, String id, Map<String, String> properties);

    void delete(String namespace, String id);

    /** Puts what was written on disk. */
    void flush();

    void close();
}
