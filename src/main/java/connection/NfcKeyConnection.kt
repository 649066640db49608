/*
 * Treats an IsoDep tag as a KeyConnection; teardown closes only the tag.
 */
package connection

import android.nfc.tech.IsoDep
import de.dranonor.hw.fido2.internal.ctap2.Ctap2Authenticator

/** A key on a connected IsoDep tag. */
class NfcKeyConnection(private val isoDep: IsoDep, override val authenticator: Ctap2Authenticator) : KeyConnection {

    /**
     * True only while both the tag link and the authenticator report connected.
     */
    override fun isConnected(): Boolean = isoDep.isConnected && authenticator.isConnected

    override fun close() = isoDep.close()
}
