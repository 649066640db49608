/*
 * Holds one fixed set of security key manager options, passed once to the constructor and read
 * back through the overridden accessors. Nine fields are booleans, one is a logging tree that may
 * be null, and one is a list of activity classes that may not be null. equals, hashCode and
 * toString are all built from the same eleven values.
 */
package de.dranonor.hw;

import android.app.Activity;

import de.dranonor.hw.util.HwTimber;

import java.util.List;

final class AutoValue_SecurityKeyManagerConfig extends SecurityKeyManagerConfig {

  private final boolean disableUsbPermissionFallback;

  private final boolean allowUntestedUsbDevices;

  private final boolean enableDebugLogging;

  private final boolean sentrySupportDisabled;

  private final boolean sentryCaptureExceptionOnInternalError;

  /**
   * May be null, since the constructor does not check it; equals and hashCode both handle the null
   * case.
   */
  private final HwTimber.Tree loggingTree;

  private final boolean enablePersistentNfcConnection;

  private final boolean ignoreNfcTagAfterUse;

  private final boolean disableWhileInactive;

  private final boolean disableNfcDiscoverySound;

  /**
   * Never null, because the constructor rejects null. The reference is stored as passed, so if the
   * caller's list is mutable, later changes to it show up here and in equals and hashCode.
   */
  private final List<Class<? extends Activity>> excludedActivityClasses;

  /**
   * The list is the only argument checked for null; every other value is stored as given.
   */
  AutoValue_SecurityKeyManagerConfig(
      boolean disableUsbPermissionFallback,
      boolean allowUntestedUsbDevices,
      boolean enableDebugLogging,
      boolean sentrySupportDisabled,
      boolean sentryCaptureExceptionOnInternalError,
      HwTimber.Tree loggingTree,
      boolean enablePersistentNfcConnection,
      boolean ignoreNfcTagAfterUse,
      boolean disableWhileInactive,
      boolean disableNfcDiscoverySound,
      List<Class<? extends Activity>> excludedActivityClasses) {
    this.disableUsbPermissionFallback = disableUsbPermissionFallback;
    this.allowUntestedUsbDevices = allowUntestedUsbDevices;
    this.enableDebugLogging = enableDebugLogging;
    this.sentrySupportDisabled = sentrySupportDisabled;
    this.sentryCaptureExceptionOnInternalError = sentryCaptureExceptionOnInternalError;
    this.loggingTree = loggingTree;
    this.enablePersistentNfcConnection = enablePersistentNfcConnection;
    this.ignoreNfcTagAfterUse = ignoreNfcTagAfterUse;
    this.disableWhileInactive = disableWhileInactive;
    this.disableNfcDiscoverySound = disableNfcDiscoverySound;
    // If this throws, no instance is ever returned, so the fields already assigned above do no
    // harm.
    if (excludedActivityClasses == null) {
      throw new NullPointerException("Null excludedActivityClasses");
    }
    this.excludedActivityClasses = excludedActivityClasses;
  }

  @Override
  public boolean isDisableUsbPermissionFallback()  {
    return disableUsbPermissionFallback;
  }

  @Override
  public boolean isAllowUntestedUsbDevices()  {
    return allowUntestedUsbDevices;
  }

  @Override
  public boolean isEnableDebugLogging()  {
    return enableDebugLogging;
  }

  @Override
  public boolean isSentrySupportDisabled()  {
    return sentrySupportDisabled;
  }

  @Override
  public boolean isSentryCaptureExceptionOnInternalError()  {
    return sentryCaptureExceptionOnInternalError;
  }

  @Override
  public HwTimber.Tree getLoggingTree()  {
    return loggingTree;
  }

  @Override
  public boolean isEnablePersistentNfcConnection()  {
    return enablePersistentNfcConnection;
  }

  @Override
  public boolean isIgnoreNfcTagAfterUse()  {
    return ignoreNfcTagAfterUse;
  }

