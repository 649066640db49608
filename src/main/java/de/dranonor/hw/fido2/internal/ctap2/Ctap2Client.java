/*
 * Turns WebAuthn create and get requests into CTAP2 commands on the wrapped authenticator and
 * builds PublicKeyCredential results from the answers. Both flows first build the client data JSON
 * and its SHA-256 hash, then derive pinAuth from a PIN token. getPinToken obtains that token
 * through an ECDH key agreement: it encrypts the PIN hash and decrypts the returned token with the
 * shared secret. makeCredential rebuilds the attestation object as CBOR and cuts the credential id
 * out of authData. No state is kept besides the authenticator, so each call repeats the PIN
 * exchange.
 */
package de.dranonor.hw.fido2.internal.ctap2;

import de.dranonor.hw.fido2.PublicKeyCredential;
import de.dranonor.hw.fido2.PublicKeyCredentialCreate;
import de.dranonor.hw.fido2.PublicKeyCredentialGet;
import de.dranonor.hw.fido2.domain.CollectedClientData;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialDescriptor;
import de.dranonor.hw.fido2.domain.create.AuthenticatorAttestationResponse;
import de.dranonor.hw.fido2.domain.create.AuthenticatorSelectionCriteria;
import de.dranonor.hw.fido2.domain.create.PublicKeyCredentialCreationOptions;
import de.dranonor.hw.fido2.domain.get.AuthenticatorAssertionResponse;
import de.dranonor.hw.fido2.domain.get.PublicKeyCredentialRequestOptions;
import de.dranonor.hw.fido2.internal.ctap2.commands.clientPin.AuthenticatorClientPin;
import de.dranonor.hw.fido2.internal.ctap2.commands.clientPin.AuthenticatorClientPinResponse;
import de.dranonor.hw.fido2.internal.ctap2.commands.getAssertion.AuthenticatorGetAssertion;
import de.dranonor.hw.fido2.internal.ctap2.commands.getAssertion.AuthenticatorGetAssertionResponse;
import de.dranonor.hw.fido2.internal.ctap2.commands.getInfo.AuthenticatorGetInfo;
import de.dranonor.hw.fido2.internal.ctap2.commands.getInfo.AuthenticatorGetInfoResponse;
import de.dranonor.hw.fido2.internal.ctap2.commands.makeCredential.AuthenticatorMakeCredential;
import de.dranonor.hw.fido2.internal.ctap2.commands.makeCredential.AuthenticatorMakeCredentialResponse;
import de.dranonor.hw.fido2.internal.json.JsonCollectedClientDataSerializer;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The CTAP2 client over one connected key: getInfo, PIN protocol 1, makeCredential and
 * getAssertion, with the WebAuthn client data and the results as PublicKeyCredential.
 */
public class Ctap2Client {
    /**
     * Only PIN protocol 1 is implemented; this value is put into commands only when a pinAuth is
     * sent.
     */
    private static final int PIN_PROTOCOL = 1;
    private static final String TYPE_CREATE = "webauthn.create";
    private static final String TYPE_GET = "webauthn.get";
    private static final String HASH_ALGORITHM = "SHA-256";

    private final Ctap2Authenticator authenticator;

