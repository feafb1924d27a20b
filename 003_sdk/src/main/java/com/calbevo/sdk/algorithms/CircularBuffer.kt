/*
 * Holds at most capacity elements, appending until full and then overwriting slots in insertion
 * order; a non-null initializer fills every slot by index.
 */
package com.calbevo.sdk.algorithms

internal open class CircularBuffer<T: Any>(private val capacity: Int, initializer: ((Int) -> T)?) {
    private val elements = ArrayList<T>(capacity)
    private var index = 0

    init {
        if (initializer != null) {
            for (i in 0 until capacity) {
                this.add(initializer.invoke(i))
            }
        }
    }

    fun add(element: T) {
        if (this.elements.size < this.capacity) {
            this.elements.add(element)
        } else {
            // With capacity 3, the fourth add wraps index 3 to 0 and replaces the first element.
            this.index = this.index % this.elements.size
            this.elements[this.index] = element
        }
        this.index += 1
    }
}
