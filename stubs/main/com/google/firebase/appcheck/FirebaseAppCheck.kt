// Stands in for Firebase App Check (an attestation service), which no registry here serves.
// Only the members that the SDK's files call.
package com.google.firebase.appcheck

/** Makes the attestation provider that App Check uses. */
interface AppCheckProviderFactory

/** App Check of the default Firebase app: keeps the provider factory installed into it. */
class FirebaseAppCheck private constructor() {

    @Volatile
    private var providerFactory: AppCheckProviderFactory? = null

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        providerFactory = factory
    }

    companion object {
        private val instance = FirebaseAppCheck()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instance
    }
}
