// Stands in for Firebase App Check's Play Integrity provider, which no registry here serves.
// Only the members that the SDK's files call.
package com.google.firebase.appcheck.playintegrity

import com.google.firebase.appcheck.AppCheckProviderFactory

/** The factory of the Play Integrity attestation provider. */
class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {

    companion object {
        private val instance = PlayIntegrityAppCheckProviderFactory()

        @JvmStatic
        fun getInstance(): PlayIntegrityAppCheckProviderFactory = instance
    }
}
