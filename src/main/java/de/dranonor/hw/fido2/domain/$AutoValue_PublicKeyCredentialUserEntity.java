/*
 * Holds an immutable user entity of name, icon, id bytes and display name, with equality, hashing
 * and text output computed from all four. Only id is required: the constructor throws
 * NullPointerException for a null id, while the three strings may be null. The Parcelable subclass
 * in this package builds on this class and uses these accessors when writing itself out.
 */
package de.dranonor.hw.fido2.domain;

import java.util.Arrays;

abstract class $AutoValue_PublicKeyCredentialUserEntity extends PublicKeyCredentialUserEntity {

  private final String name;

  private final String icon;

  private final byte[] id;

  private final String displayName;

  $AutoValue_PublicKeyCredentialUserEntity(
      String name,
      String icon,
      byte[] id,
      String displayName) {
    this.name = name;
    this.icon = icon;
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    this.displayName = displayName;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String icon() {
    return icon;
  }

  @Override
  public byte[] id() {
    return id;
  }

  @Override
  public String displayName() {
    return displayName;
  }

  @Override
  public String toString() {
    return "PublicKeyCredentialUserEntity{"
         + "name=" + name + ", "
         + "icon=" + icon + ", "
         + "id=" + Arrays.toString(id) + ", "
         + "displayName=" + displayName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PublicKeyCredentialUserEntity) {
      PublicKeyCredentialUserEntity that = (PublicKeyCredentialUserEntity) o;
      return ((this.name == null) ? (that.name() == null) : this.name.equals(that.name()))
           && ((this.icon == null) ? (that.icon() == null) : this.icon.equals(that.icon()))
           && (Arrays.equals(this.id, (that instanceof $AutoValue_PublicKeyCredentialUserEntity) ? (($AutoValue_PublicKeyCredentialUserEntity) that).id : that.id()))
           && ((this.displayName == null) ? (that.displayName() == null) : this.displayName.equals(that.displayName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in the next field's hash, letting int overflow
    // wrap. After the first step, h is 1000003 XOR the name hash.
    int h = 1;
    h *= 1000003;
    h ^= (name == null) ? 0 : this.name.hashCode();
    h *= 1000003;
    h ^= (icon == null) ? 0 : this.icon.hashCode();
    h *= 1000003;
    h ^= Arrays.hashCode(this.id);
    h *= 1000003;
    h ^= (displayName == null) ? 0 : this.displayName.hashCode();
    return h;
  }

}
