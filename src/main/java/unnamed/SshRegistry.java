/*
 * Process-wide static holders: one shared instance whose list gathers log lines for the main
 * screen, and a socket protector hook that proxy code calls and that must be assigned first.
 */
package unnamed;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SshRegistry {

    public static SshRegistry instance = new SshRegistry();
    public static SocketProtector protector;

    // the app's log lines, shown by the main screen
    public final List<String> logBuffer = new ArrayList<>();

    public void appendLog(String line) {
        logBuffer.add(line);
    }

    public interface SocketProtector {
        boolean protect(Socket socket);
    }
}