  @Override
  public boolean isDisableWhileInactive()  {
    return disableWhileInactive;
  }

  @Override
  public boolean isDisableNfcDiscoverySound()  {
    return disableNfcDiscoverySound;
  }

  @Override
  public List<Class<? extends Activity>> getExcludedActivityClasses()  {
    // Returns the same list reference the constructor received.
    return excludedActivityClasses;
  }

  @Override
  public String toString() {
    // The logging tree is printed through its own toString, or as "null" when absent.
    return "SecurityKeyManagerConfig{"
        + "disableUsbPermissionFallback=" + disableUsbPermissionFallback + ", "
        + "allowUntestedUsbDevices=" + allowUntestedUsbDevices + ", "
        + "enableDebugLogging=" + enableDebugLogging + ", "
        + "sentrySupportDisabled=" + sentrySupportDisabled + ", "
        + "sentryCaptureExceptionOnInternalError=" + sentryCaptureExceptionOnInternalError + ", "
        + "loggingTree=" + loggingTree + ", "
        + "enablePersistentNfcConnection=" + enablePersistentNfcConnection + ", "
        + "ignoreNfcTagAfterUse=" + ignoreNfcTagAfterUse + ", "
        + "disableWhileInactive=" + disableWhileInactive + ", "
        + "disableNfcDiscoverySound=" + disableNfcDiscoverySound + ", "
        + "excludedActivityClasses=" + excludedActivityClasses
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SecurityKeyManagerConfig, not only this class, and reads the other object's
    // values through its accessors.
    if (o instanceof SecurityKeyManagerConfig) {
      SecurityKeyManagerConfig that = (SecurityKeyManagerConfig) o;
      // The logging tree is compared with null-safe equality. The list is compared with
      // List.equals, which needs the same elements in the same order.
      return (this.disableUsbPermissionFallback == that.isDisableUsbPermissionFallback())
          && (this.allowUntestedUsbDevices == that.isAllowUntestedUsbDevices())
          && (this.enableDebugLogging == that.isEnableDebugLogging())
          && (this.sentrySupportDisabled == that.isSentrySupportDisabled())
          && (this.sentryCaptureExceptionOnInternalError == that.isSentryCaptureExceptionOnInternalError())
          && ((this.loggingTree == null) ? (that.getLoggingTree() == null) : this.loggingTree.equals(that.getLoggingTree()))
          && (this.enablePersistentNfcConnection == that.isEnablePersistentNfcConnection())
          && (this.ignoreNfcTagAfterUse == that.isIgnoreNfcTagAfterUse())
          && (this.disableWhileInactive == that.isDisableWhileInactive())
          && (this.disableNfcDiscoverySound == that.isDisableNfcDiscoverySound())
          && (this.excludedActivityClasses.equals(that.getExcludedActivityClasses()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running hash by 1000003 and then XORs in one field, in declaration
    // order. For example, with disableUsbPermissionFallback true, the first step gives 1 * 1000003
    // = 1000003, and 1000003 ^ 1231 = 1001100. With false, it gives 1000003 ^ 1237 = 1001110.
    int h$ = 1;
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h$ ^= disableUsbPermissionFallback ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= allowUntestedUsbDevices ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= enableDebugLogging ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= sentrySupportDisabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= sentryCaptureExceptionOnInternalError ? 1231 : 1237;
    h$ *= 1000003;
    // A missing logging tree contributes 0, which matches equals treating two null trees as equal.
    h$ ^= (loggingTree == null) ? 0 : this.loggingTree.hashCode();
    h$ *= 1000003;
    h$ ^= enablePersistentNfcConnection ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= ignoreNfcTagAfterUse ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= disableWhileInactive ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= disableNfcDiscoverySound ? 1231 : 1237;
    h$ *= 1000003;
    // No null check is needed here, because the constructor guarantees the list is present.
    h$ ^= excludedActivityClasses.hashCode();
    return h$;
  }

}
