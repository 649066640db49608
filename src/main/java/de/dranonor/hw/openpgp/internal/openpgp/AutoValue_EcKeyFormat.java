/*
 * Holds an immutable EcKeyFormat value made of an algorithm number, a curve object identifier and
 * the withPubkey flag, and gives it equality and hashing based on all three. The constructor
 * rejects a null curveOid, so toString, equals and hashCode can use it without their own null
 * checks.
 */
package de.dranonor.hw.openpgp.internal.openpgp;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

final class AutoValue_EcKeyFormat extends EcKeyFormat {

  private final int algorithmId;

  private final ASN1ObjectIdentifier curveOid;

  private final boolean withPubkey;

  AutoValue_EcKeyFormat(
      int algorithmId,
      ASN1ObjectIdentifier curveOid,
      boolean withPubkey) {
    this.algorithmId = algorithmId;
    if (curveOid == null) {
      throw new NullPointerException("Null curveOid");
    }
    this.curveOid = curveOid;
    this.withPubkey = withPubkey;
  }

  @Override
  public int algorithmId() {
    return algorithmId;
  }

  @Override
  public ASN1ObjectIdentifier curveOid() {
    return curveOid;
  }

  @Override
  public boolean withPubkey() {
    return withPubkey;
  }

  @Override
  public String toString() {
    return "EcKeyFormat{"
        + "algorithmId=" + algorithmId
        + ", curveOid=" + curveOid
        + ", withPubkey=" + withPubkey
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any EcKeyFormat, not only this class, and reads the other side through its
    // accessors.
    if (o instanceof EcKeyFormat) {
      EcKeyFormat that = (EcKeyFormat) o;
      return (this.algorithmId == that.algorithmId())
          && (this.curveOid.equals(that.curveOid()))
          && (this.withPubkey == that.withPubkey());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 and then XOR-ing; for example, algorithmId
    // 3 gives 1000003 ^ 3 = 1000000 after the first step. The flag adds 1231 for true or 1237 for
    // false, and overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= algorithmId;
    h$ *= 1000003;
    h$ ^= curveOid.hashCode();
    h$ *= 1000003;
    h$ ^= withPubkey ? 1231 : 1237;
    return h$;
  }

}
