package net.beltaza.team.lib.storage;

import java.util.Map;

/**
 * Flat key/value storage, grouped by namespace ({@code teams}, {@code invites}) and entry id.
 * Writes may be buffered until {@link #flush()}; callers flush once per save.
 */
public interface Storage {

    /** Every entry of the namespace: id to its values. A copy, safe to keep. */
    Map<String, Map<String, String>> readAll(String ns);

    /** Replaces the entry {@code id} with exactly these values. */
    void write(String ns, String id, Map<String, String> values);

    /** Removes the entry {@code id}; an unknown id is ignored. */
    void delete(String ns, String id);

    /** Makes all writes and deletes so far durable. Throws a RuntimeException when that fails. */
    void flush();

    /** Flushes what is still pending; the storage is not used afterwards. */
    void close();
}
