/*
 * Carries the parameters of one makeCredential request. create() supplies the command byte itself,
 * so callers pass only the request data. The nested options class holds the rk and uv flags the
 * request asks for.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.makeCredential;

import de.dranonor.hw.fido2.domain.PublicKeyCredentialDescriptor;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialParameters;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialRpEntity;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialUserEntity;

import java.util.List;

/**
 * authenticatorMakeCredential (0x01). clientDataJson travels beside the request so that the
 * response can hand it back; it is not sent to the authenticator.
 */
public abstract class AuthenticatorMakeCredential {
    /**
     * The value create() stores as commandValue for every request it builds.
     */
    public static final byte COMMAND_CODE = 0x01;

    public abstract byte commandValue();

    public abstract byte[] clientDataHash();

    public abstract String clientDataJson();

    public abstract PublicKeyCredentialRpEntity rp();

    public abstract PublicKeyCredentialUserEntity user();

    public abstract List<PublicKeyCredentialParameters> pubKeyCredParams();

    public abstract List<PublicKeyCredentialDescriptor> excludeList();

    public abstract AuthenticatorMakeCredentialOptions options();

    public abstract byte[] pinAuth();

    /**
     * Boxed, so it can be null, unlike commandValue, which create() always sets.
     */
    public abstract Integer pinProtocol();

    /**
     * Arguments follow the getter order without commandValue. COMMAND_CODE is put in front of
     * them, so no caller of create() can build a request that carries another command byte.
     */
    public static AuthenticatorMakeCredential create(byte[] clientDataHash, String clientDataJson,
                                                     PublicKeyCredentialRpEntity rp, PublicKeyCredentialUserEntity user,
                                                     List<PublicKeyCredentialParameters> pubKeyCredParams,
                                                     List<PublicKeyCredentialDescriptor> excludeList,
                                                     AuthenticatorMakeCredentialOptions options,
                                                     byte[] pinAuth, Integer pinProtocol) {
        return new AutoValue_AuthenticatorMakeCredential(COMMAND_CODE, clientDataHash, clientDataJson, rp, user,
                pubKeyCredParams, excludeList, options, pinAuth, pinProtocol);
    }

    public static abstract class AuthenticatorMakeCredentialOptions {
        /**
         * Both flags are boxed, so a request can leave either one null instead of forcing false.
         */
        public abstract Boolean rk();

        public abstract Boolean uv();

        public static AuthenticatorMakeCredentialOptions create(Boolean rk, Boolean uv) {
            return new AutoValue_AuthenticatorMakeCredential_AuthenticatorMakeCredentialOptions(rk, uv);
        }
    }
}
