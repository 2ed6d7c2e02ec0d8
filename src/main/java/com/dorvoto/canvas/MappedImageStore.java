package com.dorvoto.canvas;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers where each imported image came from, keyed by the location it was imported to, so the
 * image can be shown from its original until that location holds it.
 */
public class MappedImageStore {

    private static MappedImageStore instance;

    private final Map<String, String> originals = new HashMap<>();

    public static synchronized MappedImageStore getInstance() {
        if (instance == null) {
            instance = new MappedImageStore();
        }
        return instance;
    }

    public synchronized void add(String destination, String originalUri) {
        originals.put(destination, originalUri);
    }

    /**
     * Returns null for a location nothing was imported to.
     */
    public synchronized String getOriginal(String destination) {
        return originals.get(destination);
    }
}
