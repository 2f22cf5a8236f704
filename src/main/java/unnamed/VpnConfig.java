/*
 * Reads the app's connection settings from the default SharedPreferences. Strings come back as
 * stored, or empty when missing. Number settings are stored as strings and parsed, giving 0 when
 * missing or not a number. Each get builds a new wrapper over the same preferences, so writes
 * through settings show in all of them.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VpnConfig {

    // the port of the local HTTP proxy that the default tunnel type goes through
    public static int defaultProxyPort = 8080;

    public SharedPreferences settings;

    public VpnConfig(Context context) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static VpnConfig get(Context context) {
        return new VpnConfig(context);
    }

    public static String mask(String secret) {
        // For example, "secret" becomes "******", and null gives an empty string.
        return secret == null ? "" : "*".repeat(secret.length());
    }

    public String getHost() {
        return settings.getString("host", "");
    }

    public int getPort() {
        return number("port");
    }

    public String getUsername() {
        return settings.getString("username", "");
    }

    public String getPassword() {
        return settings.getString("password", "");
    }

    public int getConnectionType() {
        return number("connection_type");
    }

    public int getTunnelType() {
        return number("tunnel_type");
    }

    public int getAltPort() {
        return number("alt_port");
    }

    public boolean useProxy() {
        return settings.getBoolean("use_proxy", false);
    }

    public String getProxyHost() {
        return settings.getString("proxy_host", "");
    }

    public String getProxyPort() {
        return settings.getString("proxy_port", "");
    }

    public String getDnsServer() {
        return settings.getString("dns_server", "");
    }

    public String getServerName() {
        return settings.getString("server_name", "");
    }

    public boolean isDnsEnabled() {
        // The key comes from a StringDecrypter id, the same one the settings test pairs with the
        // google_dns_fallback toggle.
        return settings.getBoolean(StringDecrypter.decrypt(-5792310386128336630L), false);
    }

    private int number(String key) {
        try {
            // For example, "443" gives 443, while "", "abc" or a missing key (default "0") give 0.
            return Integer.parseInt(settings.getString(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
