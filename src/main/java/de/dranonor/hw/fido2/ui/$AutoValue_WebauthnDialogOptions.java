/*
 * Holds one immutable set of settings for a WebAuthn dialog and gives it getters, value-based
 * equality, hashing and a readable text form. Title and timeout may be null, while the form factor
 * is rejected when null. The nested Builder gathers values one setter at a time. Its build() then
 * checks that every required setting was given and constructs the concrete Parcelable subclass
 * with them.
 */
package de.dranonor.hw.fido2.ui;

abstract class $AutoValue_WebauthnDialogOptions extends WebauthnDialogOptions {

  private final String title;

  private final Long timeoutMs;

  private final boolean preventScreenshots;

  private final int theme;

  private final boolean forceU2f;

  private final FormFactor formFactor;

  private final boolean allowKeyboard;

  private final boolean allowSkipPin;

  private final boolean showSdkLogo;

  private final boolean scramblePinLayout;

  $AutoValue_WebauthnDialogOptions(
      String title,
      Long timeoutMs,
      boolean preventScreenshots,
      int theme,
      boolean forceU2f,
      FormFactor formFactor,
      boolean allowKeyboard,
      boolean allowSkipPin,
      boolean showSdkLogo,
      boolean scramblePinLayout) {
    this.title = title;
    this.timeoutMs = timeoutMs;
    this.preventScreenshots = preventScreenshots;
    this.theme = theme;
    this.forceU2f = forceU2f;
    // The form factor is the only field checked for null here. Title and timeout stay nullable,
    // and equals and hashCode call formFactor directly because it can never be null.
    if (formFactor == null) {
      throw new NullPointerException("Null formFactor");
    }
    this.formFactor = formFactor;
    this.allowKeyboard = allowKeyboard;
    this.allowSkipPin = allowSkipPin;
    this.showSdkLogo = showSdkLogo;
    this.scramblePinLayout = scramblePinLayout;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public Long getTimeoutMs() {
    return timeoutMs;
  }

  @Override
  public boolean getPreventScreenshots() {
    return preventScreenshots;
  }

  @Override
  public int getTheme() {
    return theme;
  }

  @Override
  public boolean isForceU2f() {
    return forceU2f;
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
  public boolean getAllowSkipPin() {
    return allowSkipPin;
  }

  @Override
  public boolean getShowSdkLogo() {
    return showSdkLogo;
  }

  @Override
  public boolean getScramblePinLayout() {
    return scramblePinLayout;
  }

  /**
   * Null title or timeout prints as the word null, since string concatenation renders a null
   * reference that way.
   */
  @Override
  public String toString() {
    return "WebauthnDialogOptions{"
        + "title=" + title + ", "
        + "timeoutMs=" + timeoutMs + ", "
        + "preventScreenshots=" + preventScreenshots + ", "
        + "theme=" + theme + ", "
        + "forceU2f=" + forceU2f + ", "
        + "formFactor=" + formFactor + ", "
        + "allowKeyboard=" + allowKeyboard + ", "
        + "allowSkipPin=" + allowSkipPin + ", "
        + "showSdkLogo=" + showSdkLogo + ", "
        + "scramblePinLayout=" + scramblePinLayout
        + "}";
  }

  /**
   * Accepts any WebauthnDialogOptions and reads the other side through its getters, so an instance
   * of a different subclass with the same values also counts as equal. Nullable fields are
   * compared null-safely and primitives with ==.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof WebauthnDialogOptions) {
      WebauthnDialogOptions that = (WebauthnDialogOptions) o;
      return ((this.title == null) ? (that.getTitle() == null) : this.title.equals(that.getTitle()))
           && ((this.timeoutMs == null) ? (that.getTimeoutMs() == null) : this.timeoutMs.equals(that.getTimeoutMs()))
           && (this.preventScreenshots == that.getPreventScreenshots())
           && (this.theme == that.getTheme())
           && (this.forceU2f == that.isForceU2f())
           && (this.formFactor.equals(that.getFormFactor()))
           && (this.allowKeyboard == that.getAllowKeyboard())
           && (this.allowSkipPin == that.getAllowSkipPin())
           && (this.showSdkLogo == that.getShowSdkLogo())
           && (this.scramblePinLayout == that.getScramblePinLayout());
    }
    return false;
  }

  /**
   * Before each field is folded in with XOR, the running value is multiplied by 1000003, in
   * declaration order, so swapping two values changes the result. Booleans contribute 1231 or 1237
   * and nulls contribute 0. For example, with a null title the value goes from 1 to 1000003 and
   * then XORs with 0, staying 1000003.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (title == null) ? 0 : this.title.hashCode();
    h$ *= 1000003;
    h$ ^= (timeoutMs == null) ? 0 : this.timeoutMs.hashCode();
    h$ *= 1000003;
    h$ ^= preventScreenshots ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= theme;
    h$ *= 1000003;
    h$ ^= forceU2f ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= formFactor.hashCode();
    h$ *= 1000003;
    h$ ^= allowKeyboard ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= allowSkipPin ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= showSdkLogo ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= scramblePinLayout ? 1231 : 1237;
    return h$;
  }

  /**
   * Every required property is kept in a boxed field so that null can mean never set, which
   * build() relies on. Title and timeout are also nullable but are not required.
   */
  static final class Builder extends WebauthnDialogOptions.Builder {
    private String title;
    private Long timeoutMs;
    private Boolean preventScreenshots;
    private Integer theme;
    private Boolean forceU2f;
    private FormFactor formFactor;
    private Boolean allowKeyboard;
    private Boolean allowSkipPin;
    private Boolean showSdkLogo;
    private Boolean scramblePinLayout;
    Builder() {
    }
    @Override
    public WebauthnDialogOptions.Builder setTitle(String title) {
      this.title = title;
      return this;
    }
    @Override
    public WebauthnDialogOptions.Builder setTimeoutMs(Long timeoutMs) {
      this.timeoutMs = timeoutMs;
      return this;
    }
    @Override
    public WebauthnDialogOptions.Builder setPreventScreenshots(boolean preventScreenshots) {
      this.preventScreenshots = preventScreenshots;
      return this;
    }
    @Override
    public WebauthnDialogOptions.Builder setTheme(int theme) {
      this.theme = theme;
      return this;
    }
    @Override
    public WebauthnDialogOptions.Builder setForceU2f(boolean forceU2f) {
      this.forceU2f = forceU2f;
      return this;
    }
    @Override
    public WebauthnDialogOptions.Builder setFormFactor(FormFactor formFactor) {
      // A null form factor is refused at the setter, so the error shows at the call that caused it
      // rather than later in build().
      if (formFactor == null) {
        throw new NullPointerException("Null formFactor");
      }
      this.formFactor = formFactor;
      return this;
    }
    @Override
    public WebauthnDialogOptions.Builder setAllowKeyboard(boolean allowKeyboard) {
      this.allowKeyboard = allowKeyboard;
      return this;
    }
    @Override
    public WebauthnDialogOptions.Builder setAllowSkipPin(boolean allowSkipPin) {
      this.allowSkipPin = allowSkipPin;
      return this;
    }
    @Override
    public WebauthnDialogOptions.Builder setShowSdkLogo(boolean showSdkLogo) {
      this.showSdkLogo = showSdkLogo;
      return this;
    }
    @Override
    public WebauthnDialogOptions.Builder setScramblePinLayout(boolean scramblePinLayout) {
      this.scramblePinLayout = scramblePinLayout;
      return this;
    }
    @Override
    public WebauthnDialogOptions build() {
      // Names of all unset required properties are collected before failing, so one exception
      // reports every gap. If only theme and formFactor are unset, the message reads "Missing
      // required properties: theme formFactor".
      String missing = "";
      if (this.preventScreenshots == null) {
        missing += " preventScreenshots";
      }
      if (this.theme == null) {
        missing += " theme";
      }
      if (this.forceU2f == null) {
        missing += " forceU2f";
      }
      if (this.formFactor == null) {
        missing += " formFactor";
      }
      if (this.allowKeyboard == null) {
        missing += " allowKeyboard";
      }
      if (this.allowSkipPin == null) {
        missing += " allowSkipPin";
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
      // The boxed values are unboxed here. That is only reached after the checks above have shown
      // that none of them is null.
      return new AutoValue_WebauthnDialogOptions(
          this.title,
          this.timeoutMs,
          this.preventScreenshots,
          this.theme,
          this.forceU2f,
          this.formFactor,
          this.allowKeyboard,
          this.allowSkipPin,
          this.showSdkLogo,
          this.scramblePinLayout);
    }
  }

}
