/*
 * Wraps a CTAP2 client built from the connection's authenticator. A successful PIN check stores
 * the returned pinToken in the given Session.
 */
package key

import connection.KeyConnection
import de.dranonor.hw.fido2.internal.ctap2.Ctap2Client

/** The FIDO2 application of the connected key: the SDK's CTAP2 client over the connection. */
class KeyApp(connection: KeyConnection) {
    private val client = Ctap2Client(connection.authenticator)

    fun isPinSet(): Boolean = client.isPinSet

    /** Verifies the PIN; a wrong one throws Ctap2Exception with the retries left. */
    fun verifyPin(pin: String, session: Session) = session.unlock(client.getPinToken(pin))
}
