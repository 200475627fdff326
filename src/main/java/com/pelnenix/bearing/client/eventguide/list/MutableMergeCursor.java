package com.pelnenix.bearing.client.eventguide.list;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import com.pelnenix.util.CCLogger;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Similar to a MergeCursor, but cursors can be added after
 * the merge cursor has been created, so the cursor can exist
 * before the data is loaded and the needed cursors are added later.
 * 
 */
public class MutableMergeCursor extends AbstractCursor {
    private static final String TAG = "MutableMergeCursor";
    
    private final ArrayList<Cursor> cursors = new ArrayList<Cursor>();
    private Cursor currentCursor;
    private boolean registered;

    /**
     * A null array leaves the list empty; a non-empty array makes its first element the default
     * current cursor, so an empty array fails on that index.
     */
    public MutableMergeCursor(Cursor[] cursors) {

        if (cursors != null) {
            this.cursors.addAll(Arrays.asList(cursors));

            // Initialize the default cursor
            currentCursor = cursors[0];
        }
        
        // Just as the AbstractCursor has an mPos field, we need to reset our internal dataset validation
        // when our sub cursors reset or are inserted to. This will ensure our position is also updated accordingly.
        for (Cursor cursor : this.cursors) {
            // Null entries are allowed in the list and are skipped here and in every other loop
            // over the cursors.
            if (cursor == null) {
                continue;
            }

            // Resetting mPos to -1 forces the next move to recompute which sub cursor holds the
            // row after a sub cursor changes.
            cursor.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // The cursor data has changed, reset our position in the cursor
                    mPos = -1;
                }

                @Override
                public void onInvalidated() {
                    // The cursors have been invalidated, reset our position in the cursor
                    mPos = -1;
                }
            });
        }
    }

    protected Cursor getCurrentCursor() {

        // Return the default first cursor
        if (currentCursor == null && !cursors.isEmpty()) {
            currentCursor = cursors.get(0);
        }

        return currentCursor;
    }

    /**
     * Cursors added later get no data set observer, so their changes do not reset the merged
     * position.
     */
    public boolean add(Cursor cursor) {

        // Duplicates are refused so a cursor's rows are not counted twice; false means nothing was
        // added.
        if (!cursors.contains(cursor)) {
            cursors.add(cursor);
            return true;

        } else {
            CCLogger.warn(TAG, "add: cursor already exists in list.  cursor=" + cursor);
            return false;
        }
    }

    @Override
    public int getCount() {

        int count = 0;

        for (Cursor cursor : cursors) {
            if (cursor == null) {
                continue;
            }

            count += cursor.getCount();
        }

        return count;
    }

    /**
     * Maps a merged position to a sub cursor by running offsets. With sub cursors of 3 and 5 rows,
     * position 4 falls in the second one at relative position 1.
     */
    @Override
    public boolean onMove(int oldPosition, int newPosition) {

        // Cleared first so that a position past every cursor leaves no current cursor, and the
        // move returns false.
        currentCursor = null;

        boolean result = false;

        // Iterate through the cursors till I find the one for our current position
        int offset = 0;
        int size = cursors.size();

        for (int i = 0; i < size; i++) {
            Cursor cursor = cursors.get(i);
            if (cursor == null) {
                continue;
            }

            int cursorSize = cursor.getCount();

            // If I find the position (if my position if less than the max position of the cursor)
            // then I have found the correct cursor
            if (newPosition < (cursorSize + offset)) {
                currentCursor = cursor;
                break;
            }

            // Record my offset
            offset += cursorSize;
        }

        // Move to my relative position
        if (currentCursor != null && currentCursor.moveToPosition(newPosition - offset)) {
            result = true;
        }

        return result;
    }

    @Override
    public String getString(int columnIndex) {

        // Value getters throw when there is no cursor at all, while getBlob and getColumnNames
        // return null and an empty array instead.
        if (getCurrentCursor() == null) {
            throw new InvalidParameterException("Cursor must exist");
        }

        return getCurrentCursor().getString(columnIndex);
    }

    @Override
    public short getShort(int columnIndex) {

        if (getCurrentCursor() == null) {
            throw new InvalidParameterException("Cursor must exist");
        }

        return getCurrentCursor().getShort(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {

        if (getCurrentCursor() == null) {
            throw new InvalidParameterException("Cursor must exist");
        }

        return getCurrentCursor().getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {

        if (getCurrentCursor() == null) {
            throw new InvalidParameterException("Cursor must exist");
        }

        return getCurrentCursor().getLong(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) {

        if (getCurrentCursor() == null) {
            throw new InvalidParameterException("Cursor must exist");
        }

        return getCurrentCursor().getFloat(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) {

        if (getCurrentCursor() == null) {
            throw new InvalidParameterException("Cursor must exist");
        }

        return getCurrentCursor().getDouble(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) {

        if (getCurrentCursor() == null) {
            throw new InvalidParameterException("Cursor must exist");
        }

        return getCurrentCursor().isNull(columnIndex);
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        byte[] blob = null;

        if (getCurrentCursor() != null) {
            blob = getCurrentCursor().getBlob(columnIndex);
        }

        return blob;
    }

    @Override
    public String[] getColumnNames() {
        // Column names come from the current cursor only, so sub cursors are expected to share the
        // same columns.
        String[] names = new String[] {};

        if (getCurrentCursor() != null) {
            names = getCurrentCursor().getColumnNames();
        }

        return names;
    }

    @Override
    public void deactivate() {

        for (Cursor cursor : cursors) {
            if (cursor == null) {
                continue;
            }

            cursor.deactivate();
        }
    }

    @Override
    public void close() {

        for (Cursor cursor : cursors) {
            if (cursor == null) {
                continue;
            }

            cursor.close();
        }
        
        // After close the list is empty, so the count is 0 and the value getters fall back to
        // throwing.
        cursors.clear();
        currentCursor = null;
    }

    @Override
    public boolean requery() {

        // Stops at the first sub cursor that fails, so later ones are not requeried.
        boolean requery = true;

        for (Cursor cursor : cursors) {
            if (cursor == null) {
                continue;
            }

            if (!cursor.requery()) {
                requery = false;
                break;
            }
        }

        return requery;
    }

    /**
     * Registers the content observer only if none has been registered yet.
     * 
     * @param observer The content observer to be registered
     */
    @Override
    public void registerContentObserver(ContentObserver observer) {
        // Only register once
        if (!registered) {
            registered = true;
            super.registerContentObserver(observer);
        }
    }

    /**
     * Unregisters the content observer if one has been registered.
     * 
     * @param observer The content observer to be unregistered
     */
    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        // Unregistering passes on whichever observer is given, not necessarily the one that was
        // registered.
        if (registered) {
            super.unregisterContentObserver(observer);
            registered = false;
        }
    }
}
