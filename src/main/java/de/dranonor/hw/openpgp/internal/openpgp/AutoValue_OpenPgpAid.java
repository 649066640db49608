/*
 * Holds an immutable OpenPgpAid value made of the raw aid bytes, an OpenPGP spec Version, a
 * manufacturer number and serial-number bytes. The constructor refuses null for every reference
 * field. Equality and hashing treat the two byte arrays by content and the other fields by value.
 */
package de.dranonor.hw.openpgp.internal.openpgp;

import de.dranonor.hw.internal.transport.Version;

import java.util.Arrays;

final class AutoValue_OpenPgpAid extends OpenPgpAid {

  private final byte[] aid;

  private final Version openPgpSpecVersion;

  private final int manufacturer;

  private final byte[] serialNumber;

  AutoValue_OpenPgpAid(
      byte[] aid,
      Version openPgpSpecVersion,
      int manufacturer,
      byte[] serialNumber) {
    // The checks run in parameter order, so if several arguments are null the exception names the
    // first one, aid.
    if (aid == null) {
      throw new NullPointerException("Null aid");
    }
    this.aid = aid;
    if (openPgpSpecVersion == null) {
      throw new NullPointerException("Null openPgpSpecVersion");
    }
    this.openPgpSpecVersion = openPgpSpecVersion;
    this.manufacturer = manufacturer;
    if (serialNumber == null) {
      throw new NullPointerException("Null serialNumber");
    }
    this.serialNumber = serialNumber;
  }

  @Override
  public byte[] getAid() {
    return aid;
  }

  @Override
  public Version getOpenPgpSpecVersion() {
    return openPgpSpecVersion;
  }

  @Override
  public int getManufacturer() {
    return manufacturer;
  }

  @Override
  public byte[] getSerialNumber() {
    return serialNumber;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof OpenPgpAid) {
      OpenPgpAid that = (OpenPgpAid) o;
      // Reads the other instance's arrays directly when it is this class, and through its getters
      // for any other OpenPgpAid. Arrays.equals then compares the bytes, so separately built
      // arrays with equal contents still match.
      return (Arrays.equals(this.aid, (o instanceof AutoValue_OpenPgpAid) ? ((AutoValue_OpenPgpAid) o).aid : that.getAid()))
          && (this.openPgpSpecVersion.equals(that.getOpenPgpSpecVersion()))
          && (this.manufacturer == that.getManufacturer())
          && (Arrays.equals(this.serialNumber, (o instanceof AutoValue_OpenPgpAid) ? ((AutoValue_OpenPgpAid) o).serialNumber : that.getSerialNumber()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode hashes content to match the content-based equals; each field is mixed in by
    // multiplying by 1000003 and then XOR-ing.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(aid);
    h$ *= 1000003;
    h$ ^= openPgpSpecVersion.hashCode();
    h$ *= 1000003;
    h$ ^= manufacturer;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(serialNumber);
    return h$;
  }

}
