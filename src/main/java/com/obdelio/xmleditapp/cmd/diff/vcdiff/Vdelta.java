/*
 * Finds repeated byte runs for delta encoding. Source and target sit back to back in one array,
 * 4-byte keys are indexed in a chained hash table, and the target becomes a sequence of inserts
 * and copies reported to a Handler. The source pass only fills the table, so target copies may
 * point into the source or into earlier target bytes.
 */
package com.obdelio.xmleditapp.cmd.diff.vcdiff;

import java.io.IOException;

public final class Vdelta {
    private static final int KEY_SIZE = 4;
    
    /**
     * Newest entries are prepended, so lookups try recent offsets first.
     */
    private static final class Entry {
        public final int offset;
        public final Entry next;
        
        public Entry(int offset, Entry next) 
        {
            this.offset = offset;
            this.next = next;
        }
    }
    
    private static final class Hashtable {
        private final int tableLength;
        private final Entry[] table;
        
        public Hashtable(int tableLength) 
        {
            this.tableLength = tableLength;
            this.table = new Entry[tableLength];
        }
        
        public void put(byte[] data, int o)
        {
            // Polynomial hash of the 4 bytes at o. A bucket can also hold unrelated keys; their
            // matches come out shorter than a key and are dropped.
            int hash = 0;
            for (int i = o, last = o+KEY_SIZE; i < last; i++) {
                hash = 127*hash + (data[i] & 0xFF);
            }
            
            int k = hash % tableLength;
            Entry newEntry = new Entry(o, table[k]);
            table[k] = newEntry;
        }
        
        public Entry get(byte[] data, int o)
        {
            int hash = 0;
            for (int i = o, last = o+KEY_SIZE; i < last; i++) {
                hash = 127*hash + (data[i] & 0xFF);
            }
            
            int k = hash % tableLength;
            return table[k];
        }
    }
    
    public static interface Handler {
        public void insertOp(int o, byte[] data, int offset, int size)
            throws IOException;
        
        public void copyOp(int o, byte[] data, int addr, int size)
            throws IOException;
    }
    
    //--- vdelta
    
    public static void vdelta(
        byte[] data, int sourceSize, int targetSize,
        Handler handler) throws IOException
    {
        // One bucket per three input bytes, with at least one bucket for empty input.
        int tableLength = (sourceSize + targetSize)/3;
        if (tableLength <= 0) {
            tableLength = 1;
        }
        
        Hashtable hashtable = new Hashtable(tableLength);        
        process(false, data, 0, sourceSize, hashtable, handler);
        process(true, data, sourceSize, sourceSize+targetSize, hashtable, handler);        
    }
    
    private static void process(
        boolean isTarget, byte[] data, int start, int end, 
        Hashtable hashtable, Handler handler) throws IOException
    {
        int insertStart = -1;
        
        int o = start;
        while (end-o >= KEY_SIZE) {
            int addr = -1;
            int size = 0;
            
            // Probes keys further along the growing match. Each entry is shifted back by n-o so
            // the match is measured from o. Example: o 100, probe 107 and entry 57 give candidate
            // 50.
            for (int n = o; end-n >= KEY_SIZE; ) {
                // Lookup hash table.
                boolean found = false;
                
                for (Entry entry = hashtable.get(data, n); 
                     entry != null; 
                     entry = entry.next) {
                    
                    int minAddr = entry.offset - (n-o);
                    if (minAddr < 0) {
                        continue;
                    }
                    
                    // Check match forward.
                    int foundSize = matchLength(data, minAddr, o, end);
                    
                    // Do not let a match in the source cross into the target.
                    if (minAddr < start && minAddr+foundSize > start) {
                        foundSize = start - minAddr;
                    }
                    
                    if (foundSize >= KEY_SIZE && foundSize > size) {
                        addr = minAddr;
                        size = foundSize;
                        found = true;
                    }
                }
                
                if (found) { 
                    // The next probe key ends one byte past the current best, and size grows each
                    // round, so the loop ends.
                    n = o + size - (KEY_SIZE-1);
                } else {
                    break;
                }
            }
            
            // Unmatched bytes are indexed one at a time and build up a single pending insert.
            if (size < KEY_SIZE) {
                // Not enough match.
                hashtable.put(data, o);
                
                if (insertStart < 0) {
                    insertStart = o;
                }
                ++o;
            } else {
                // Found a place to build handler ops.
                if (isTarget) {
                    // The pending literals are reported first, so operations stay in target order.
                    if (insertStart >= 0) {
                        handler.insertOp(o, data, insertStart, o-insertStart);
                        insertStart = -1;
                    }
                    handler.copyOp(o, data, addr, size);
                }
                
                o += size;
                
                // Hash the skipped string.
                if (end-o >= KEY_SIZE) {
                    // Indexes only the three keys that span the end of the copy; interior
                    // positions are skipped.
                    for (int n = o-(KEY_SIZE-1); n < o; ++n) {
                        hashtable.put(data, n);
                    }
                }
            }
        }
        
        // Bytes after the last copy, including a tail shorter than a key, become one final insert.
        if (isTarget) {
            if (insertStart < 0) {
                insertStart = o;
            }
            if (insertStart < end) {
                handler.insertOp(o, data, insertStart, end-insertStart);
            }
        }
    }
    
    //---
    
    private static int matchLength(
        byte[] data, int o, int start, int end)
    {
        // The match may overlap the bytes at start, so a copy can reproduce a repeating run.
        int remaining = o;
        while (start < end) {
            if (data[o] != data[start]) {
                break;
            }
            ++o;
            ++start;
        }
        return o - remaining;
    }
}
