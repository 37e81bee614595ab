/*
 * Checked exception whose only data is the reason string handed to Exception.
 */
package eu.quamedex.emusevgui.core.exceptions;

public class SentenceFormatException extends Exception {
    public SentenceFormatException(String reason) {
        super(reason);
    }
}
