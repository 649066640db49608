/*
 * Holds an immutable credential descriptor made of a type, an id byte array and an optional
 * transport list, and gives it value-based equality, hashing and text output. The constructor
 * rejects a null type or id, so equals and hashCode call them without null checks. Only transports
 * may be null. Subclasses extend this class and pass the three values up through its constructor.
 */
package de.dranonor.hw.fido2.domain;

import java.util.Arrays;
import java.util.List;

abstract class $AutoValue_PublicKeyCredentialDescriptor extends PublicKeyCredentialDescriptor {

  private final PublicKeyCredentialType type;

  private final byte[] id;

  private final List<AuthenticatorTransport> transports;

  $AutoValue_PublicKeyCredentialDescriptor(
      PublicKeyCredentialType type,
      byte[] id,
      List<AuthenticatorTransport> transports) {
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    this.transports = transports;
  }

  @Override
  public PublicKeyCredentialType type() {
    return type;
  }

  @Override
  public byte[] id() {
    return id;
  }

  @Override
  public List<AuthenticatorTransport> transports() {
    return transports;
  }

  @Override
  public String toString() {
    return "PublicKeyCredentialDescriptor{"
         + "type=" + type + ", "
         + "id=" + Arrays.toString(id) + ", "
         + "transports=" + transports
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PublicKeyCredentialDescriptor) {
      PublicKeyCredentialDescriptor that = (PublicKeyCredentialDescriptor) o;
      // Ids are compared by content with Arrays.equals. When the other object is also this base
      // type, its field is read directly instead of through id(). A null transports list matches
      // only another null list.
      return (this.type.equals(that.type()))
           && (Arrays.equals(this.id, (that instanceof $AutoValue_PublicKeyCredentialDescriptor) ? (($AutoValue_PublicKeyCredentialDescriptor) that).id : that.id()))
           && ((this.transports == null) ? (that.transports() == null) : this.transports.equals(that.transports()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= Arrays.hashCode(this.id);
    h *= 1000003;
    h ^= (transports == null) ? 0 : this.transports.hashCode();
    return h;
  }

}
