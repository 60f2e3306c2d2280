/*
 * Orders contacts so letter groups come first in text order, the "#" group comes last, and
 * contacts within one group go by name.
 */
package com.lansato.bledoor.ui.fragment.adapter.item;

import java.util.Comparator;

/**
 * Contacts by their sort letter, "#" after "Z", then by name.
 */
public class DialogContactAdapterItemComparator implements Comparator<DialogContactAdapterItem> {
    @Override
    public int compare(DialogContactAdapterItem a, DialogContactAdapterItem b) {
        boolean aHash = "#".equals(a.getSortKey());
        boolean bHash = "#".equals(b.getSortKey());
        // "#" is handled apart because plain compareTo would put it before "A"; when exactly one
        // side is "#", that side sorts after.
        if (aHash != bHash) {
            return aHash ? 1 : -1;
        }
        int byKey = String.valueOf(a.getSortKey()).compareTo(String.valueOf(b.getSortKey()));
        return byKey != 0 ? byKey : String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
    }
}
