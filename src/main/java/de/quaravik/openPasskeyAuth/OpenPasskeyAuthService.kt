/*
 * Acts as an Android Credential Manager provider that offers this app's passkey actions to other
 * apps. A create request gets a device-account entry, plus a hardware-key entry when user
 * preferences enable it. A get request gets a hardware-token entry plus one entry per stored
 * passkey for the validated relying party. Every entry holds a PendingIntent that starts this
 * app's activity with an action and, where given, a bundle of data. The requestCode counter is
 * shared by all of these calls, and a clear request reports success without changing any state.
 */
package de.quaravik.openPasskeyAuth

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Log

import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialOption
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPasswordOption
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.CallingAppInfo
import androidx.credentials.provider.CreateEntry
import androidx.credentials.provider.CredentialEntry
import androidx.credentials.provider.CredentialProviderService
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import androidx.credentials.provider.PublicKeyCredentialEntry
import androidx.credentials.webauthn.PublicKeyCredentialRequestOptions

import de.quaravik.openPasskeyAuth.utils.CredentialDataManager
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class OpenPasskeyAuthService: CredentialProviderService()  {

    companion object {
        /**
         * Account ids that go both into a create entry's account name and under ACCOUNT_ID in its
         * bundle, which tells the create flow which path to take.
         */
        const val DEVICE_ACCOUNT = "DEVICE_ACCOUNT_ID"
        const val HARDWARE_KEY_ACCOUNT = "HARDWARE_KEY_ACCOUNT_ID"
        /**
         * Bundle key for a passkey's credential id, stored as base64 text so the activity can find
         * the chosen credential again.
         */
        const val CREDENTIAL_ID = "credentialId"
        const val ACCOUNT_ID = "accountId"
        /**
         * Intent actions for the create and get flows; each intent is also bound to this package.
         */
        const val CREATE_PASSKEY_INTENT_ACTION = "de.quaravik.openPasskeyAuth.action.CREATE_PASSKEY"
        const val GET_PASSKEY_INTENT_ACTION = "de.quaravik.openPasskeyAuth.action.GET_PASSKEY"
        /**
         * Key under which the per-entry bundle is nested inside the intent.
         */
        const val  CREDENTIAL_DATA_EXTRA = "de.quaravik.openPasskeyAuth.CREDENTIAL_DATA"
    }

    /**
     * This method delivers the [CreateEntry] list for a passkey creation request
     * */
    override fun onBeginCreateCredentialRequest(
        request: BeginCreateCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException>,
    ) {
        // The result is null only for create requests that are not public-key requests, and those
        // fail with the generic unknown error.
        val response = processCreateCredentialRequest(request)
        if (response != null) {
            callback.onResult(response)
        } else {
            callback.onError(CreateCredentialUnknownException())
        }
    }

    /**
     * This method delivers an initial list of [CredentialEntry] made of [PublicKeyCredentialEntry]
     * */
    override fun onBeginGetCredentialRequest(
        request: BeginGetCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException>,
    ) {

        // Every GetCredentialException, including the unsupported ones thrown for password or
        // unknown options, reaches the caller as GetCredentialUnknownException.
        try {
            val response = processGetCredentialRequest(request)
            callback.onResult(response)
        } catch (_: GetCredentialException){
            callback.onError(GetCredentialUnknownException())
        }

    }

    override fun onClearCredentialStateRequest(
        request: ProviderClearCredentialStateRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<Void?, ClearCredentialException>,
    ) {
        callback.onResult(null)
    }

    private fun processGetCredentialRequest(request: BeginGetCredentialRequest): BeginGetCredentialResponse {
        val providerCredentialEntries: MutableList<CredentialEntry> = ArrayList()

        // One password option or unknown option fails the whole request, and entries already
        // collected are dropped. Each public-key option adds its own hardware entry, so two such
        // options produce two hardware entries.
        for (option: BeginGetCredentialOption in request.beginGetCredentialOptions) {
            when (option) {
                is BeginGetPasswordOption -> {
                    Log.i("JuhuCredMan","Password not supported")
                    throw GetCredentialUnsupportedException("Password not supported")
                }
                is BeginGetPublicKeyCredentialOption ->{

                    // Add the hardware token option, always visible in this case
                    providerCredentialEntries.add(getHardwareKeyCredentialEntry(option))
                    val callingAppInfo =  request.callingAppInfo!! // callingAppInfo to pass

                    // Now add all passkey credentials entries
                    val passkeyCredentialEntries = getKeyCredentialEntries(option, callingAppInfo)
                    providerCredentialEntries.addAll(passkeyCredentialEntries)

                }
                else -> {
                    // Request not supported, fail the whole request
                    Log.i("JuhuCredMan","Request not supported")
                    throw GetCredentialUnsupportedException("Request not supported")
                }
            }
        }
        return BeginGetCredentialResponse(providerCredentialEntries)
    }

    private fun getKeyCredentialEntries(
        option: BeginGetPublicKeyCredentialOption,
        callingAppInfo: CallingAppInfo
    ): List<CredentialEntry> {

        // The relying party id from the request JSON is checked against the calling app, and the
        // returned id is used to look up stored credentials.
        val requestOptions = PublicKeyCredentialRequestOptions(option.requestJson)
        val validRpId = OpenPasskeyAuthUtils.validateRpId(callingAppInfo, requestOptions.rpId)

        val ctx = this
        // This blocks the calling thread until the first preferences value arrives, and it runs
        // before the stored credentials are loaded.
        Locator.useStoredSecretUnlessLocked(runBlocking { Locator.userPreferencesRepository.userPreferences.first() })
        val credentialData = CredentialDataManager.load(ctx, validRpId)
        val passkeyEntries: MutableList<CredentialEntry> = ArrayList()

        credentialData.forEach { data ->
            val extra = Bundle().apply {
                // Credential id bytes are base64 encoded, because the bundle carries the id as a
                // string.
                putString(CREDENTIAL_ID, OpenPasskeyAuthUtils.b64Encode(data.credentialId))
            }
            // With description "Work laptop" and display name "alice", the title is "Work laptop"
            // and the subtitle is "alice". With a blank description, the title is "alice" and
            // there is no subtitle.
            val description = if(data.description.isBlank()) data.displayName else data.description
            val pendingIntent = createPendingIntent(
                GET_PASSKEY_INTENT_ACTION,
                extra
            )
            var builder =  PublicKeyCredentialEntry.Builder(
                ctx,
                description,
                pendingIntent,
                option,
            )
            if(data.description.isNotBlank()) builder = builder.setDisplayName(data.displayName) //set subtitle with display name

            passkeyEntries.add(builder.build())
        }
        return passkeyEntries
    }

    // Entry for a hardware key; it carries no credential data, only the get action
    private fun getHardwareKeyCredentialEntry(
        option: BeginGetPublicKeyCredentialOption,
    ): CredentialEntry {

        // No extra is passed, so this intent has no CREDENTIAL_DATA_EXTRA, unlike the passkey
        // entries.
        val hardwarePendingIntent = createPendingIntent(
            GET_PASSKEY_INTENT_ACTION
        )

        return PublicKeyCredentialEntry.Builder(
            this,
            "FiDO Hardware Token",
            hardwarePendingIntent,
            option,
        )
            .build()
    }

    // Request codes counted up, so no two entries of one answer share one.
    private var requestCode = 0

    // Pending intent for this app's activity with a request code of its own; the extra is attached as credential data
    private fun createPendingIntent(action: String, extra: Bundle? = null): PendingIntent {
        // Binding the intent to this package means only this app's activity can receive it.
        val intent = Intent(action).setPackage(packageName)
        if(extra != null) intent.putExtra(CREDENTIAL_DATA_EXTRA, extra)

        // Intents that differ only in their extras count as equal to PendingIntent. With a shared
        // request code, FLAG_UPDATE_CURRENT would overwrite the extras of earlier entries. Taking
        // codes 0, 1, 2 from the counter keeps each passkey's bundle separate. FLAG_MUTABLE lets
        // the framework add the request data when the intent is launched.
        return PendingIntent.getActivity(
            applicationContext, requestCode++, intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    }

    private fun processCreateCredentialRequest(
        request: BeginCreateCredentialRequest,
    ): BeginCreateCredentialResponse? {
        // Only public-key creation is answered; every other kind of create request falls through
        // and returns null.
        when (request) {
            is BeginCreatePublicKeyCredentialRequest -> {
                // Request is passkey type
                return handleCreatePasskeyQuery()
            }

            else -> {
                // Request not supported return null
            }
        }

        return null
    }

    private fun handleCreatePasskeyQuery(): BeginCreateCredentialResponse {

        val list = ArrayList<CreateEntry>()

        // The device-account entry is always first and is always present.
        val accountId = DEVICE_ACCOUNT
        val data = Bundle().apply {
            putString(ACCOUNT_ID, accountId)
        }

        list.add( CreateEntry(
            accountName = accountId,
            pendingIntent = createPendingIntent(
                CREATE_PASSKEY_INTENT_ACTION,
                data
            ))
        )

        // Fallback values, used if reading the stored preferences fails.
        var prefs = UserPreferences(true, false, false, false, false)
        // Load the user preferences to decide whether hardware key creation is offered
        runBlocking {
            try {
                prefs = Locator.userPreferencesRepository.userPreferences.first()
                Log.d("OPA", "Load prefs: $prefs" )
            } catch (e: Exception) {
                // A read failure is logged and creation continues with the fallback preferences.
                Log.e("OpenPasskeyAuthActivity", "Error loading scramblePinLayout: ${e.message}", e)
            }
        }

        // When this flag is on, the answer holds two entries in order: DEVICE_ACCOUNT_ID first,
        // then HARDWARE_KEY_ACCOUNT_ID.
        if (prefs.experimentalHardwareKeyCredentialCreation){

            val hardware_accountId = HARDWARE_KEY_ACCOUNT
            val data = Bundle().apply {
                putString(ACCOUNT_ID, hardware_accountId)
            }

            list.add( CreateEntry(
                accountName = hardware_accountId,
                pendingIntent = createPendingIntent(
                    CREATE_PASSKEY_INTENT_ACTION,
                    data
                ))
            )
        }
        return BeginCreateCredentialResponse(list)
    }
}
