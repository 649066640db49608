/*
 * Handles binding by passing the intent to a CredentialEventsProviderFactory, which reads a
 * provider class name from the intent extras and loads that class by reflection. The provider it
 * returns supplies this service's IBinder. A null intent, a missing class name or a class that
 * fails to load all lead to onBind returning null, so the binding is refused.
 */
package androidx.credentials.providerevents.service

import android.app.Service
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import androidx.core.os.OutcomeReceiverCompat
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.provider.ProviderCreateCredentialRequest
import androidx.credentials.providerevents.internal.CredentialEventsProviderFactory

abstract class CredentialProviderEventsService : Service() {

    private val factory = CredentialEventsProviderFactory()

    /**
     * {@inheritDoc}
     *
     * The binding is fulfilled by the provider returned by the
     * [CredentialEventsProviderFactory], or not at all if none is available.
     */
    override fun onBind(intent: Intent?): IBinder? {
        if (intent == null) return null
        // A null result from the factory stops here, so getStubImplementation only runs on a
        // loaded provider.
        val match = factory.getBestAvailableProvider(intent) ?: return null
        return match.getStubImplementation(this)
    }

    open fun onCreateCredentialRequest(
        request: ProviderCreateCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiverCompat<CreateCredentialResponse?, CreateCredentialException>
    ) {

    }
}
