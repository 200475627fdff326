package com.pelnenix.bearing.client.util.cache;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded cache of files in one directory. Each entry has valueCount values, stored as
 * "key.index"; a value is written to "key.index.tmp" and becomes readable on commit. When the
 * total size passes maxSize, the least recently used entries are deleted. An entry being edited
 * cannot be edited a second time until it is committed or aborted.
 */
final class DiskLruCache implements Closeable {

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    /** Entry sizes in access order, least recently used first. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * At most one editor per key. Trimming skips the keys listed here.
     */
    private final Map<String, Editor> editing = new LinkedHashMap<>();
    private long size;
    private boolean closed;

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in directory, taking in the entries already there (oldest first).
     *
     * @param appVersion kept for the caller; entries are not versioned here
     */
    static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create cache directory " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        File[] files = directory.listFiles();
        if (files != null) {
            // Oldest first, so the access-ordered map starts with the least recently written
            // entries, which are trimmed first.
            java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File f : files) {
                String name = f.getName();
                // Left over from edits that were never committed; they are not readable values.
                if (name.endsWith(".tmp")) {
                    f.delete();
                    continue;
                }
                int dot = name.lastIndexOf('.');
                // Names with no dot, or starting with one, are not "key.index" files and are
                // ignored.
                if (dot <= 0) continue;
                String key = name.substring(0, dot);
                Long old = cache.entries.get(key);
                // The values of one entry add up: "ab.0" of 100 bytes and "ab.1" of 50 bytes give
                // "ab" a size of 150.
                cache.entries.put(key, (old == null ? 0 : old) + f.length());
                cache.size += f.length();
            }
        }
        return cache;
    }

    private File valueFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private static void checkKey(String key) {
        // Keys can hold no dot or slash. This lets a value file name split back into key and index
        // in open, and keeps it inside directory.
        if (key == null || key.isEmpty() || !key.matches("[a-z0-9_-]{1,120}")) {
            throw new IllegalArgumentException("keys must match [a-z0-9_-]{1,120}: \"" + key + "\"");
        }
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("cache is closed");
    }

    /** The entry's values, or null when there is no readable entry for key. */
    synchronized Snapshot get(String key) throws IOException {
        checkOpen();
        checkKey(key);
        // get (not containsKey) marks the entry as just used
        if (entries.get(key) == null) {
            return null;
        }
        // Every value must open. If any file is missing, the streams already opened are closed and
        // null is returned. The caller closes the Snapshot.
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(valueFile(key, i));
            }
        } catch (FileNotFoundException e) {
            for (InputStream in : ins) {
                if (in != null) in.close();
            }
            return null;
        }
        return new Snapshot(ins);
    }

    /** An editor for key, or null when key is being edited already. */
    synchronized Editor edit(String key) throws IOException {
        checkOpen();
        checkKey(key);
        // An entry has at most one editor, and a caller given null must not write.
        if (editing.containsKey(key)) {
            return null;
        }
        Editor editor = new Editor(key);
        editing.put(key, editor);
        return editor;
    }

    /** Trims the cache to its size; values are written straight to disk, nothing else is pending. */
    synchronized void flush() throws IOException {
        checkOpen();
        trimToSize();
    }

    private void trimToSize() {
        java.util.Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            // Entries being edited are kept, so the cache can stay above maxSize while only such
            // entries remain.
            if (editing.containsKey(eldest.getKey())) continue;
            for (int i = 0; i < valueCount; i++) {
                valueFile(eldest.getKey(), i).delete();
            }
            size -= eldest.getValue();
            it.remove();
        }
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        // Rejects a second commit or abort of the same editor, and also an editor whose edit was
        // dropped by close.
        if (editing.get(editor.key) != editor) {
            throw new IllegalStateException("edit already completed");
        }
        editing.remove(editor.key);
        if (success) {
            for (int i = 0; i < valueCount; i++) {
                // A commit needs all valueCount values written; if one is missing, the commit
                // becomes an abort.
                if (!editor.dirty(i).exists()) {
                    success = false;
                    break;
                }
            }
        }
        if (!success) {
            for (int i = 0; i < valueCount; i++) {
                editor.dirty(i).delete();
            }
            return;
        }
        long newSize = 0;
        for (int i = 0; i < valueCount; i++) {
            File clean = valueFile(editor.key, i);
            // File.renameTo need not replace an existing file, so the old value is deleted first.
            clean.delete();
            if (!editor.dirty(i).renameTo(clean)) {
                throw new IOException("cannot commit " + clean);
            }
            // The size is read after the rename, so output streams must be closed before commit.
            newSize += clean.length();
        }
        Long old = entries.put(editor.key, newSize);
        // Only the change is added: replacing a 150-byte entry with 200 bytes adds 50.
        size += newSize - (old == null ? 0 : old);
        trimToSize();
    }

    /** Closes the cache and deletes every file in its directory. */
    synchronized void delete() throws IOException {
        // The cache is closed first, so it cannot be used while its files are deleted.
        close();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        directory.delete();
        entries.clear();
        size = 0;
    }

    @Override
    public synchronized void close() {
        closed = true;
        // Edits in progress can no longer be committed or aborted.
        editing.clear();
    }

    /** Readable values of one entry; close it when done. */
    final class Snapshot implements Closeable {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        InputStream getInputStream(int index) {
            // index runs from 0 to valueCount - 1.
            return ins[index];
        }

        @Override
        public void close() {
            for (InputStream in : ins) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Writes the values of one entry. */
    final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        private File dirty(int index) {
            return new File(directory, key + "." + index + ".tmp");
        }

        OutputStream newOutputStream(int index) throws IOException {
            // Writes the temporary file. Nothing is readable until commit renames it.
            return new FileOutputStream(dirty(index));
        }

        void commit() throws IOException {
            completeEdit(this, true);
        }

        void abort() throws IOException {
            completeEdit(this, false);
        }
    }
}
