/*
 * Builds the list of URLs to try for one endpoint from a default comma-separated URL string and
 * optional preference keys. The list is recomputed from current preferences on every getUrls or
 * toString call. A value under the override key replaces everything and takes no suffix.
 * Otherwise, the fallback URL and suffix keys, when set and holding a value, replace the defaults.
 */
package app.support;

import java.util.ArrayList;
import java.util.List;

public final class FallbackUrls {
  private final String defaultUrl;
  private final String defaultSuffix;
  private final int timeout;
  private final boolean cacheable;
  private final String fallbackUrl;
  private final String fallbackSuffix;
  private final String overrideUrl;
  private final boolean httpsOnly;

  private FallbackUrls(Builder b) {
    defaultUrl = b.url;
    defaultSuffix = b.suffix;
    timeout = b.timeout;
    cacheable = b.cacheable;
    fallbackUrl = b.fallbackUrl;
    fallbackSuffix = b.fallbackSuffix;
    overrideUrl = b.overrideUrl;
    httpsOnly = b.httpsOnly;
  }

  private List<String> splitUrls(String urls, String suffix) {
    String[] urlArr = urls.split(",");
    List<String> result = new ArrayList<String>(urlArr.length);
    for (String url : urlArr) {
      if (httpsOnly && !url.startsWith("https")) {
        throw new IllegalStateException("TestableUrl does not use https: " + url);
      }
      result.add(suffix == null ? url : (url + suffix));
    }
    return result;
  }

  public static Builder builder(String url) {
    return new Builder(url);
  }

  public interface UrlVariant {}

  public static final class Builder {
    private final String url;
    private String suffix;
    private boolean cacheable;
    private int timeout;
    private String fallbackUrl;
    private String overrideUrl;
    private String fallbackSuffix;
    private boolean httpsOnly;

    private Builder(String url) {
      this.url = url;
    }

    public Builder setTimeout(int ms) {
      this.timeout = ms;
      return this;
    }

    public Builder cacheable() {
      cacheable = true;
      return this;
    }

    public Builder setSuffix(String suffix) {
      this.suffix = suffix;
      return this;
    }

    public Builder setFallbackSuffix(String suffix) {
      this.fallbackSuffix = suffix;
      return this;
    }

    public Builder setFallbackUrl(String fallbackUrl) {
      this.fallbackUrl = fallbackUrl;
      return this;
    }

    public FallbackUrls build() {
      return new FallbackUrls(this);
    }
  }

  /**
   * A null preference key returns defValue without reading preferences; otherwise the string
   * stored under that key wins over defValue.
   */
  private String resolve(String pref, String defValue) {
    if (pref == null) {
      return defValue;
    }
    return AppContext.get().preferences().getString(pref, defValue);
  }

  private List<String> buildUrls() {
    String override = resolve(overrideUrl, null);
    String url;
    String suffix;
    if (override == null) {
      url = resolve(fallbackUrl, defaultUrl);
      suffix = resolve(fallbackSuffix, defaultSuffix);
    } else {
      url = override;
      suffix = null;
    }
    return splitUrls(url, suffix);
  }

  /**
   * Copies every field, including the override key and the https flag, for which Builder has no
   * setters.
   */
  public Builder toBuilder() {
    Builder b = new Builder(defaultUrl);
    b.suffix = defaultSuffix;
    b.timeout = timeout;
    b.cacheable = cacheable;
    b.fallbackUrl = fallbackUrl;
    b.fallbackSuffix = fallbackSuffix;
    b.overrideUrl = overrideUrl;
    b.httpsOnly = httpsOnly;
    return b;
  }

  public List<String> getUrls() {
    return buildUrls();
  }

  @Override
  public String toString() {
    // Returns the first URL of the list as currently resolved from preferences.
    return buildUrls().get(0);
  }
}
