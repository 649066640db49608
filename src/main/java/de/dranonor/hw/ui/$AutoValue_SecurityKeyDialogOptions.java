/*
 * Holds an immutable set of options for a security-key dialog. The Builder collects the values,
 * and its autoBuild checks that every required property was set before it constructs the
 * parcelable subclass. The title, the PIN length and the PUK length may be null. The pin mode and
 * the form factor are rejected as null by both the constructor and the setters, and the remaining
 * primitives are required. equals and hashCode are based on every field, so two instances with the
 * same values are interchangeable as map keys.
 */
package de.dranonor.hw.ui;

abstract class $AutoValue_SecurityKeyDialogOptions extends SecurityKeyDialogOptions {

  private final String title;

  /**
   * Boxed, so null can mean no length was given. This field and pukLength are passed through
   * without any check.
   */
  private final Integer pinLength;

  private final Integer pukLength;

  private final boolean preventScreenshots;

  private final boolean showReset;

  private final PinMode pinMode;

  private final FormFactor formFactor;

  private final boolean allowKeyboard;

  private final int theme;

  private final boolean showSdkLogo;

  private final boolean scramblePinLayout;

  $AutoValue_SecurityKeyDialogOptions(
      String title,
      Integer pinLength,
      Integer pukLength,
      boolean preventScreenshots,
      boolean showReset,
      PinMode pinMode,
      FormFactor formFactor,
      boolean allowKeyboard,
      int theme,
      boolean showSdkLogo,
      boolean scramblePinLayout) {
    this.title = title;
    this.pinLength = pinLength;
    this.pukLength = pukLength;
    this.preventScreenshots = preventScreenshots;
    this.showReset = showReset;
    // Every path into this constructor rejects a null pinMode or formFactor. Because of this
    // invariant, equals and hashCode can call methods on these two fields without a null check.
    if (pinMode == null) {
      throw new NullPointerException("Null pinMode");
    }
    this.pinMode = pinMode;
    if (formFactor == null) {
      throw new NullPointerException("Null formFactor");
    }
    this.formFactor = formFactor;
    this.allowKeyboard = allowKeyboard;
    this.theme = theme;
    this.showSdkLogo = showSdkLogo;
    this.scramblePinLayout = scramblePinLayout;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public Integer getPinLength() {
    return pinLength;
  }

  @Override
  public Integer getPukLength() {
    return pukLength;
  }

  @Override
  public boolean getPreventScreenshots() {
    return preventScreenshots;
  }

  @Override
  public boolean getShowReset() {
    return showReset;
  }

  @Override
  public PinMode getPinMode() {
    return pinMode;
  }

  @Override
  public FormFactor getFormFactor() {
    return formFactor;
  }

  @Override
  public boolean getAllowKeyboard() {
    return allowKeyboard;
  }

  @Override
  public int getTheme() {
    return theme;
  }

  @Override
  public boolean getShowSdkLogo() {
    return showSdkLogo;
  }

  @Override
  public boolean getScramblePinLayout() {
    return scramblePinLayout;
  }

  @Override
  public String toString() {
    return "SecurityKeyDialogOptions{"
        + "title=" + title
        + ", pinLength=" + pinLength
        + ", pukLength=" + pukLength
        + ", preventScreenshots=" + preventScreenshots
        + ", showReset=" + showReset
        + ", pinMode=" + pinMode
        + ", formFactor=" + formFactor
        + ", allowKeyboard=" + allowKeyboard
        + ", theme=" + theme
        + ", showSdkLogo=" + showSdkLogo
        + ", scramblePinLayout=" + scramblePinLayout
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SecurityKeyDialogOptions, not just this class, and compares each field through
    // the other object's getters. An instance of a different subclass with equal values therefore
    // compares equal.
    if (o instanceof SecurityKeyDialogOptions) {
      SecurityKeyDialogOptions that = (SecurityKeyDialogOptions) o;
      // title, pinLength and pukLength may be null, so they use a null-aware comparison: two nulls
      // match, and null never matches a value. Primitives are compared with ==.
      return ((this.title == null) ? (that.getTitle() == null) : this.title.equals(that.getTitle()))
           && ((this.pinLength == null) ? (that.getPinLength() == null) : this.pinLength.equals(that.getPinLength()))
           && ((this.pukLength == null) ? (that.getPukLength() == null) : this.pukLength.equals(that.getPukLength()))
           && this.preventScreenshots == that.getPreventScreenshots()
           && this.showReset == that.getShowReset()
           && this.pinMode.equals(that.getPinMode())
           && this.formFactor.equals(that.getFormFactor())
           && this.allowKeyboard == that.getAllowKeyboard()
           && this.theme == that.getTheme()
           && this.showSdkLogo == that.getShowSdkLogo()
           && this.scramblePinLayout == that.getScramblePinLayout();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash starts at 1, and for each field in declaration order it multiplies by 1000003 and
    // then XORs in that field's hash. For example, with a null title, 1 * 1000003 = 1000003, and
    // XOR with 0 leaves 1000003. Overflow simply wraps in int arithmetic.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (title == null) ? 0 : title.hashCode();
    h$ *= 1000003;
    h$ ^= (pinLength == null) ? 0 : pinLength.hashCode();
    h$ *= 1000003;
    h$ ^= (pukLength == null) ? 0 : pukLength.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false. Using them keeps
    // this hash consistent with hashing the boxed flag.
    h$ ^= preventScreenshots ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= showReset ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= pinMode.hashCode();
    h$ *= 1000003;
    h$ ^= formFactor.hashCode();
    h$ *= 1000003;
    h$ ^= allowKeyboard ? 1231 : 1237;
    h$ *= 1000003;
    // The int is mixed in directly, which is the same as Integer.hashCode(theme).
    h$ ^= theme;
    h$ *= 1000003;
    h$ ^= showSdkLogo ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= scramblePinLayout ? 1231 : 1237;
    return h$;
  }

  /**
   * Each setter stores its value and returns this, so calls can be chained. The fields are boxed
   * so that null means "never set", which autoBuild uses to find missing required values.
   */
  static final class Builder extends SecurityKeyDialogOptions.Builder {
    private String title;
    private Integer pinLength;
    private Integer pukLength;
    private Boolean preventScreenshots;
    private Boolean showReset;
    private PinMode pinMode;
    private FormFactor formFactor;
    private Boolean allowKeyboard;
    private Integer theme;
    private Boolean showSdkLogo;
    private Boolean scramblePinLayout;
    @Override
    public SecurityKeyDialogOptions.Builder setTitle(String title) {
      this.title = title;
      return this;
    }
    @Override
    public SecurityKeyDialogOptions.Builder setPinLength(Integer pinLength) {
      this.pinLength = pinLength;
      return this;
    }
    @Override
    public SecurityKeyDialogOptions.Builder setPukLength(Integer pukLength) {
      this.pukLength = pukLength;
      return this;
    }
    @Override
    public SecurityKeyDialogOptions.Builder setPreventScreenshots(boolean preventScreenshots) {
      this.preventScreenshots = preventScreenshots;
      return this;
    }
    @Override
    public SecurityKeyDialogOptions.Builder setShowReset(boolean showReset) {
      this.showReset = showReset;
      return this;
    }
    @Override
    public SecurityKeyDialogOptions.Builder setPinMode(PinMode pinMode) {
      // The null check happens here at set time, so the mistake is reported at the faulty call
      // rather than later in autoBuild.
      if (pinMode == null) {
        throw new NullPointerException("Null pinMode");
      }
      this.pinMode = pinMode;
      return this;
    }
    @Override
    public SecurityKeyDialogOptions.Builder setFormFactor(FormFactor formFactor) {
      if (formFactor == null) {
        throw new NullPointerException("Null formFactor");
      }
      this.formFactor = formFactor;
      return this;
    }
    @Override
    public SecurityKeyDialogOptions.Builder setAllowKeyboard(boolean allowKeyboard) {
      this.allowKeyboard = allowKeyboard;
      return this;
    }
    @Override
    public SecurityKeyDialogOptions.Builder setTheme(int theme) {
      this.theme = theme;
      return this;
    }
    @Override
    public SecurityKeyDialogOptions.Builder setShowSdkLogo(boolean showSdkLogo) {
      this.showSdkLogo = showSdkLogo;
      return this;
    }
    @Override
    public SecurityKeyDialogOptions.Builder setScramblePinLayout(boolean scramblePinLayout) {
      this.scramblePinLayout = scramblePinLayout;
      return this;
    }
    @Override
    SecurityKeyDialogOptions autoBuild() {
      // Collects the name of every unset required property, each with a leading space. For
      // example, if pinMode and theme were never set, the exception reads "Missing required
      // properties: pinMode theme". title, pinLength and pukLength are optional and are not
      // checked.
      String missing = "";
      if (this.preventScreenshots == null) {
        missing += " preventScreenshots";
      }
      if (this.showReset == null) {
        missing += " showReset";
      }
      if (this.pinMode == null) {
        missing += " pinMode";
      }
      if (this.formFactor == null) {
        missing += " formFactor";
      }
      if (this.allowKeyboard == null) {
        missing += " allowKeyboard";
      }
      if (this.theme == null) {
        missing += " theme";
      }
      if (this.showSdkLogo == null) {
        missing += " showSdkLogo";
      }
      if (this.scramblePinLayout == null) {
        missing += " scramblePinLayout";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // After the check above, none of the Boolean or Integer fields is null, so unboxing them
      // into the constructor's primitive parameters cannot throw.
      return new AutoValue_SecurityKeyDialogOptions(
          this.title,
          this.pinLength,
          this.pukLength,
          this.preventScreenshots,
          this.showReset,
          this.pinMode,
          this.formFactor,
          this.allowKeyboard,
          this.theme,
          this.showSdkLogo,
          this.scramblePinLayout);
    }
  }

}
