/*
 * Fixed-capacity buffer that appends until full, then overwrites slots in rotation, so items keeps
 * storage order, not age order.
 */
package com.calbevo.sdk.algorithms

open class RingBuffer<T : Any>(size: Int, initialiser: ((element: Int) -> T)?) {
    var items: ArrayList<T>
        private set
    private var writeIndex = 0
    private var capacity: Int

    init {
        capacity = size
        items = ArrayList<T>(capacity)

        initialiser?.let {
            for (i in 0 until capacity) {
                add(it(i))
            }
        }
    }

    fun add(element: T) {
        if (items.size < capacity) {
            items.add(element)
        } else {
            // Wraps only when overwriting: at capacity 3, writeIndex is 3 after three adds, and
            // the fourth add writes slot 0.
            writeIndex %= items.size
            items.set(writeIndex, element)
        }
        writeIndex++
    }
}
