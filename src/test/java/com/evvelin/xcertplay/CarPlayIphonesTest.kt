/*
 * Checks that SavedAddressFirst puts the entry with the saved address first and, because
 * sortedWith is a stable sort, keeps the rest in their given order; with no saved address the list
 * comes back unchanged.
 */
package com.evvelin.xcertplay

import org.junit.Assert.assertEquals
import org.junit.Test

class CarPlayIphonesTest {
    @Test
    fun theSavedIphoneComesFirstAndTheOthersKeepTheirOrder() {
        val phones = listOf("A:1" to "Anna", "B:2" to "Ben", "C:3" to "Cleo")
        val address: (Any?) -> Any? = { (it as Pair<*, *>).first }
        val saved = phones.sortedWith(CarPlayIphones.SavedAddressFirst("C:3", address) as Comparator<Any?>)
        assertEquals(listOf("Cleo", "Anna", "Ben"), saved.map { (it as Pair<*, *>).second })
        val none = phones.sortedWith(CarPlayIphones.SavedAddressFirst(null, address) as Comparator<Any?>)
        assertEquals(phones, none)
    }
}
