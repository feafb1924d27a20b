/*
 * Gives each body position an Int from 0 to 4, with undefined as 0.
 */
package com.calbevo.sdk.communication

import androidx.annotation.Keep

@Keep
enum class BodyPosition(val value: Int) {
    undefined(0),
    front(1),
    back(2),
    leftSide(3),
    rightSide(4)
}
