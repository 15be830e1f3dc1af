/*
 * Holds the HTTPS scheme prefix as a shared string constant.
 */
package urls;

public abstract class UrlConstants {
    public static final String PREFIX = "https://";
}
