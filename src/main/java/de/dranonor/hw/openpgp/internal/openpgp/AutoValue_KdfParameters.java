/*
 * Holds an immutable KdfParameters value: a digest algorithm, an iteration count, three salts, two
 * hashes and the hasUsesKdf flag. The constructor is private, so the nested Builder is the only
 * way to make one. Its setters reject null arrays and a null digest algorithm at once, and build()
 * refuses to run until all eight properties are set. As a result every field of a built instance
 * is non-null, which equals, hashCode and toString rely on. Byte arrays are compared, hashed and
 * printed by content through java.util.Arrays rather than by reference.
 */
package de.dranonor.hw.openpgp.internal.openpgp;

import java.util.Arrays;

final class AutoValue_KdfParameters extends KdfParameters {

  private final KdfParameters.HashType digestAlgorithm;

  private final int iterations;

  private final byte[] saltPw1;

  private final byte[] saltPw2;

  private final byte[] saltPw3;

  private final byte[] hashUser;

  private final byte[] hashAdmin;

  private final boolean hasUsesKdf;

  /**
   * Private on purpose: Builder.build() is the only caller, and it passes values that have already
   * been checked for presence and non-null.
   */
  private AutoValue_KdfParameters(
      KdfParameters.HashType digestAlgorithm,
      int iterations,
      byte[] saltPw1,
      byte[] saltPw2,
      byte[] saltPw3,
      byte[] hashUser,
      byte[] hashAdmin,
      boolean hasUsesKdf) {
    this.digestAlgorithm = digestAlgorithm;
    this.iterations = iterations;
    this.saltPw1 = saltPw1;
    this.saltPw2 = saltPw2;
    this.saltPw3 = saltPw3;
    this.hashUser = hashUser;
    this.hashAdmin = hashAdmin;
    this.hasUsesKdf = hasUsesKdf;
  }

  @Override
  public KdfParameters.HashType getDigestAlgorithm() {
    return digestAlgorithm;
  }

  @Override
  public int getIterations() {
    return iterations;
  }

  @Override
  public byte[] getSaltPw1() {
    return saltPw1;
  }

  @Override
  public byte[] getSaltPw2() {
    return saltPw2;
  }

  @Override
  public byte[] getSaltPw3() {
    return saltPw3;
  }

  @Override
  public byte[] getHashUser() {
    return hashUser;
  }

  @Override
  public byte[] getHashAdmin() {
    return hashAdmin;
  }

  @Override
  public boolean isHasUsesKdf() {
    return hasUsesKdf;
  }

  @Override
  public String toString() {
    // Arrays.toString prints each array's bytes, so two instances with equal contents print
    // identically.
    return "KdfParameters{"
        + "digestAlgorithm=" + digestAlgorithm
        + ", iterations=" + iterations
        + ", saltPw1=" + Arrays.toString(saltPw1)
        + ", saltPw2=" + Arrays.toString(saltPw2)
        + ", saltPw3=" + Arrays.toString(saltPw3)
        + ", hashUser=" + Arrays.toString(hashUser)
        + ", hashAdmin=" + Arrays.toString(hashAdmin)
        + ", hasUsesKdf=" + hasUsesKdf
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof KdfParameters) {
      KdfParameters that = (KdfParameters) o;
      // When the other object is also an AutoValue_KdfParameters, its array fields are read
      // directly; otherwise the getters are used. Either way, Arrays.equals compares length and
      // bytes, so two distinct arrays with the same contents count as equal.
      return (this.digestAlgorithm.equals(that.getDigestAlgorithm()))
          && (this.iterations == that.getIterations())
          && (Arrays.equals(this.saltPw1, (o instanceof AutoValue_KdfParameters) ? ((AutoValue_KdfParameters) o).saltPw1 : that.getSaltPw1()))
          && (Arrays.equals(this.saltPw2, (o instanceof AutoValue_KdfParameters) ? ((AutoValue_KdfParameters) o).saltPw2 : that.getSaltPw2()))
          && (Arrays.equals(this.saltPw3, (o instanceof AutoValue_KdfParameters) ? ((AutoValue_KdfParameters) o).saltPw3 : that.getSaltPw3()))
          && (Arrays.equals(this.hashUser, (o instanceof AutoValue_KdfParameters) ? ((AutoValue_KdfParameters) o).hashUser : that.getHashUser()))
          && (Arrays.equals(this.hashAdmin, (o instanceof AutoValue_KdfParameters) ? ((AutoValue_KdfParameters) o).hashAdmin : that.getHashAdmin()))
          && (this.hasUsesKdf == that.isHasUsesKdf());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR fold as equals' field order. Arrays.hashCode
    // hashes array contents, which keeps hashCode consistent with the content-based equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= digestAlgorithm.hashCode();
    h$ *= 1000003;
    h$ ^= iterations;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(saltPw1);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(saltPw2);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(saltPw3);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(hashUser);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(hashAdmin);
    h$ *= 1000003;
    h$ ^= hasUsesKdf ? 1231 : 1237;
    return h$;
  }

