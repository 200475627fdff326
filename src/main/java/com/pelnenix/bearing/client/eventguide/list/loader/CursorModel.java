package com.pelnenix.bearing.client.eventguide.list.loader;

import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.global.model.list.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list model whose rows come from a database cursor, loaded by {@link BaseModelLoader}. The loader
 * watches {@link #getContentUri()} on {@link #getMergeCursor()} and, when the content changes,
 * loads a {@link #cleanDuplicate()} of the model.
 * <p>
 * A sectioned model keeps the section titles in {@link #sectionHeaders} and the mapping from list
 * positions to headers and rows in {@link #tracker}.
 */
public abstract class CursorModel<T> extends Model<T> implements Cloneable {

    /** List positions of the headers and data rows; null until the first rows are indexed. */
    protected PositionTracker tracker;

    /** Section titles, in list order. */
    protected List<String> sectionHeaders = new ArrayList<String>();

    /** True while the model holds a cursor with rows to show. */
    public abstract boolean hasCursor();

    public abstract void closeCursor();

    public abstract boolean isClosed();

    /** The cursor holding every row loaded so far (all pages of a paged model). */
    public abstract Cursor getMergeCursor();

    /** The uri whose changes make the loader load the model again. */
    public abstract Uri getContentUri();

    public boolean isEmpty() {
        // Goes by Model's getCount, not by the tracker's record count.
        return getCount() == 0;
    }

    public List<String> getSectionHeaders() {
        return sectionHeaders;
    }

    public int getSectionHeaderCount() {
        // Tolerates null, though the field starts as an empty list, because a subclass may set it
        // to null.
        return sectionHeaders == null ? 0 : sectionHeaders.size();
    }

    /** Number of data rows indexed so far, headers not counted. */
    public int getRecordCount() {
        // 0 while tracker is still null, before any rows are indexed.
        return tracker == null ? 0 : tracker.getDataCount();
    }

    /**
     * A copy of this model with no rows, ready to be loaded again: it needs a reload, holds no
     * tracker and no headers. The base copy shares the cursor field with this model until it
     * loads; subclasses that hold more paging state replace it themselves.
     */
    public Object cleanDuplicate() throws CloneNotSupportedException {
        // Object.clone is shallow: the duplicate shares every field with this model, cursor
        // included, until a field is replaced below or by a subclass.
        CursorModel<?> duplicate = (CursorModel<?>) clone();
        duplicate.setState(ModelState.needsReload);
        duplicate.tracker = null;
        // A new list, so filling the duplicate's headers never changes this model's headers, which
        // may still be shown.
        duplicate.sectionHeaders = new ArrayList<String>();
        return duplicate;
    }
}
