/*
 * Stores one boolean preference, applied asynchronously, under the key that a StringDecrypter id
 * decrypts to.
 */
package unnamed;

import android.content.SharedPreferences;

public final class ConfigWriter {

    private ConfigWriter() {
    }

    public static void write(long id, SharedPreferences settings, boolean value) {
        settings.edit().putBoolean(StringDecrypter.decrypt(id), value).apply();
    }
}