  /**
   * Collects properties one at a time in any order; calling a setter again replaces the earlier
   * value. Nothing is validated beyond null until build().
   */
  static final class Builder extends KdfParameters.Builder {
    private KdfParameters.HashType digestAlgorithm;
    /**
     * Boxed rather than int so that build() can tell "never set" (null) apart from an explicit
     * zero.
     */
    private Integer iterations;
    private byte[] saltPw1;
    private byte[] saltPw2;
    private byte[] saltPw3;
    private byte[] hashUser;
    private byte[] hashAdmin;
    /**
     * Boxed for the same reason as iterations: null means hasUsesKdf was never called, even if
     * false was intended.
     */
    private Boolean hasUsesKdf;
    Builder() {
    }
    @Override
    KdfParameters.Builder digestAlgorithm(KdfParameters.HashType digestAlgorithm) {
      // Null is rejected here, at the point of the bad call, instead of surfacing later as a
      // missing-property error in build().
      if (digestAlgorithm == null) {
        throw new NullPointerException("Null digestAlgorithm");
      }
      this.digestAlgorithm = digestAlgorithm;
      return this;
    }
    @Override
    KdfParameters.Builder iterations(int iterations) {
      this.iterations = iterations;
      return this;
    }
    @Override
    KdfParameters.Builder saltPw1(byte[] saltPw1) {
      if (saltPw1 == null) {
        throw new NullPointerException("Null saltPw1");
      }
      this.saltPw1 = saltPw1;
      return this;
    }
    @Override
    KdfParameters.Builder saltPw2(byte[] saltPw2) {
      if (saltPw2 == null) {
        throw new NullPointerException("Null saltPw2");
      }
      this.saltPw2 = saltPw2;
      return this;
    }
    @Override
    KdfParameters.Builder saltPw3(byte[] saltPw3) {
      if (saltPw3 == null) {
        throw new NullPointerException("Null saltPw3");
      }
      this.saltPw3 = saltPw3;
      return this;
    }
    @Override
    KdfParameters.Builder hashUser(byte[] hashUser) {
      if (hashUser == null) {
        throw new NullPointerException("Null hashUser");
      }
      this.hashUser = hashUser;
      return this;
    }
    @Override
    KdfParameters.Builder hashAdmin(byte[] hashAdmin) {
      if (hashAdmin == null) {
        throw new NullPointerException("Null hashAdmin");
      }
      this.hashAdmin = hashAdmin;
      return this;
    }
    @Override
    KdfParameters.Builder hasUsesKdf(boolean hasUsesKdf) {
      this.hasUsesKdf = hasUsesKdf;
      return this;
    }
    @Override
    KdfParameters build() {
      // The name of each unset property is appended with a leading space, so all missing ones are
      // reported together. For example, if only the two hashes were set, the message ends in "
      // digestAlgorithm iterations saltPw1 saltPw2 saltPw3 hasUsesKdf".
      String missing = "";
      if (digestAlgorithm == null) {
        missing += " digestAlgorithm";
      }
      if (iterations == null) {
        missing += " iterations";
      }
      if (saltPw1 == null) {
        missing += " saltPw1";
      }
      if (saltPw2 == null) {
        missing += " saltPw2";
      }
      if (saltPw3 == null) {
        missing += " saltPw3";
      }
      if (hashUser == null) {
        missing += " hashUser";
      }
      if (hashAdmin == null) {
        missing += " hashAdmin";
      }
      if (hasUsesKdf == null) {
        missing += " hasUsesKdf";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Reached only when all eight properties are present; iterations and hasUsesKdf are unboxed
      // here, which is why their null check above must come first.
      return new AutoValue_KdfParameters(
          digestAlgorithm,
          iterations,
          saltPw1,
          saltPw2,
          saltPw3,
          hashUser,
          hashAdmin,
          hasUsesKdf);
    }
  }

}
