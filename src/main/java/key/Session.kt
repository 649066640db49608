/*
 * Holds the pinToken, which only unlock can set; nothing here clears it.
 */
package key

/** The session with the connected key; verifying the PIN unlocks it with the key's pinToken. */
class Session {
    var pinToken: ByteArray? = null
        private set

    val isUnlocked: Boolean get() = pinToken != null

    fun unlock(pinToken: ByteArray) {
        this.pinToken = pinToken
    }
}
