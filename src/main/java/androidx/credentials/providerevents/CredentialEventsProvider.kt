/*
 * Declares the hook the events service calls to obtain its binder: given the running service
 * instance, it returns the stub, or null when none is offered.
 */
package androidx.credentials.providerevents

import android.os.IBinder
import androidx.credentials.providerevents.service.CredentialProviderEventsService

/**
 * A provider of the binder that a [CredentialProviderEventsService] hands out on bind; the
 * implementation is loaded by name from the bind intent (see CredentialEventsProviderFactory).
 */
interface CredentialEventsProvider {
    fun getStubImplementation(service: CredentialProviderEventsService): IBinder?
}
