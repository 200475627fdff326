package com.pelnenix.bearing.client.global.model.list;

/**
 * A model whose rows include its section headers: a header row's item is the header's text, and
 * the other rows are the items under the header above them.
 */
public interface ISectionedModel extends IModel {
    /** The header text of the row at position, or null when the row is an item. */
    String getHeaderStringForPosition(int position);
}
