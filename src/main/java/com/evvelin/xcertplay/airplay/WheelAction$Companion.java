/*
 * Lookup helpers over WheelAction.getEntries(): one finds an action by its storage key, and the
 * other collects the actions flagged as common. Both walk the entries in their declared order.
 */
package com.evvelin.xcertplay.airplay;

import java.util.ArrayList;

import java.util.Objects;
import kotlin.collections.AbstractList;
import kotlin.collections.AbstractList$IteratorImpl;
import kotlin.enums.EnumEntries;

public final class WheelAction$Companion {

    /**
     * Linear scan that returns the first action whose storage key matches the argument, or null
     * once the entries run out with no match.
     */
    public static WheelAction forStorageKey(String storageKey) {
        AbstractList entries = (AbstractList) WheelAction.getEntries();
        entries.getClass();
        AbstractList$IteratorImpl iterator = new AbstractList$IteratorImpl(entries);
        while (true) {
            if (iterator.hasNext()) {
                Object element = iterator.next();
                if (Objects.equals(((WheelAction) element).getStorageKey(), storageKey)) {
                    return (WheelAction) element;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Builds a new list on every call, holding only the actions whose getCommon is true, in
     * entries order.
     */
    public static ArrayList getCOMMON() {
        EnumEntries enumEntries = WheelAction.getEntries();
        ArrayList result = new ArrayList();
        AbstractList entriesList = (AbstractList) enumEntries;
        entriesList.getClass();
        AbstractList$IteratorImpl iterator = new AbstractList$IteratorImpl(entriesList);
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (((WheelAction) element).getCommon()) {
                result.add(element);
            }
        }
        return result;
    }
}
