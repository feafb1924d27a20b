package com.calbevo.sdk.internal

import androidx.annotation.Keep
import com.calbevo.sdk.communication.UpdateError

/**
 * Reports the progress and the result of a firmware update, either finished or failed with an
 * error.
 */
@Keep
internal interface InternalUpdateDelegate {
    /**
     * Returns update error.
     */
    fun didReceiveUpdateError(error: UpdateError)

    /**
     * Returns update progress.
     *
     * @param progress Value of progress.
     */
    fun didReceiveUpdateProgress(progress: Int)

    /**
     * Returns when update finished.
     */
    fun didFinishUpdate()
}
