/*
 * Receives error messages from the client. This base implementation discards them.
 */
package myftp;

public class ErrorReporter {
    public void ReportMessage(String s)  {}
}
