/*
 * Turns a tapped tag into the activity's connection through the shared connectTask, so NFC ends in
 * the same activity state as USB.
 */
package nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import connection.NfcKeyConnection
import de.dranonor.hw.internal.transport.SecurityKeyInfo
import de.quaravik.openPasskeyAuth.ui.KeyManagingActivity
import handlers.connectTask
import handlers.connectedKey
import kotlinx.coroutines.CoroutineScope
import java.io.IOException

/** Connects the IsoDep of a tapped tag and uses the key of NFC transport connected to the SecurityKeyManager. */
class NfcTagHandler(private val activity: KeyManagingActivity, private val tag: Tag) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A tag without IsoDep support ends the task silently, with no status message and no
        // loading flag.
        val isoDep = IsoDep.get(tag) ?: return
        connectTask(activity) {
            isoDep.connect()
            val key = connectedKey(SecurityKeyInfo.TransportType.NFC)
            if (key == null) {
                // The opened IsoDep is closed before the failure goes on to connectTask, which
                // shows the message.
                isoDep.close()
                throw IOException("the key does not answer")
            }
            NfcKeyConnection(isoDep, key)
        }
    }
}
