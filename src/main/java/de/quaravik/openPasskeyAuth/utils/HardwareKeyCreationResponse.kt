/*
 * Builds the JSON registration response for a newly created credential from raw client data,
 * attestation object and authenticator data. json() first pulls the COSE public key out of the
 * authenticator data through getPublicKeyFromAuthData. It then Base64-encodes that key's bytes
 * together with the other inputs into a nested serializable response and encodes it with kotlinx
 * JSON. PublicKey maps COSE integer labels to fields and can turn itself into raw key bytes, which
 * formatPublicKeyDer can wrap in a PEM block after a fixed prefix. The only shared state is the
 * immutable constructor values.
 */
package de.quaravik.openPasskeyAuth.utils

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.cbor.ByteString
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.cbor.CborLabel
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

@OptIn(ExperimentalSerializationApi::class)
class HardwareKeyCreationResponse(
    val clientData: ByteArray,
    private val attestationObject: ByteArray,
    private val authenticatorData: ByteArray,
    private val rawId: String,
    private val authenticatorAttachment:String,
    private val type_property:String,
) {

    @Serializable
    @OptIn(ExperimentalSerializationApi::class)
    private data class CreatePublicKeyCredentialResponseJson(
        val id: String,
        val rawId: String,
        val response: Response,
        val authenticatorAttachment: String?,
        val clientExtensionResults: EmptyClass = EmptyClass(),
        val type: String,
    ) {

        @Serializable
        class EmptyClass

        /**
         * Response fields other than attestationObject have defaults, but json() sets every one of
         * them explicitly, replacing the single default transport with two.
         */
        @Serializable
        data class Response(
            val clientDataJSON: String? = null,
            var authenticatorData: String? = null,
            val transports: List<String> = listOf("internal"),
            var publicKey: String? = null,
            var publicKeyAlgorithm: Long? = null,
            val attestationObject: String,
        )
    }


    /**
     * The labels are the integer map keys of the COSE key; x and y are read as CBOR byte strings,
     * and decoding fails with an exception if the map does not fit these fields.
     */
    @Serializable
    data class PublicKey(
        @CborLabel(1) val keyTypeValue: Int,
        @CborLabel(3) val algorithm: Int,
        @CborLabel(-1) val curves: Int,
        @CborLabel(-2) @ByteString val x: ByteArray,
        @CborLabel(-3) @ByteString val y: ByteArray
    ) {


        /**
         * Renders the key as a JSON object keyed by label number with x and y in hex, which is
         * what the debug log in getPublicKeyFromAuthData prints.
         */
        @OptIn(ExperimentalStdlibApi::class)
        override fun toString(): String {
            // Create a JSONObject and add properties for each CBOR label
            val json = JSONObject().apply {
                put("1", keyTypeValue)
                put("3", algorithm)
                put("-1", curves)
                put("-2", x.toHexString())
                put("-3", y.toHexString())
            }
            return json.toString()
        }

        /**
         * For key type 1 only x is returned; for key type 2 the result is 0x04 then x then y, so
         * 32-byte coordinates give 65 bytes; any other key type yields an empty array, which
         * formatPublicKeyDer maps to an empty string.
         */
        fun toPublicKeyDer(): ByteArray {
            val list = ArrayList<Byte>()
            if (keyTypeValue == 1) {
                list.addAll(this.x.toList())
            } else if (keyTypeValue == 2) {
                list.add(0x04.toByte())
                list.addAll(this.x.toList())
                list.addAll(this.y.toList())
            }
            return list.toByteArray()
        }

        /**
         * Arrays are compared by content here because a data class would otherwise compare x and y
         * by reference.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as PublicKey

            if (keyTypeValue != other.keyTypeValue) return false
            if (algorithm != other.algorithm) return false
            if (curves != other.curves) return false
            if (!x.contentEquals(other.x)) return false
            if (!y.contentEquals(other.y)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = keyTypeValue
            result = 31 * result + algorithm
            result = 31 * result + curves
            result = 31 * result + x.contentHashCode()
            result = 31 * result + y.contentHashCode()
            return result
        }
    }

    /**
     * Reads two hex characters per byte, so "3059" becomes 0x30, 0x59; the input must have an even
     * length.
     */
    private fun hexStringToByteArray(hexString: String): ByteArray{
        val result = ByteArray(hexString.length / 2)
        for (i in hexString.indices step 2) {
            val substr = hexString.substring(i, i + 2)
            result[i / 2] = substr.toInt(16).toByte()
        }
        return result
    }

    fun formatPublicKeyDer(publicKeyDer: ByteArray): String {
        if(publicKeyDer.isEmpty()){
            return ""
        }else{

            val prefix ="3059301306072a8648ce3d020106082a8648ce3d030107034200"
            val prefixBa = hexStringToByteArray(prefix)

            val toEncode = ArrayList<Byte>()
            toEncode.addAll(prefixBa.toList())
            toEncode.addAll(publicKeyDer.toList())


            val base_64_string =  OpenPasskeyAuthUtils.b64Encode(toEncode.toByteArray())


            val formatted = StringBuilder()
            var lineCounter = 0

            // The counter runs from 0 to 63, so a newline follows every 64th character; a
            // 100-character string becomes 64 characters, newline, 36 characters, and the newline
            // added after the loop.
            for (c in base_64_string) {
                formatted.append(c)
                if (lineCounter == 63) {
                    formatted.append('\n')
                    lineCounter = 0
                } else {
                    lineCounter++
                }
            }
            formatted.append('\n')

            return "-----BEGIN PUBLIC KEY-----\n" + formatted + "-----END PUBLIC KEY-----"
        }
    }

    /**
     * Bytes 53 and 54 hold the credential ID length as a big-endian short, and the COSE key starts
     * right after the ID; with a length of 16 the key is decoded from offset 71 to the end.
     */
    private fun getPublicKeyFromAuthData(): PublicKey {
        val credIdLenBytes = authenticatorData.sliceArray(53.. 55-1)
        val buffer = ByteBuffer.wrap(credIdLenBytes)
        buffer.order(ByteOrder.BIG_ENDIAN)
        val credIdLen = buffer.short
        val credIdEnd= (55 + credIdLen)
        val cosePubKeyBytes = authenticatorData.sliceArray(credIdEnd ..authenticatorData.size-1)
        val decodedData: PublicKey = Cbor.CoseCompliant.decodeFromByteArray(cosePubKeyBytes)

        Log.d("OPA", "Decoded Data: $decodedData")


        return decodedData
    }



    /**
     * id and rawId both carry rawId, publicKey is Base64 of the raw bytes from toPublicKeyDer
     * rather than PEM, and the algorithm comes from COSE label 3 widened to Long.
     */
    fun json(): String {

        val publicKeyFromAuthData = getPublicKeyFromAuthData()

        val response = CreatePublicKeyCredentialResponseJson.Response(
            clientDataJSON = OpenPasskeyAuthUtils.b64Encode(clientData),
            authenticatorData = OpenPasskeyAuthUtils.b64Encode(authenticatorData),
            transports = listOf("internal", "hybrid"),
            publicKey = OpenPasskeyAuthUtils.b64Encode(publicKeyFromAuthData.toPublicKeyDer()),
            publicKeyAlgorithm = publicKeyFromAuthData.algorithm.toLong(),

            attestationObject = OpenPasskeyAuthUtils.b64Encode(attestationObject),
        )


        val json = CreatePublicKeyCredentialResponseJson(
            id = rawId,
            rawId = rawId,
            response = response,
            authenticatorAttachment = authenticatorAttachment,
            type = type_property,
        )

        return Json.Default.encodeToString(json)
    }



}
