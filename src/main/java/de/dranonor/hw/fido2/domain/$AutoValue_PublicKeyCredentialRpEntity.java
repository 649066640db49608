/*
 * Holds an immutable relying-party entity of name, icon and id strings, any of which may be null.
 * Equality, hashing and text output are defined over all three. Subclasses pass the values up
 * through the constructor unchanged.
 */
package de.dranonor.hw.fido2.domain;

abstract class $AutoValue_PublicKeyCredentialRpEntity extends PublicKeyCredentialRpEntity {

  private final String name;

  private final String icon;

  private final String id;

  $AutoValue_PublicKeyCredentialRpEntity(
      String name,
      String icon,
      String id) {
    this.name = name;
    this.icon = icon;
    this.id = id;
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
  public String id() {
    return id;
  }

  @Override
  public String toString() {
    return "PublicKeyCredentialRpEntity{"
         + "name=" + name + ", "
         + "icon=" + icon + ", "
         + "id=" + id
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PublicKeyCredentialRpEntity) {
      PublicKeyCredentialRpEntity that = (PublicKeyCredentialRpEntity) o;
      // For each field, two nulls count as equal. Any PublicKeyCredentialRpEntity subclass can
      // match, because the other side is read through its accessors.
      return ((this.name == null) ? (that.name() == null) : this.name.equals(that.name()))
           && ((this.icon == null) ? (that.icon() == null) : this.icon.equals(that.icon()))
           && ((this.id == null) ? (that.id() == null) : this.id.equals(that.id()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // A null field adds 0 to the hash, which agrees with equals treating two nulls as equal.
    h ^= (name == null) ? 0 : this.name.hashCode();
    h *= 1000003;
    h ^= (icon == null) ? 0 : this.icon.hashCode();
    h *= 1000003;
    h ^= (id == null) ? 0 : this.id.hashCode();
    return h;
  }

}
