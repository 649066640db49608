/*
 * Unifies USB and NFC key links so callers reach the CTAP2 authenticator the same way for both.
 * Implementations supply only liveness and teardown; transport() is read from the authenticator
 * itself.
 */
package connection

import de.dranonor.hw.fido2.internal.ctap2.Ctap2Authenticator
import de.dranonor.hw.internal.transport.SecurityKeyInfo

/** A live link to a security key: the key answers CTAP2 requests through [authenticator]. */
interface KeyConnection {
    val authenticator: Ctap2Authenticator

    /** USB or NFC. */
    fun transport(): SecurityKeyInfo.TransportType = authenticator.transportType()

    fun isConnected(): Boolean

    /** Releases the USB interface or the IsoDep link. */
    fun close()
}
