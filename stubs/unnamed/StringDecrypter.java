// Stand-in for the app's hidden strings: it decodes nothing. Each id gives a stable placeholder made from
// the id alone, so equal ids give equal strings and different ids different ones. A job that needs the
// real text stops where it reads one.
package unnamed;

public final class StringDecrypter {

    private StringDecrypter() {
    }

    public static String decrypt(long id) {
        return "hidden:" + id;
    }
}
