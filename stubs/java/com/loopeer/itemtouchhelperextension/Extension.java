// Stand-in for the ItemTouchHelperExtension library's com.loopeer.itemtouchhelperextension.Extension:
// a list item with actions behind it, revealed by swiping the item aside by their width.
package com.loopeer.itemtouchhelperextension;

public interface Extension {
    float getActionWidth();
}
