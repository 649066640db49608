/*
 * Keeps passkey credential metadata as one ordered list, serialized to JSON with
 * kotlinx.serialization, encrypted with AES/CBC under Locator.secretKey, and stored Base64-encoded
 * in the app's private SharedPreferences next to a Base64 IV. Every public read or write starts
 * with loadCredSet, which decrypts and parses the whole list. Writers then append to, reorder,
 * filter or rebuild that list and hand it to saveCredSet, which re-encrypts it and replaces both
 * preference entries. Credential is what callers get, SerializedCred is its serializable twin, and
 * save and convertCred copy fields between them one by one.
 */
package de.quaravik.openPasskeyAuth.utils

import android.content.Context
import android.util.Log
import de.quaravik.openPasskeyAuth.Locator
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Holds no fields of its own; each call rereads the stored list and writes the whole list back.
 */
object CredentialDataManager {


    /**
     * The two ByteArray fields compare by reference by default, so equals and hashCode below are
     * overridden to use array content. serviceName defaults to rpid.
     */
    data class Credential(
        val rpid: String,
        val serviceName: String = rpid,
        val credentialId: ByteArray,
        val userHandle: ByteArray = byteArrayOf(),
        val displayName: String = "",
        val description: String = "",
        val securityLevel: Int = -2,
    ) {
        /**
         * Arrays are compared with contentEquals, so two Credentials decoded separately from the
         * same stored entry are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Credential

            if (securityLevel != other.securityLevel) return false
            if (rpid != other.rpid) return false
            if (serviceName != other.serviceName) return false
            if (!credentialId.contentEquals(other.credentialId)) return false
            if (!userHandle.contentEquals(other.userHandle)) return false
            if (displayName != other.displayName) return false
            if (description != other.description) return false

            return true
        }

        /**
         * Uses the same seven fields as equals, with contentHashCode for arrays, so equal
         * instances get equal hashes.
         */
        override fun hashCode(): Int {
            var result = securityLevel
            result = 31 * result + rpid.hashCode()
            result = 31 * result + serviceName.hashCode()
            result = 31 * result + credentialId.contentHashCode()
            result = 31 * result + userHandle.contentHashCode()
            result = 31 * result + displayName.hashCode()
            result = 31 * result + description.hashCode()
            return result
        }
    }

    /**
     * The list order is the stored order: save appends at the end, moveCredPos changes it, and
     * load and loadAll keep it.
     */
    @Serializable
    data class CredSet(var list: MutableList<SerializedCred> = mutableListOf()) {
        /**
         * With the default Json settings, fields equal to their defaults are left out of the
         * encoded JSON and filled back in on decode. An omitted serviceName comes back as rpid.
         * ByteArrays are written as JSON arrays of numbers.
         */
        @Serializable
        data class SerializedCred(
            val rpid: String,
            val serviceName: String = rpid,
            val credentialId: ByteArray,
            val userHandle: ByteArray = byteArrayOf(),
            val displayName: String = "",
            val description: String = "",
            val securityLevel: Int = -2,
        ) {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false

                other as SerializedCred

                if (rpid != other.rpid) return false
                if (serviceName != other.serviceName) return false
                if (!credentialId.contentEquals(other.credentialId)) return false
                if (!userHandle.contentEquals(other.userHandle)) return false
                if (displayName != other.displayName) return false
                if (description != other.description) return false

                return securityLevel == other.securityLevel
            }

