/*
 * Int codes for LandmarkSample.uploadState, where PENDING is the default.
 */
package com.dravaria.signtranslator.data

object UploadState {
    /** Not yet uploaded. */
    const val PENDING = 0

    /** Accepted by the backend. */
    const val UPLOADED = 1

    /** Refused by the backend. */
    const val REFUSED = 2
}
