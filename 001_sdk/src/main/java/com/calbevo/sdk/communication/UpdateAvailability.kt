/*
 * A closed set of three update-check outcomes: Available carries a version string, while the other
 * two are stateless objects. Each case's toString prints its simple class name.
 */
package com.calbevo.sdk.communication

import androidx.annotation.Keep

@Keep
public sealed class UpdateAvailability {

    @Keep
    public class Available(public val updatableVersion: String): UpdateAvailability() {
        override fun toString(): String = "${Available::class.java.simpleName}(updatableVersion: $updatableVersion)"
    }

    @Keep
    public object NotAvailable: UpdateAvailability() {
        override fun toString(): String = NotAvailable::class.java.simpleName
    }

    @Keep
    public object AppObsolete: UpdateAvailability() {
        override fun toString(): String = AppObsolete::class.java.simpleName
    }

}
