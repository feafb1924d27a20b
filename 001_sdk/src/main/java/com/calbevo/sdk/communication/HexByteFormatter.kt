/*
 * Formats a byte as two lowercase hex digits; its function type fits ByteArray.joinToString
 * transforms.
 */
package com.calbevo.sdk.communication

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