            /**
             * Folds the fields in a different order than Credential.hashCode, which only matters
             * within this class, where it matches equals.
             */
            override fun hashCode(): Int {
                var result = rpid.hashCode()
                result = 31 * result + serviceName.hashCode()
                result = 31 * result + credentialId.contentHashCode()
                result = 31 * result + userHandle.contentHashCode()
                result = 31 * result + displayName.hashCode()
                result = 31 * result + description.hashCode()
                result = 31 * result + securityLevel
                return result
            }
        }
    }

    //////// Public Functions ////////

    fun save(context: Context, credential: Credential) {
        // No duplicate check is made, so saving the same rpid and credentialId twice stores two
        // entries. The load by id then returns the earlier one.
        val credSet: CredSet = loadCredSet(context)
        val cred = CredSet.SerializedCred(
            credential.rpid,
            credential.serviceName,
            credential.credentialId,
            credential.userHandle,
            credential.displayName,
            credential.description,
            credential.securityLevel,
        )

        credSet.list.add(cred)

        //Shared Prefs
        saveCredSet(context, credSet)
    }

    /**
     * The removal comes first, so toIndex counts positions in the shortened list. For [A, B, C]
     * with fromIndex 0 and toIndex 2, A is removed to give [B, C], then inserted at 2 to give [B,
     * C, A]. An out-of-range index throws before saveCredSet runs, so the stored list is left as
     * it was.
     */
    fun moveCredPos(fromIndex: Int, toIndex: Int, context: Context) {
        val credSet: CredSet = loadCredSet(context)

        val cred = credSet.list.removeAt(fromIndex)
        credSet.list.add(toIndex, cred)

        //Shared Prefs
        saveCredSet(context, credSet)
    }


    /**
     * Returns every entry with this rpid in stored order, or an empty list if none match.
     */
    fun load(context: Context, rpid: String): MutableList<Credential> {

        val credSet: CredSet = loadCredSet(context)

        val credList = mutableListOf<Credential>()

        for (c in credSet.list) {
            if (c.rpid == rpid) {
                credList.add(convertCred(c))
            }
        }

        return credList
    }

    fun loadAll(context: Context): MutableList<Credential> {
        val credSet: CredSet = loadCredSet(context)

        val credList = mutableListOf<Credential>()

        for (c in credSet.list) {
            credList.add(convertCred(c))
        }

        return credList
    }


    /**
     * Matches on rpid and on the bytes of credentialId, returning the first hit or null.
     */
    fun load(context: Context, rpid: String, credentialId: ByteArray): Credential? {

        val credSet: CredSet = loadCredSet(context)

        for (c in credSet.list) {
            if (c.rpid == rpid && c.credentialId.contentEquals(credentialId)) {
                return convertCred(c)
            }
        }

        return null
    }

    /**
     * Rebuilds the list without the matching entries. If nothing matches, the unchanged list is
     * still re-encrypted and saved.
     */
    fun delete(context: Context, rpid: String, credentialId: ByteArray) {

        val credSet: CredSet = loadCredSet(context)

        val newCredSet = CredSet()

        for (c in credSet.list) {
            if (!(c.rpid == rpid && c.credentialId.contentEquals(credentialId))) {
                newCredSet.list.add(c)
            } else {
                Log.d("OPA", "Credential to delete found. Deleting it from the android keystore as well")
                val ks: KeyStore = KeyStore.getInstance("AndroidKeyStore")
                // AndroidKeyStore must be loaded, here with no parameters, before its entries can
                // be used.
                ks.load(null)
                // The key alias is "opa-" plus the Base64 of the credential id, so each matching
                // entry removes its own key.
                ks.deleteEntry("opa-" + OpenPasskeyAuthUtils.b64Encode(c.credentialId))
            }
        }

        //Shared Prefs
        saveCredSet(context, newCredSet)
    }

    // Encrypts a credential set that is still stored as plain text
    fun updateEncrypt(context: Context) {
        // Reads whatever string is stored under the set key and stores its encrypted form in the
        // same place.
        val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

        var ivB64String = sharedPreferences.getString("PREF_CREDENTIAL_DECRYPTION_IV", "") ?: ""
        val encryptedCredSetB64String = sharedPreferences.getString("PREF_CREDENTIAL_SET", "") ?: ""

        // A 16-byte IV, one AES block, is generated only when none is stored yet.
        if (ivB64String.isBlank()) {
            val ivByte = ByteArray(16)
            SecureRandom().nextBytes(ivByte)
            val iv = IvParameterSpec(ivByte).iv
            ivB64String = OpenPasskeyAuthUtils.b64Encode(iv)
        }

        // When no set is stored, nothing is written and the new IV is discarded, yet the log line
        // below is still printed.
        if (encryptedCredSetB64String.isNotEmpty()) {
            val cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING")
            cipher.init(Cipher.ENCRYPT_MODE, Locator.secretKey, OpenPasskeyAuthUtils.getIV(ivB64String))
            // The stored string's own bytes are encrypted, not a Base64-decoded form of them.
            val encrypted = cipher.doFinal(encryptedCredSetB64String.toByteArray())
            val editor = sharedPreferences.edit()
            editor.putString("PREF_CREDENTIAL_SET", OpenPasskeyAuthUtils.b64Encode(encrypted))
            editor.putString("PREF_CREDENTIAL_DECRYPTION_IV", ivB64String)
            editor.apply()
        }
        Log.d("OPA", "Encrypted Credentials using shared secret")
    }

    /////////////////Helper Functions/////////////////

    private fun loadCredSet(context: Context): CredSet {
        val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

        val ivB64String = sharedPreferences.getString("PREF_CREDENTIAL_DECRYPTION_IV", "") ?: ""
        val encryptedCredSetB64String = sharedPreferences.getString("PREF_CREDENTIAL_SET", "") ?: ""

        // With nothing stored, an empty set is returned and no decryption is tried.
        if (encryptedCredSetB64String.isEmpty()) {
            return CredSet()
        }
        val cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING")
        // A missing key also yields an empty set rather than an exception.
        if (Locator.secretKey == null) return CredSet()
        cipher.init(Cipher.DECRYPT_MODE, Locator.secretKey, OpenPasskeyAuthUtils.getIV(ivB64String))
        // A wrong key or bad padding throws here and reaches the caller, as does the JSON parse
        // below.
        val decrypted = cipher.doFinal(OpenPasskeyAuthUtils.b64Decode(encryptedCredSetB64String))

        val credSet: CredSet

        // Unparseable JSON is rethrown, so no save based on an empty set replaces the stored data.
        try {
            // The decrypted bytes are read as UTF-8 JSON text.
            credSet = Json.decodeFromString<CredSet>(decrypted.toString(kotlin.text.Charsets.UTF_8))
        } catch (e: Exception) {
            Log.d("OPA", "Failed to read json data")
            throw e
        }
        return credSet
    }

    /**
     * Copies all seven fields in constructor order, so no defaults apply here.
     */
    private fun convertCred(c: CredSet.SerializedCred): Credential =
        Credential(
            c.rpid,
            c.serviceName,
            c.credentialId,
            c.userHandle,
            c.displayName,
            c.description,
            c.securityLevel,
        )

    /**
     * Reuses the stored IV, so the set's IV stays fixed after the first save and only the
     * ciphertext changes.
     */
    private fun saveCredSet(context: Context, credSet: CredSet) {
        val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        var ivB64String = sharedPreferences.getString("PREF_CREDENTIAL_DECRYPTION_IV", "") ?: ""
        // The JSON is built before encryption, and toByteArray below encodes it as UTF-8, matching
        // the decode in loadCredSet.
        val json = Json.encodeToString<CredSet>(credSet)

        if (ivB64String.isBlank()) {
            val ivByte = ByteArray(16)
            SecureRandom().nextBytes(ivByte)
            val iv = IvParameterSpec(ivByte).iv
            ivB64String = OpenPasskeyAuthUtils.b64Encode(iv)
        }

        val cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING")
        cipher.init(Cipher.ENCRYPT_MODE, Locator.secretKey, OpenPasskeyAuthUtils.getIV(ivB64String))
        val encrypted = cipher.doFinal(json.toByteArray())
        editor.putString("PREF_CREDENTIAL_SET", OpenPasskeyAuthUtils.b64Encode(encrypted))
        editor.putString("PREF_CREDENTIAL_DECRYPTION_IV", ivB64String)
        // Both keys go through one editor, so they are applied together. apply updates the
        // in-memory preferences at once, so the next loadCredSet reads the new values.
        editor.apply()
        Log.d("OPA", "SharedPref saved")
    }

    /**
     * Replaces serviceName, displayName and description on every entry matching rpid and
     * credentialId. It keeps rpid, id, userHandle and securityLevel, and the positions of all
     * entries. If nothing matches, the list is saved unchanged.
     */
    fun changeCredentialData(context: Context, rpid: String, credentialId: ByteArray, serviceName : String, displayName : String, description : String) {

        val credSet: CredSet = loadCredSet(context)
        val newCredSet = CredSet()

        for (c in credSet.list) {
            if ((rpid == c.rpid &&
                        credentialId.contentEquals(c.credentialId))
            ) {
                newCredSet.list.add(
                    CredSet.SerializedCred(
                        c.rpid,
                        serviceName,
                        c.credentialId,
                        c.userHandle,
                        displayName,
                        description,
                        c.securityLevel
                    )
                )
            } else {
                newCredSet.list.add(c)
            }
        }

        saveCredSet(context, newCredSet)

    }

}
