/*
 * Tests under Robolectric that CredentialProviderEventsService binds only when the intent extra
 * under the given key names a CredentialEventsProvider class. In that case it returns that
 * provider's stub.
 */
package androidx.credentials.providerevents

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.credentials.providerevents.service.CredentialProviderEventsService
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

class EventsService : CredentialProviderEventsService()

/**
 * Returns one shared Binder so the test can check identity, and records the service it was called
 * with.
 */
class BinderProvider : CredentialEventsProvider {
    override fun getStubImplementation(service: CredentialProviderEventsService): IBinder? {
        lastService = service
        return BINDER
    }
    companion object {
        val BINDER = Binder()
        /**
         * This companion state persists across tests in the class, and only the first test reads
         * it.
         */
        var lastService: CredentialProviderEventsService? = null
    }
}

class NotAProvider

@RunWith(RobolectricTestRunner::class)
class CredentialProviderEventsServiceTest {
    private val key = "androidx.credentials.providerevents.service.EVENTS_SERVICE_PROVIDER_KEY"

    /**
     * Each call binds a freshly created service, so no case depends on an earlier one.
     */
    private fun bind(intent: Intent?): IBinder? {
        val service = Robolectric.buildService(EventsService::class.java).create().get()
        return service.onBind(intent)
    }

    @Test
    fun bindReturnsTheStubOfTheNamedProvider() {
        val service = Robolectric.buildService(EventsService::class.java).create().get()
        val binder = service.onBind(Intent().putExtra(key, BinderProvider::class.java.name))
        assertSame(BinderProvider.BINDER, binder)
        assertSame(service, BinderProvider.lastService)
    }

    @Test
    fun bindIsRefusedWithoutAUsableProvider() {
        assertNull(bind(null))
        assertNull(bind(Intent()))
        // An unknown class name and a class that does not implement the provider interface are
        // both refused with null rather than with an exception.
        assertNull(bind(Intent().putExtra(key, "no.such.Provider")))
        assertNull(bind(Intent().putExtra(key, NotAProvider::class.java.name)))
    }
}
