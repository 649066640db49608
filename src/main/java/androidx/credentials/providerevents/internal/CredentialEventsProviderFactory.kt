package androidx.credentials.providerevents.internal

import android.content.Intent
import android.os.Bundle
import androidx.credentials.providerevents.CredentialEventsProvider
import java.lang.reflect.Constructor

/**
 * This class provides a way to load the best available [CredentialEventsProvider]
 * at runtime during binding, using a closed source class name from the intent's [Bundle].
 */
class CredentialEventsProviderFactory {

    /**
     * Returns the best [CredentialEventsProvider] that this library knows how to load.
     *
     * @param intent the intent coming from the service that may have what we need.
     * @return the best [CredentialEventsProvider], or null if none could be loaded
     */
    fun getBestAvailableProvider(intent: Intent): CredentialEventsProvider? {
        // Try load closed source
        val closedProviderClassName =
            intent.extras?.getString("androidx.credentials.providerevents.service.EVENTS_SERVICE_PROVIDER_KEY")
        // A missing extras bundle or a missing key both mean no provider is loaded.
        if (closedProviderClassName != null) {
            return instantiateClosedSourceProvider(closedProviderClassName)
        }
        return null
    }

    private fun instantiateClosedSourceProvider(
        className: String
    ): CredentialEventsProvider? {
        return try {
            // Passing false defers static initialisation until the instance is created. The name
            // is resolved with this library's own class loader.
            val clazz = Class.forName(
                className,
                false,
                CredentialEventsProviderFactory::class.java.classLoader
            )
            // Classes that are not a CredentialEventsProvider are rejected here, so the cast below
            // cannot fail.
            if (!CredentialEventsProvider::class.java.isAssignableFrom(clazz)) {
                null
            } else {
                // A public no-argument constructor is required.
                val constructor: Constructor<*> = clazz.getConstructor()
                constructor.newInstance() as CredentialEventsProvider
            }
        } catch (t: Throwable) {
            // Any failure, including linkage errors, yields null rather than failing the bind.
            null
        }

    }
}
