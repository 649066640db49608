/*
 * Holds the immutable appId, facetId, challenge and optional Parcelable of a registration request
 * and supplies the getters, toString, equals and hashCode of FidoRegisterRequest. The constructor
 * refuses null for the three strings, which lets the other methods dereference them directly. Only
 * customDataParcelable is null-checked where it is used.
 */
package de.dranonor.hw.fido;

import android.os.Parcelable;

abstract class $AutoValue_FidoRegisterRequest extends FidoRegisterRequest {

  private final String appId;

  private final String facetId;

  private final String challenge;

  private final Parcelable customDataParcelable;

  /**
   * Validation and assignment alternate field by field, so a null argument throws before later
   * fields are set, and the message names the first null one.
   */
  $AutoValue_FidoRegisterRequest(
      String appId,
      String facetId,
      String challenge,
      Parcelable customDataParcelable) {
    if (appId == null) {
      throw new NullPointerException("Null appId");
    }
    this.appId = appId;
    if (facetId == null) {
      throw new NullPointerException("Null facetId");
    }
    this.facetId = facetId;
    if (challenge == null) {
      throw new NullPointerException("Null challenge");
    }
    this.challenge = challenge;
    this.customDataParcelable = customDataParcelable;
  }

  @Override
  public String getAppId() {
    return appId;
  }

  @Override
  public String getFacetId() {
    return facetId;
  }

  @Override
  public String getChallenge() {
    return challenge;
  }

  @Override
  public Parcelable getCustomDataParcelable() {
    return customDataParcelable;
  }

  @Override
  public String toString() {
    return "FidoRegisterRequest{"
        + "appId=" + appId + ", "
        + "facetId=" + facetId + ", "
        + "challenge=" + challenge + ", "
        + "customDataParcelable=" + customDataParcelable
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any FidoRegisterRequest implementation with equal values is equal, since the other side is
    // read through its getters.
    if (o instanceof FidoRegisterRequest) {
      FidoRegisterRequest that = (FidoRegisterRequest) o;
      return (this.appId.equals(that.getAppId()))
           && (this.facetId.equals(that.getFacetId()))
           && (this.challenge.equals(that.getChallenge()))
           && ((this.customDataParcelable == null) ? (that.getCustomDataParcelable() == null) : this.customDataParcelable.equals(that.getCustomDataParcelable()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= appId.hashCode();
    h$ *= 1000003;
    h$ ^= facetId.hashCode();
    h$ *= 1000003;
    h$ ^= challenge.hashCode();
    h$ *= 1000003;
    // A null customDataParcelable contributes 0, which matches equals treating two nulls as equal.
    h$ ^= (customDataParcelable == null) ? 0 : customDataParcelable.hashCode();
    return h$;
  }

}
