/*
 * Holds five dialog options as immutable values. It offers getters, value-based equals, hashCode
 * and toString, and a nested Builder. The Builder gathers the values, checks the three primitive
 * properties, and then constructs the concrete AutoValue_FidoDialogOptions subclass. Title and
 * timeout are optional and may stay null.
 */
package de.dranonor.hw.fido.ui;

@SuppressWarnings("all")
abstract class $AutoValue_FidoDialogOptions extends FidoDialogOptions {

  private final String title;

  /**
   * May be null, and equals, hashCode and toString each handle null explicitly.
   */
  private final Long timeoutSeconds;

  private final boolean preventScreenshots;

  private final int theme;

  private final boolean showSdkLogo;

  $AutoValue_FidoDialogOptions(
      String title,
      Long timeoutSeconds,
      boolean preventScreenshots,
      int theme,
      boolean showSdkLogo) {
    this.title = title;
    this.timeoutSeconds = timeoutSeconds;
    this.preventScreenshots = preventScreenshots;
    this.theme = theme;
    this.showSdkLogo = showSdkLogo;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public Long getTimeoutSeconds() {
    return timeoutSeconds;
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
  public boolean getShowSdkLogo() {
    return showSdkLogo;
  }

  @Override
  public String toString() {
    return "FidoDialogOptions{"
        + "title=" + title + ", "
        + "timeoutSeconds=" + timeoutSeconds + ", "
        + "preventScreenshots=" + preventScreenshots + ", "
        + "theme=" + theme + ", "
        + "showSdkLogo=" + showSdkLogo
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FidoDialogOptions) {
      FidoDialogOptions that = (FidoDialogOptions) o;
      // Compares through the getters of any FidoDialogOptions, so an object of another subclass
      // with the same values counts as equal. A null title or timeout matches only a null.
      return ((this.title == null) ? (that.getTitle() == null) : this.title.equals(that.getTitle()))
          && ((this.timeoutSeconds == null) ? (that.getTimeoutSeconds() == null) : this.timeoutSeconds.equals(that.getTimeoutSeconds()))
          && this.preventScreenshots == that.getPreventScreenshots()
          && this.theme == that.getTheme()
          && this.showSdkLogo == that.getShowSdkLogo();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each field in declaration order, the hash is multiplied by 1000003 and then XORed with
    // that field's hash. A null field adds 0, booleans add 1231 or 1237 as Boolean.hashCode does,
    // and theme adds its raw value. Overflow wraps silently, which keeps the result consistent
    // with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (title == null) ? 0 : title.hashCode();
    h$ *= 1000003;
    h$ ^= (timeoutSeconds == null) ? 0 : timeoutSeconds.hashCode();
    h$ *= 1000003;
    h$ ^= preventScreenshots ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= theme;
    h$ *= 1000003;
    h$ ^= showSdkLogo ? 1231 : 1237;
    return h$;
  }

  /**
   * Uses boxed types for the primitive properties so that null can mark a property that was never
   * set. Each setter returns this for chaining.
   */
  static final class Builder extends FidoDialogOptions.Builder {
    private String title;
    private Long timeoutSeconds;
    private Boolean preventScreenshots;
    private Integer theme;
    private Boolean showSdkLogo;
    Builder() {
    }
    @Override
    public FidoDialogOptions.Builder setTitle(String title) {
      this.title = title;
      return this;
    }
    @Override
    public FidoDialogOptions.Builder setTimeoutSeconds(Long timeoutSeconds) {
      this.timeoutSeconds = timeoutSeconds;
      return this;
    }
    @Override
    public FidoDialogOptions.Builder setPreventScreenshots(boolean preventScreenshots) {
      this.preventScreenshots = preventScreenshots;
      return this;
    }
    @Override
    public FidoDialogOptions.Builder setTheme(int theme) {
      this.theme = theme;
      return this;
    }
    @Override
    public FidoDialogOptions.Builder setShowSdkLogo(boolean showSdkLogo) {
      this.showSdkLogo = showSdkLogo;
      return this;
    }
    @Override
    public FidoDialogOptions build() {
      // Collects the name of each unset required property. For example, with only theme set, it
      // throws "Missing required properties: preventScreenshots showSdkLogo". Title and timeout
      // are not checked and pass through as null.
      String missing = "";
      if (this.preventScreenshots == null) {
        missing += " preventScreenshots";
      }
      if (this.theme == null) {
        missing += " theme";
      }
      if (this.showSdkLogo == null) {
        missing += " showSdkLogo";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Unboxing cannot meet null here, because any unset primitive property has already caused a
      // throw above.
      return new AutoValue_FidoDialogOptions(
          this.title,
          this.timeoutSeconds,
          this.preventScreenshots,
          this.theme,
          this.showSdkLogo);
    }
  }

}
