/*
 * Immutable value holding one authenticator make-credential request: a command byte, client data
 * as a hash and as JSON text, relying party, user, accepted key parameters, and optional exclude
 * list, options, PIN auth bytes and PIN protocol. The constructor rejects null for the five
 * required reference fields and stores the four optional ones as given, so only those accessors
 * can return null. Byte arrays are kept and returned without copying. equals and hashCode agree
 * field by field: arrays are compared by content and optional fields by null-safe checks, so two
 * instances built from equal contents are equal.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.makeCredential;

import de.dranonor.hw.fido2.domain.PublicKeyCredentialDescriptor;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialParameters;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialRpEntity;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialUserEntity;

import java.util.Arrays;
import java.util.List;

final class AutoValue_AuthenticatorMakeCredential extends AuthenticatorMakeCredential {
  private final byte commandValue;
  private final byte[] clientDataHash;
  private final String clientDataJson;
  private final PublicKeyCredentialRpEntity rp;
  private final PublicKeyCredentialUserEntity user;
  private final List<PublicKeyCredentialParameters> pubKeyCredParams;
  private final List<PublicKeyCredentialDescriptor> excludeList;
  private final AuthenticatorMakeCredentialOptions options;
  private final byte[] pinAuth;
  private final Integer pinProtocol;

  /**
   * Fields are checked in parameter order, so the first null among clientDataHash, clientDataJson,
   * rp, user and pubKeyCredParams throws a NullPointerException naming that field; commandValue is
   * a primitive and needs no check.
   */
  AutoValue_AuthenticatorMakeCredential(
      byte commandValue,
      byte[] clientDataHash,
      String clientDataJson,
      PublicKeyCredentialRpEntity rp,
      PublicKeyCredentialUserEntity user,
      List<PublicKeyCredentialParameters> pubKeyCredParams,
      List<PublicKeyCredentialDescriptor> excludeList,
      AuthenticatorMakeCredentialOptions options,
      byte[] pinAuth,
      Integer pinProtocol) {
    this.commandValue = commandValue;
    if (clientDataHash == null) {
      throw new NullPointerException("Null clientDataHash");
    }
    this.clientDataHash = clientDataHash;
    if (clientDataJson == null) {
      throw new NullPointerException("Null clientDataJson");
    }
    this.clientDataJson = clientDataJson;
    if (rp == null) {
      throw new NullPointerException("Null rp");
    }
    this.rp = rp;
    if (user == null) {
      throw new NullPointerException("Null user");
    }
    this.user = user;
    if (pubKeyCredParams == null) {
      throw new NullPointerException("Null pubKeyCredParams");
    }
    this.pubKeyCredParams = pubKeyCredParams;
    // These four are optional: null is stored as is, and equals, hashCode and toString all accept
    // it.
    this.excludeList = excludeList;
    this.options = options;
    this.pinAuth = pinAuth;
    this.pinProtocol = pinProtocol;
  }

  @Override
  public byte commandValue() {
    return commandValue;
  }

  /**
   * Returns the stored array itself, so a caller that writes into it changes this object's
   * equality and hash code too.
   */
  @Override
  public byte[] clientDataHash() {
    return clientDataHash;
  }

  @Override
  public String clientDataJson() {
    return clientDataJson;
  }

  @Override
  public PublicKeyCredentialRpEntity rp() {
    return rp;
  }

  @Override
  public PublicKeyCredentialUserEntity user() {
    return user;
  }

  @Override
  public List<PublicKeyCredentialParameters> pubKeyCredParams() {
    return pubKeyCredParams;
  }

  @Override
  public List<PublicKeyCredentialDescriptor> excludeList() {
    return excludeList;
  }

  @Override
  public AuthenticatorMakeCredentialOptions options() {
    return options;
  }

  @Override
  public byte[] pinAuth() {
    return pinAuth;
  }

  @Override
  public Integer pinProtocol() {
    return pinProtocol;
  }

  /**
   * Arrays go through Arrays.toString so their contents print, e.g. "[1, 2]" rather than an
   * identity string; a null pinAuth prints as "null".
   */
  @Override
  public String toString() {
    return "AuthenticatorMakeCredential{"
        + "commandValue=" + commandValue + ", "
        + "clientDataHash=" + Arrays.toString(clientDataHash) + ", "
        + "clientDataJson=" + clientDataJson + ", "
        + "rp=" + rp + ", "
        + "user=" + user + ", "
        + "pubKeyCredParams=" + pubKeyCredParams + ", "
        + "excludeList=" + excludeList + ", "
        + "options=" + options + ", "
        + "pinAuth=" + Arrays.toString(pinAuth) + ", "
        + "pinProtocol=" + pinProtocol
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any AuthenticatorMakeCredential can match, not only this class, because the other side is
    // read through its accessors; for this class the array fields are read directly instead.
    if (o instanceof AuthenticatorMakeCredential) {
      AuthenticatorMakeCredential that = (AuthenticatorMakeCredential) o;
      return this.commandValue == that.commandValue()
          && Arrays.equals(this.clientDataHash, (that instanceof AutoValue_AuthenticatorMakeCredential) ? ((AutoValue_AuthenticatorMakeCredential) that).clientDataHash : that.clientDataHash())
          && this.clientDataJson.equals(that.clientDataJson())
          && this.rp.equals(that.rp())
          && this.user.equals(that.user())
          && this.pubKeyCredParams.equals(that.pubKeyCredParams())
          && (this.excludeList == null ? that.excludeList() == null : this.excludeList.equals(that.excludeList()))
          && (this.options == null ? that.options() == null : this.options.equals(that.options()))
          && Arrays.equals(this.pinAuth, (that instanceof AutoValue_AuthenticatorMakeCredential) ? ((AutoValue_AuthenticatorMakeCredential) that).pinAuth : that.pinAuth())
          && (this.pinProtocol == null ? that.pinProtocol() == null : this.pinProtocol.equals(that.pinProtocol()));
    }
    return false;
  }

  /**
   * Starts at 1 and, for each field in the same order as equals, multiplies by 1000003 and XORs in
   * that field's hash, with int overflow wrapping silently. Null optional fields add 0, as
   * Arrays.hashCode does for a null array. For example, commandValue 1 turns 1 * 1000003 into
   * 1000003 ^ 1 = 1000002. A negative byte is sign-extended before the XOR, which flips the high
   * bits too.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= commandValue;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(clientDataHash);
    h$ *= 1000003;
    h$ ^= clientDataJson.hashCode();
    h$ *= 1000003;
    h$ ^= rp.hashCode();
    h$ *= 1000003;
    h$ ^= user.hashCode();
    h$ *= 1000003;
    h$ ^= pubKeyCredParams.hashCode();
    h$ *= 1000003;
    h$ ^= (excludeList == null) ? 0 : excludeList.hashCode();
    h$ *= 1000003;
    h$ ^= (options == null) ? 0 : options.hashCode();
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(pinAuth);
    h$ *= 1000003;
    h$ ^= (pinProtocol == null) ? 0 : pinProtocol.hashCode();
    return h$;
  }

}
