/*
 * STAND-IN (stubs/): this class stands for the external FIDO2 hardware security key together with
 * its USB/NFC link, which cannot be had here. It is a software authenticator that answers the CTAP2
 * requests the SDK sends as its own value classes (getInfo, clientPin with PIN protocol 1,
 * makeCredential, getAssertion). It keeps an optional PIN with a retry counter (8), EC P-256
 * credentials per rp id with their user, a signature counter and an AAGUID, and computes every
 * answer from its input with plain JCA (EC, ECDH, AES, HMAC, SHA-256). CTAPHID / ISO 7816 framing is
 * not modelled: the SDK hands the request objects over directly.
 */
package de.dranonor.hw.stub;

import de.dranonor.hw.fido2.domain.PublicKeyCredentialDescriptor;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialParameters;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialType;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialUserEntity;
import de.dranonor.hw.fido2.internal.cose.CoseIdentifiers;
import de.dranonor.hw.fido2.internal.ctap2.Cbor;
import de.dranonor.hw.fido2.internal.ctap2.Ctap2Authenticator;
import de.dranonor.hw.fido2.internal.ctap2.Ctap2Exception;
import de.dranonor.hw.fido2.internal.ctap2.CtapErrorResponse;
import de.dranonor.hw.fido2.internal.ctap2.commands.clientPin.AuthenticatorClientPin;
import de.dranonor.hw.fido2.internal.ctap2.commands.clientPin.AuthenticatorClientPinResponse;
import de.dranonor.hw.fido2.internal.ctap2.commands.getAssertion.AuthenticatorGetAssertion;
import de.dranonor.hw.fido2.internal.ctap2.commands.getAssertion.AuthenticatorGetAssertionResponse;
import de.dranonor.hw.fido2.internal.ctap2.commands.getInfo.AuthenticatorGetInfo;
import de.dranonor.hw.fido2.internal.ctap2.commands.getInfo.AuthenticatorGetInfoResponse;
import de.dranonor.hw.fido2.internal.ctap2.commands.getInfo.AuthenticatorOptions;
import de.dranonor.hw.fido2.internal.ctap2.commands.makeCredential.AuthenticatorMakeCredential;
import de.dranonor.hw.fido2.internal.ctap2.commands.makeCredential.AuthenticatorMakeCredentialResponse;
import de.dranonor.hw.internal.transport.SecurityKeyInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SoftwareSecurityKey implements Ctap2Authenticator {
    private static final int MAX_PIN_RETRIES = 8;
    private static final byte FLAG_UP = 0x01;
    private static final byte FLAG_UV = 0x04;
    private static final byte FLAG_AT = 0x40;

    private final SecureRandom random = new SecureRandom();
    private final SecurityKeyInfo.TransportType transportType;
    private final byte[] aaguid = new byte[16];
    private final byte[] pinHash;
    private final byte[] pinToken = new byte[32];
    private final Map<String, List<Credential>> credentials = new LinkedHashMap<>();
    private KeyPair keyAgreementKey;
    private int pinRetries = MAX_PIN_RETRIES;
    private int signCount;
    private boolean connected = true;

    private static class Credential {
        final byte[] id;
        final KeyPair keyPair;
        final PublicKeyCredentialUserEntity user;

        Credential(byte[] id, KeyPair keyPair, PublicKeyCredentialUserEntity user) {
            this.id = id;
            this.keyPair = keyPair;
            this.user = user;
        }
    }

    /**
     * A key on the given link, with the given PIN set, or none when pin is null.
     */
    public SoftwareSecurityKey(SecurityKeyInfo.TransportType transportType, String pin) {
        this.transportType = transportType;
        // The AAGUID is random for each instance, whereas a real key reports the one fixed AAGUID
        // of its model, so two instances here look like two different models.
        random.nextBytes(aaguid);
        random.nextBytes(pinToken);
        pinHash = pin == null ? null : Arrays.copyOf(sha256(pin.getBytes(StandardCharsets.UTF_8)), 16);
        keyAgreementKey = newP256KeyPair();
    }

    /**
     * The key is pulled out (or the tag leaves the field): every later request fails.
     */
    public synchronized void unplug() {
        connected = false;
    }

    @Override
    public SecurityKeyInfo.TransportType transportType() {
        return transportType;
    }

    @Override
    public synchronized boolean isConnected() {
        return connected;
    }

    @Override
    public synchronized AuthenticatorGetInfoResponse getInfo(AuthenticatorGetInfo command) throws IOException {
        checkLink();
        StringBuilder aaguidHex = new StringBuilder();
        for (byte b : aaguid) {
            aaguidHex.append(String.format("%02x", b));
        }
        return AuthenticatorGetInfoResponse.create(
                Collections.singletonList("FIDO_2_0"),
                Collections.<String>emptyList(),
                aaguidHex.toString(),
                AuthenticatorOptions.create(false, true, pinHash != null, true, null),
                1200,
                Collections.singletonList(1));
    }

    @Override
    public synchronized AuthenticatorClientPinResponse clientPin(AuthenticatorClientPin command) throws IOException {
        checkLink();
        if (command.pinProtocol() != 1) {
            throw error(CtapErrorResponse.CTAP2_ERR_INVALID_OPTION);
        }
        // Only getRetries, getKeyAgreement and getPinToken are answered. setPIN and changePIN,
        // which a real key supports, end in CTAP2_ERR_INVALID_OPTION, so the PIN can only be set
        // through the constructor.
        switch (command.subCommand()) {
            case AuthenticatorClientPin.SUBCOMMAND_GET_RETRIES:
                return AuthenticatorClientPinResponse.create(null, null, pinRetries);
            case AuthenticatorClientPin.SUBCOMMAND_GET_KEY_AGREEMENT:
                return AuthenticatorClientPinResponse.create(coseKey((ECPublicKey) keyAgreementKey.getPublic(), -25),
                        null, null);
            case AuthenticatorClientPin.SUBCOMMAND_GET_PIN_TOKEN:
                return AuthenticatorClientPinResponse.create(null, getPinToken(command), null);
            default:
                throw error(CtapErrorResponse.CTAP2_ERR_INVALID_OPTION);
        }
    }

    private byte[] getPinToken(AuthenticatorClientPin command) throws IOException {
        if (command.keyAgreement() == null || command.pinHashEnc() == null) {
            throw error(CtapErrorResponse.CTAP2_ERR_MISSING_PARAMETER);
        }
        if (pinHash == null) {
            throw error(CtapErrorResponse.CTAP2_ERR_PIN_NOT_SET);
        }
        if (pinRetries == 0) {
            throw error(CtapErrorResponse.CTAP2_ERR_PIN_BLOCKED);
        }
        byte[] sharedSecret;
        byte[] receivedPinHash;
        try {
            Map<?, ?> cose = (Map<?, ?>) Cbor.decode(command.keyAgreement());
            ECPublicKey ours = (ECPublicKey) keyAgreementKey.getPublic();
            ECPublicKey platformKey = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                    new ECPoint(new BigInteger(1, (byte[]) cose.get(-2L)), new BigInteger(1, (byte[]) cose.get(-3L))),
                    ours.getParams()));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyAgreementKey.getPrivate());
            agreement.doPhase(platformKey, true);
            sharedSecret = sha256(agreement.generateSecret());
            receivedPinHash = aes(Cipher.DECRYPT_MODE, sharedSecret, command.pinHashEnc());
        } catch (GeneralSecurityException | RuntimeException e) {
            throw error(CtapErrorResponse.CTAP2_ERR_INVALID_CBOR);
        }
        // Each wrong PIN costs one of the eight retries, and nothing more happens. A real key also
        // refuses further attempts after three wrong PINs in a row until it is powered off and on,
        // which this key never asks for.
        pinRetries--;
        if (!MessageDigest.isEqual(receivedPinHash, pinHash)) {
            // A wrong PIN also renews the key agreement key.
            keyAgreementKey = newP256KeyPair();
            throw error(pinRetries == 0 ? CtapErrorResponse.CTAP2_ERR_PIN_BLOCKED : CtapErrorResponse.CTAP2_ERR_PIN_INVALID);
        }
        pinRetries = MAX_PIN_RETRIES;
        try {
            return aes(Cipher.ENCRYPT_MODE, sharedSecret, pinToken);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public synchronized AuthenticatorMakeCredentialResponse makeCredential(AuthenticatorMakeCredential command)
            throws IOException {
        checkLink();
        boolean es256 = false;
        for (PublicKeyCredentialParameters parameters : command.pubKeyCredParams()) {
            es256 |= parameters.type() == PublicKeyCredentialType.PUBLIC_KEY
                    && parameters.alg() == CoseIdentifiers.CoseAlg.ES256;
        }
        if (!es256) {
            throw error(CtapErrorResponse.CTAP2_ERR_UNSUPPORTED_ALGORITHM);
        }
        String rpId = command.rp().id();
        if (command.excludeList() != null) {
            for (PublicKeyCredentialDescriptor descriptor : command.excludeList()) {
                if (find(rpId, descriptor.id()) != null) {
                    throw error(CtapErrorResponse.CTAP2_ERR_CREDENTIAL_EXCLUDED);
                }
            }
        }
        boolean userVerified = checkPinAuth(command.pinAuth(), command.pinProtocol(), command.clientDataHash());

        byte[] credentialId = new byte[32];
        random.nextBytes(credentialId);
        KeyPair keyPair = newP256KeyPair();
        List<Credential> list = credentials.get(rpId);
        if (list == null) {
            list = new ArrayList<>();
            credentials.put(rpId, list);
        }
        list.add(new Credential(credentialId, keyPair, command.user()));

        // FLAG_UP is set straight away, here and in getAssertion. A real key waits for a touch
        // first, so nothing here can time out or be refused by the user.
        ByteArrayOutputStream authData = authDataHeader(rpId, (byte) (FLAG_UP | FLAG_AT | (userVerified ? FLAG_UV : 0)));
        authData.write(aaguid, 0, aaguid.length);
        authData.write(credentialId.length >> 8);
        authData.write(credentialId.length & 0xff);
        authData.write(credentialId, 0, credentialId.length);
        byte[] publicKey = coseKey((ECPublicKey) keyPair.getPublic(), CoseIdentifiers.CoseAlg.ES256.getIdentifier());
        authData.write(publicKey, 0, publicKey.length);
        byte[] authDataBytes = authData.toByteArray();

        // "packed" self attestation: the new credential's own key signs authData || clientDataHash.
        Map<String, Object> attStmt = new LinkedHashMap<>();
        attStmt.put("alg", (long) CoseIdentifiers.CoseAlg.ES256.getIdentifier());
        attStmt.put("sig", sign(keyPair.getPrivate(), authDataBytes, command.clientDataHash()));
        return AuthenticatorMakeCredentialResponse.create("packed", authDataBytes, Cbor.encode(attStmt),
                command.clientDataJson().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public synchronized AuthenticatorGetAssertionResponse getAssertion(AuthenticatorGetAssertion command)
            throws IOException {
        checkLink();
        List<Credential> candidates = new ArrayList<>();
        if (command.allowList() != null) {
            for (PublicKeyCredentialDescriptor descriptor : command.allowList()) {
                Credential credential = find(command.rpId(), descriptor.id());
                if (credential != null) {
                    candidates.add(credential);
                }
            }
        } else if (credentials.containsKey(command.rpId())) {
            candidates.addAll(credentials.get(command.rpId()));
            // The newest credential comes first.
            Collections.reverse(candidates);
        }
        if (candidates.isEmpty()) {
            throw error(CtapErrorResponse.CTAP2_ERR_NO_CREDENTIALS);
        }
        // With a PIN set, an assertion without pinAuth is refused here with
        // CTAP2_ERR_PIN_REQUIRED. A real CTAP2 key answers such a request with the UV flag clear,
        // and requires the PIN only for makeCredential.
        boolean userVerified = checkPinAuth(command.pinAuth(), command.pinProtocol(), command.clientDataHash());
        Credential credential = candidates.get(0);

        byte[] authData = authDataHeader(command.rpId(), (byte) (FLAG_UP | (userVerified ? FLAG_UV : 0))).toByteArray();
        byte[] signature = sign(credential.keyPair.getPrivate(), authData, command.clientDataHash());
        return AuthenticatorGetAssertionResponse.create(credential.id, authData, signature, credential.user,
                candidates.size() > 1 ? candidates.size() : null,
                command.clientDataJson().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * With a PIN set, pinAuth must be LEFT(HMAC-SHA-256(pinToken, clientDataHash), 16). Returns
     * whether the user was verified.
     */
    private boolean checkPinAuth(byte[] pinAuth, Integer pinProtocol, byte[] clientDataHash) throws IOException {
        if (pinAuth == null) {
            if (pinHash != null) {
                throw error(CtapErrorResponse.CTAP2_ERR_PIN_REQUIRED);
            }
            return false;
        }
        if (pinHash == null) {
            throw error(CtapErrorResponse.CTAP2_ERR_PIN_NOT_SET);
        }
        if (pinProtocol == null || pinProtocol != 1) {
            throw error(CtapErrorResponse.CTAP2_ERR_PIN_AUTH_INVALID);
        }
        byte[] expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(pinToken, "HmacSHA256"));
            expected = Arrays.copyOf(mac.doFinal(clientDataHash), 16);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        if (!MessageDigest.isEqual(expected, pinAuth)) {
            throw error(CtapErrorResponse.CTAP2_ERR_PIN_AUTH_INVALID);
        }
        return true;
    }

    private Credential find(String rpId, byte[] credentialId) {
        List<Credential> list = credentials.get(rpId);
        if (list != null) {
            for (Credential credential : list) {
                if (Arrays.equals(credential.id, credentialId)) {
                    return credential;
                }
            }
        }
        return null;
    }

    /**
     * rpIdHash, flags and the incremented signature counter (big-endian).
     */
    private ByteArrayOutputStream authDataHeader(String rpId, byte flags) {
        signCount++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] rpIdHash = sha256(rpId.getBytes(StandardCharsets.UTF_8));
        out.write(rpIdHash, 0, rpIdHash.length);
        out.write(flags);
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write((signCount >>> shift) & 0xff);
        }
        return out;
    }

    private void checkLink() throws IOException {
        if (!connected) {
            throw new IOException("Security key is not connected");
        }
    }

    private static Ctap2Exception error(byte code) {
        return new Ctap2Exception(CtapErrorResponse.create(code));
    }

    private static byte[] sign(PrivateKey key, byte[] authData, byte[] clientDataHash) throws IOException {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key);
            signature.update(authData);
            signature.update(clientDataHash);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * COSE_Key of an EC2 P-256 public key: 1 (kty) = 2, 3 (alg), -1 (crv) = 1, -2 = x, -3 = y.
     */
    private static byte[] coseKey(ECPublicKey key, long alg) {
        Map<Long, Object> cose = new LinkedHashMap<>();
        cose.put(1L, 2L);
        cose.put(3L, alg);
        cose.put(-1L, 1L);
        cose.put(-2L, coordinate(key.getW().getAffineX()));
        cose.put(-3L, coordinate(key.getW().getAffineY()));
        return Cbor.encode(cose);
    }

    private static byte[] coordinate(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, result, 32 - length, length);
        return result;
    }

    private static KeyPair newP256KeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }
}
