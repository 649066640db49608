/*
 * Implements CollectedClientData as an immutable value holding the client data type, challenge
 * bytes, origin, hash algorithm name and Android package name. Every field is required: the
 * constructor checks them in declaration order and throws NullPointerException naming the first
 * null one. Instances come from CollectedClientData.create. Equals, hashCode and toString all work
 * over the five fields and treat the challenge array by content.
 */
package de.dranonor.hw.fido2.domain;

import java.util.Arrays;

final class AutoValue_CollectedClientData extends CollectedClientData {

  private final String type;

  private final byte[] challenge;

  private final String origin;

  private final String hashAlgorithm;

  private final String androidPackageName;

  AutoValue_CollectedClientData(
      String type,
      byte[] challenge,
      String origin,
      String hashAlgorithm,
      String androidPackageName) {
    // Check order decides only which message is thrown: with both type and origin null, the error
    // reads Null type.
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (challenge == null) {
      throw new NullPointerException("Null challenge");
    }
    this.challenge = challenge;
    if (origin == null) {
      throw new NullPointerException("Null origin");
    }
    this.origin = origin;
    if (hashAlgorithm == null) {
      throw new NullPointerException("Null hashAlgorithm");
    }
    this.hashAlgorithm = hashAlgorithm;
    if (androidPackageName == null) {
      throw new NullPointerException("Null androidPackageName");
    }
    this.androidPackageName = androidPackageName;
  }

  @Override
  public String type() {
    return type;
  }

  @Override
  public byte[] challenge() {
    return challenge;
  }

  @Override
  public String origin() {
    return origin;
  }

  @Override
  public String hashAlgorithm() {
    return hashAlgorithm;
  }

  @Override
  public String androidPackageName() {
    return androidPackageName;
  }

  @Override
  public String toString() {
    return "CollectedClientData{"
         + "type=" + type + ", "
         + "challenge=" + Arrays.toString(challenge) + ", "
         + "origin=" + origin + ", "
         + "hashAlgorithm=" + hashAlgorithm + ", "
         + "androidPackageName=" + androidPackageName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CollectedClientData) {
      CollectedClientData that = (CollectedClientData) o;
      // This side needs no null checks because the constructor forbids null fields. If the other
      // object returns null from an accessor, String.equals simply yields false.
      return (this.type.equals(that.type()))
           && (Arrays.equals(this.challenge, (that instanceof AutoValue_CollectedClientData) ? ((AutoValue_CollectedClientData) that).challenge : that.challenge()))
           && (this.origin.equals(that.origin()))
           && (this.hashAlgorithm.equals(that.hashAlgorithm()))
           && (this.androidPackageName.equals(that.androidPackageName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Fields are mixed in the same order as equals, multiplying by 1000003 before XORing each
    // hash, so a value's position affects the result.
    int h = 1;
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= Arrays.hashCode(this.challenge);
    h *= 1000003;
    h ^= this.origin.hashCode();
    h *= 1000003;
    h ^= this.hashAlgorithm.hashCode();
    h *= 1000003;
    h ^= this.androidPackageName.hashCode();
    return h;
  }

}
