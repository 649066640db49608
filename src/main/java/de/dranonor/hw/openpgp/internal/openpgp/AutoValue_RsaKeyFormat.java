/*
 * Holds an immutable RsaKeyFormat value of a modulus length, an exponent length and an import
 * format, with equality, hashing and toString over all three. Only the import format is
 * null-checked, because the lengths are primitives.
 */
package de.dranonor.hw.openpgp.internal.openpgp;

final class AutoValue_RsaKeyFormat extends RsaKeyFormat {

  private final int modulusLength;

  private final int exponentLength;

  private final RsaKeyFormat.RsaImportFormat rsaImportFormat;

  AutoValue_RsaKeyFormat(
      int modulusLength,
      int exponentLength,
      RsaKeyFormat.RsaImportFormat rsaImportFormat) {
    // The two lengths are stored exactly as passed; this constructor places no range check on
    // them.
    this.modulusLength = modulusLength;
    this.exponentLength = exponentLength;
    if (rsaImportFormat == null) {
      throw new NullPointerException("Null rsaImportFormat");
    }
    this.rsaImportFormat = rsaImportFormat;
  }

  @Override
  public int modulusLength() {
    return modulusLength;
  }

  @Override
  public int exponentLength() {
    return exponentLength;
  }

  @Override
  public RsaKeyFormat.RsaImportFormat rsaImportFormat() {
    return rsaImportFormat;
  }

  @Override
  public String toString() {
    return "RsaKeyFormat{"
        + "modulusLength=" + modulusLength
        + ", exponentLength=" + exponentLength
        + ", rsaImportFormat=" + rsaImportFormat
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any RsaKeyFormat through its accessors, so an instance of another subclass
    // with the same three values is equal.
    if (o instanceof RsaKeyFormat) {
      RsaKeyFormat that = (RsaKeyFormat) o;
      return (this.modulusLength == that.modulusLength())
          && (this.exponentLength == that.exponentLength())
          && (this.rsaImportFormat.equals(that.rsaImportFormat()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For example, with modulusLength 3 the first step gives 1 * 1000003 ^ 3 = 1000000; each later
    // field is first multiplied by 1000003 and then XOR-ed in.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= modulusLength;
    h$ *= 1000003;
    h$ ^= exponentLength;
    h$ *= 1000003;
    h$ ^= rsaImportFormat.hashCode();
    return h$;
  }

}
