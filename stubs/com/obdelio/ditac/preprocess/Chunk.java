/*
 * A small replacement for the DITA converter's preprocess API (Chunk), written from this
 * project's callers.
 */
package com.obdelio.ditac.preprocess;

import java.util.ArrayList;

/**
 * The entries which go to one output file.
 */
public class Chunk {
    /**
     * The name of the output file, e.g. "manual.html".
     */
    public final String rootName;

    private final ArrayList<ChunkEntry> entries = new ArrayList<ChunkEntry>();

    public Chunk(String rootName) {
        this.rootName = rootName;
    }

    void add(ChunkEntry entry) {
        entries.add(entry);
    }

    public ChunkEntry[] getEntries() {
        return entries.toArray(new ChunkEntry[entries.size()]);
    }
}
