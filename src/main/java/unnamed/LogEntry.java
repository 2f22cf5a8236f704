/*
 * A mutable holder for one line of text, with no behaviour.
 */
package unnamed;

public class LogEntry {
    public String text;
}
