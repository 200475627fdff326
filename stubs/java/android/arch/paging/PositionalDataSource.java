// Stand-in for android.arch.paging.PositionalDataSource of the paging library (not served by any
// reachable registry): a DataSource of a counted list read by position, first an initial range and
// then fixed-size pages (loadRange).
package android.arch.paging;

import java.util.List;

public abstract class PositionalDataSource<T> extends DataSource<Integer, T> {

    public abstract void loadInitial(LoadInitialParams params, LoadInitialCallback<T> callback);

    public abstract void loadRange(LoadRangeParams params, LoadRangeCallback<T> callback);

    /**
     * The page-aligned start of the initial load: the requested position rounded down to a page,
     * moved back so that a full initial load still fits before totalCount, never below 0.
     */
    public static int computeInitialLoadPosition(LoadInitialParams params, int totalCount) {
        int pageSize = params.pageSize;
        int pageStart = params.requestedStartPosition / pageSize * pageSize;
        int lastFullStart = (totalCount - params.requestedLoadSize + pageSize - 1) / pageSize * pageSize;
        return Math.max(0, Math.min(pageStart, lastFullStart));
    }

    /** The initial load size, cut short at the end of the list. */
    public static int computeInitialLoadSize(LoadInitialParams params, int initialLoadPosition, int totalCount) {
        return Math.min(totalCount - initialLoadPosition, params.requestedLoadSize);
    }

    public static class LoadInitialParams {
        public final int requestedStartPosition;
        public final int requestedLoadSize;
        public final int pageSize;
        public final boolean placeholdersEnabled;

        public LoadInitialParams(int requestedStartPosition, int requestedLoadSize, int pageSize,
                boolean placeholdersEnabled) {
            this.requestedStartPosition = requestedStartPosition;
            this.requestedLoadSize = requestedLoadSize;
            this.pageSize = pageSize;
            this.placeholdersEnabled = placeholdersEnabled;
        }
    }

    public static class LoadRangeParams {
        public final int startPosition;
        public final int loadSize;

        public LoadRangeParams(int startPosition, int loadSize) {
            this.startPosition = startPosition;
            this.loadSize = loadSize;
        }
    }

    public abstract static class LoadInitialCallback<T> {
        /**
         * Delivers the initial items, found at position of a list of totalCount items. Throws
         * IllegalArgumentException for a result that does not fit: a position outside the list,
         * items running past totalCount, no items from a non-empty list, or (with placeholders) a
         * size that is no whole number of pages and does not reach the end.
         */
        public abstract void onResult(List<T> data, int position, int totalCount);
    }

    public abstract static class LoadRangeCallback<T> {
        /** Delivers the items of the requested range; fewer only at the end of the list. */
        public abstract void onResult(List<T> data);
    }
}
