/*
 * Keeps one service record's attributes sorted by id, and answers a request for some id ranges
 * with a flat sequence of matching attributes. The constructor always sets attribute 0 to a 4-byte
 * unsigned value of 65536. attributeList scans the sorted map, keeps the ids inside any requested
 * range, and emits each id followed by its element.
 */
package com.evvelin.xcertplay.usbbt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;

/** One service record: attribute id → element. */
public final class SdpRecord {
    /**
     * A TreeMap keeps ids in ascending order, so attributeList emits attributes sorted by id.
     */
    public final TreeMap<Integer, DataElement> attributes;

    public SdpRecord(final Map attributes) {
        // Attribute 0 is the service record handle.
        final DataElement.UInt handle = new DataElement.UInt(4, 65536L);
        final Pair serviceRecordHandle = new Pair(0, handle);
        Map map;
        if (attributes.isEmpty()) {
            map = MapsKt.mapOf(serviceRecordHandle);
        } else {
            final LinkedHashMap copy = new LinkedHashMap(attributes);
            // Overwrites any attribute 0 the caller supplied, so the record handle is always
            // 65536.
            copy.put(0, handle);
            map = copy;
        }
        this.attributes = new TreeMap<Integer, DataElement>(map);
    }

    /** The attributes an iPhone asked for, as the sequence it gets back. */
    public final DataElement.Sequence attributeList(final List ranges) {
        final Map map = new LinkedHashMap();
        for (final Map.Entry entry : this.attributes.entrySet()) {
            final int attribute = (Integer) entry.getKey();
            boolean b;
            // An empty range list matches no attribute, so the result is an empty sequence.
            if (ranges.isEmpty()) {
                b = false;
            }
            else {
                final Iterator iterator = ranges.iterator();
                while (true) {
                    b = false;
                    if (!iterator.hasNext()) {
                        break;
                    }
                    final IntRange range = (IntRange)iterator.next();
                    // Both bounds are inclusive: with range 0..4, attribute 4 is kept and
                    // attribute 5 is not.
                    if (range.getFirst() <= attribute && attribute <= range.getLast()) {
                        b = true;
                        break;
                    }
                }
            }
            if (b) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        final ArrayList list = new ArrayList();
        for (final Map.Entry entry2 : (Set<Map.Entry>) map.entrySet()) {
            // Each id goes out as a 2-byte unsigned value just before its element, e.g. attribute
            // 1 gives UInt(2, 1) then its value.
            final DataElement.UInt uInt = new DataElement.UInt(2, ((Integer) entry2.getKey()).intValue());
            list.add(uInt);
            list.add((DataElement) entry2.getValue());
        }
        return new DataElement.Sequence(list);
    }
}
