/*
 * The fields are set after construction, and both lateinit ones must be assigned before invoke
 * runs.
 */
package lambdas

import de.quaravik.openPasskeyAuth.ui.KeyManagingActivity

/** The retry action of a PIN request: submits the same PIN with the same retry flag again. */
class PinRequest : () -> Unit {
    lateinit var activity: KeyManagingActivity
    lateinit var pin: String
    @JvmField var retry: Boolean = false

    override fun invoke() = activity.submitPin(pin, retry)
}