    public Ctap2Client(Ctap2Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    public Ctap2Authenticator authenticator() {
        return authenticator;
    }

    public AuthenticatorGetInfoResponse getInfo() throws IOException {
        return authenticator.getInfo(AuthenticatorGetInfo.create());
    }

    public boolean isPinSet() throws IOException {
        // A null clientPin option counts as not set, the same as false.
        return Boolean.TRUE.equals(getInfo().options().clientPin());
    }

    public int getPinRetries() throws IOException {
        AuthenticatorClientPinResponse response = authenticator.clientPin(AuthenticatorClientPin.createGetRetries());
        // A response without retries is reported as a missing-parameter CTAP2 error rather than
        // returned as null.
        if (response.retries() == null) {
            throw new Ctap2Exception(CtapErrorResponse.create(CtapErrorResponse.CTAP2_ERR_MISSING_PARAMETER));
        }
        return response.retries();
    }

    /**
     * Gets a pinToken with PIN protocol 1. A refused PIN throws Ctap2Exception carrying the retries
     * left.
     */
    public byte[] getPinToken(String pin) throws IOException {
        AuthenticatorClientPinResponse agreement =
                authenticator.clientPin(AuthenticatorClientPin.createGetKeyAgreement());
        // Without the authenticator's public key no shared secret can be derived, so the flow
        // stops before any platform key is generated.
        if (agreement.keyAgreement() == null) {
            throw new Ctap2Exception(CtapErrorResponse.create(CtapErrorResponse.CTAP2_ERR_MISSING_PARAMETER));
        }
        byte[] sharedSecret;
        byte[] platformKey;
        byte[] pinHashEnc;
        try {
            // A fresh P-256 key pair is made on each call; its private half lives only in this
            // method, and its public half is sent with the encrypted PIN hash.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair platformKeyPair = generator.generateKeyPair();
            ECPublicKey platformPublic = (ECPublicKey) platformKeyPair.getPublic();
            // The platform key supplies the curve parameters, since the COSE key carries only x
            // and y; both keys must be on P-256 for ECDH to succeed.
            ECPublicKey authenticatorPublic = fromCoseKey(agreement.keyAgreement(), platformPublic);

            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
            keyAgreement.init(platformKeyPair.getPrivate());
            keyAgreement.doPhase(authenticatorPublic, true);
            // The raw ECDH secret is hashed into the 32-byte AES key that both encrypts the PIN
            // hash and decrypts the returned token.
            sharedSecret = sha256(keyAgreement.generateSecret());
            platformKey = toCoseKey(platformPublic);

            // Only the first 16 bytes of SHA-256(pin) are kept, exactly one AES block, so the
            // unpadded CBC cipher accepts them.
            byte[] pinHash = Arrays.copyOf(sha256(pin.getBytes(StandardCharsets.UTF_8)), 16);
            pinHashEnc = aes(Cipher.ENCRYPT_MODE, sharedSecret, pinHash);
        } catch (GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
            throw new IOException("PIN key agreement failed", e);
        }

        AuthenticatorClientPinResponse tokenResponse;
        try {
            tokenResponse = authenticator.clientPin(AuthenticatorClientPin.createGetPinToken(platformKey, pinHashEnc));
        } catch (Ctap2Exception e) {
            // A wrong PIN triggers a second clientPin call for the remaining retries, so the
            // thrown exception carries them; a blocked PIN reports 0 without asking.
            if (e.errorCode() == CtapErrorResponse.CTAP2_ERR_PIN_INVALID) {
                throw new Ctap2Exception(e.errorResponse(), getPinRetries());
            } else if (e.errorCode() == CtapErrorResponse.CTAP2_ERR_PIN_BLOCKED) {
                throw new Ctap2Exception(e.errorResponse(), 0);
            }
            throw e;
        }
        if (tokenResponse.pinToken() == null) {
            throw new Ctap2Exception(CtapErrorResponse.create(CtapErrorResponse.CTAP2_ERR_MISSING_PARAMETER));
        }
        try {
            // Uses the same shared secret and zero IV; the token's length must be a multiple of 16
            // for NoPadding.
            return aes(Cipher.DECRYPT_MODE, sharedSecret, tokenResponse.pinToken());
        } catch (GeneralSecurityException e) {
            throw new IOException("pinToken could not be decrypted", e);
        }
    }

    /**
     * Creates a credential. pin may be null only when the key has no PIN set.
     */
    public PublicKeyCredential makeCredential(PublicKeyCredentialCreate command, String pin) throws IOException {
        PublicKeyCredentialCreationOptions options = command.options();
        String clientDataJson = clientDataJson(TYPE_CREATE, options.challenge(), command.origin(),
                command.androidPackageName());
        // A hash given in the options is sent as is, while the locally built JSON is still passed
        // along and handed back in the response.
        byte[] clientDataHash = options.clientDataHash() != null
                ? options.clientDataHash() : sha256(clientDataJson.getBytes(StandardCharsets.UTF_8));
        // Computed before the command is built, so a missing PIN fails with PIN_REQUIRED before
        // makeCredential reaches the key.
        byte[] pinAuth = pinAuth(pin, clientDataHash);

        AuthenticatorSelectionCriteria selection = options.authenticatorSelection();
        // An options object is built only when the selection requires a resident key; otherwise
        // null is passed.
        AuthenticatorMakeCredential.AuthenticatorMakeCredentialOptions makeCredentialOptions =
                selection != null && selection.requireResidentKey()
                        ? AuthenticatorMakeCredential.AuthenticatorMakeCredentialOptions.create(true, null) : null;
        List<PublicKeyCredentialDescriptor> excludeList = options.excludeCredentials();
        // An empty exclude list is passed as null, the same as no list, and pinProtocol is null
        // whenever pinAuth is.
        AuthenticatorMakeCredentialResponse response = authenticator.makeCredential(AuthenticatorMakeCredential.create(
                clientDataHash, clientDataJson, options.rp(), options.user(), options.pubKeyCredParams(),
                excludeList == null || excludeList.isEmpty() ? null : excludeList,
                makeCredentialOptions, pinAuth, pinAuth != null ? PIN_PROTOCOL : null));

        // Cbor.encode sorts keys by encoded length, which here keeps this order: fmt (4 bytes),
        // attStmt (8), authData (9).
        Map<String, Object> attestationObject = new LinkedHashMap<>();
        attestationObject.put("fmt", response.fmt());
        // attStmt arrives as CBOR bytes and is decoded, so it nests as a map instead of being
        // embedded as a byte string.
        attestationObject.put("attStmt", Cbor.decode(response.attStmt()));
        attestationObject.put("authData", response.authData());

        byte[] authData = response.authData();
        // rpIdHash (32), flags (1), counter (4), AAGUID (16), then the credential id's length.
        int credentialIdLength = ((authData[53] & 0xff) << 8) | (authData[54] & 0xff);
        byte[] credentialId = Arrays.copyOfRange(authData, 55, 55 + credentialIdLength);

        return PublicKeyCredential.create(credentialId, AuthenticatorAttestationResponse.create(
                response.clientDataJSON(), Cbor.encode(attestationObject), authData));
    }

    /**
     * Gets an assertion. pin may be null only when the key has no PIN set.
     */
    public PublicKeyCredential getAssertion(PublicKeyCredentialGet command, String pin) throws IOException {
        PublicKeyCredentialRequestOptions options = command.options();
        String clientDataJson = clientDataJson(TYPE_GET, options.challenge(), command.origin(),
                command.androidPackageName());
        byte[] clientDataHash = options.clientDataHash() != null
                ? options.clientDataHash() : sha256(clientDataJson.getBytes(StandardCharsets.UTF_8));
        byte[] pinAuth = pinAuth(pin, clientDataHash);

        List<PublicKeyCredentialDescriptor> allowList = options.allowCredentials();
        AuthenticatorGetAssertionResponse response = authenticator.getAssertion(AuthenticatorGetAssertion.create(
                options.rpId(), clientDataHash, clientDataJson,
                allowList == null || allowList.isEmpty() ? null : allowList,
                pinAuth, pinAuth != null ? PIN_PROTOCOL : null));

        // The credential may be left out when the allow list named exactly one.
        byte[] credentialId = response.credential() != null ? response.credential() : allowList.get(0).id();
        // userHandle stays null when the authenticator returned no user entity.
        byte[] userHandle = response.user() != null ? response.user().id() : null;
        return PublicKeyCredential.create(credentialId, AuthenticatorAssertionResponse.create(
                response.clientDataJSON(), response.authData(), response.signature(), userHandle));
    }

    private byte[] pinAuth(String pin, byte[] clientDataHash) throws IOException {
        // Without a PIN, getInfo is asked first, so a key with a PIN set fails with PIN_REQUIRED
        // here instead of being refused by the authenticator.
        if (pin == null) {
            if (isPinSet()) {
                throw new Ctap2Exception(CtapErrorResponse.create(CtapErrorResponse.CTAP2_ERR_PIN_REQUIRED));
            }
            return null;
        }
        // Each call runs the full key agreement again; no token is kept between makeCredential and
        // getAssertion.
        byte[] pinToken = getPinToken(pin);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(pinToken, "HmacSHA256"));
            // pinAuth is the first 16 bytes of HMAC-SHA-256 over clientDataHash, keyed with the
            // decrypted token.
            return Arrays.copyOf(mac.doFinal(clientDataHash), 16);
        } catch (GeneralSecurityException e) {
            throw new IOException("pinAuth could not be computed", e);
        }
    }

    private static String clientDataJson(String type, byte[] challenge, String origin, String androidPackageName) {
        CollectedClientData clientData =
                CollectedClientData.create(type, challenge, origin, HASH_ALGORITHM, androidPackageName);
        // The resulting string is both hashed by the callers and carried in the command.
        return new JsonCollectedClientDataSerializer().clientClientDataToJson(clientData);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            // SHA-256 is an algorithm every Java runtime must provide, so its absence is treated
            // as a broken runtime rather than a checked error.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // PIN protocol 1 uses AES-CBC with an all-zero IV and no padding, so data must come in
        // whole 16-byte blocks.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    /**
     * The platform's key agreement key as a COSE_Key: kty EC2, alg ECDH-ES+HKDF-256, crv P-256.
     */
    private static byte[] toCoseKey(ECPublicKey key) {
        Map<Long, Object> cose = new LinkedHashMap<>();
        // Cbor.encode sorts these keys canonically, giving the order 1, 3, -1, -2, -3 whatever the
        // insertion order.
        cose.put(1L, 2L);
        cose.put(3L, -25L);
        cose.put(-1L, 1L);
        cose.put(-2L, coordinate(key.getW().getAffineX()));
        cose.put(-3L, coordinate(key.getW().getAffineY()));
        return Cbor.encode(cose);
    }

    private static ECPublicKey fromCoseKey(byte[] coseKey, ECPublicKey sameCurve) throws GeneralSecurityException {
        Map<?, ?> cose = (Map<?, ?>) Cbor.decode(coseKey);
        // Keys are looked up as Long because Cbor decodes every integer as Long; coordinates are
        // read as unsigned big-endian numbers.
        BigInteger x = new BigInteger(1, (byte[]) cose.get(-2L));
        BigInteger y = new BigInteger(1, (byte[]) cose.get(-3L));
        return (ECPublicKey) KeyFactory.getInstance("EC")
                .generatePublic(new ECPublicKeySpec(new ECPoint(x, y), sameCurve.getParams()));
    }

    private static byte[] coordinate(BigInteger value) {
        // toByteArray is signed, so a coordinate with the top bit set comes back as 33 bytes with
        // a leading zero, and a small one as fewer than 32 bytes.
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[32];
        int length = Math.min(bytes.length, 32);
        // Copies the low 32 bytes right-aligned, dropping the sign byte or padding with zeros on
        // the left; for example, 31 input bytes land at offsets 1 to 31.
        System.arraycopy(bytes, bytes.length - length, result, 32 - length, length);
        return result;
    }
}
