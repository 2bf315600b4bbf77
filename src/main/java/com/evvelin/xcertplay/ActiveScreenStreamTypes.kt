/*
 * A HashSet of stream types whose add, remove and clear each change the set first and then
 * recompute the shared flag, so the flag matches the contents after the change.
 */
package com.evvelin.xcertplay

// Keeps CarPlayBackgroundSession.pictureStream in sync with whether stream type 110 is in the set.
class ActiveScreenStreamTypes : HashSet<Int>() {

    override fun add(element: Int): Boolean {
        val result = super.add(element)
        // This runs even when add returns false for a duplicate, which just writes the unchanged
        // value again.
        CarPlayBackgroundSession.pictureStream = contains(110)
        return result
    }

    override fun remove(element: Int): Boolean {
        val result = super.remove(element)
        CarPlayBackgroundSession.pictureStream = contains(110)
        return result
    }

    override fun clear() {
        super.clear()
        // The set is empty at this point, so this always writes false.
        CarPlayBackgroundSession.pictureStream = contains(110)
    }

    override fun contains(element: Int): Boolean {
        return super.contains(element)
    }
}
