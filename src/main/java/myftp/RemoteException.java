/*
 * Checked exception that carries either a plain message or a filename with a wrapped exception.
 * When no message was given, getMessage builds a "not reachable" text from the filename.
 */
package myftp;

public class RemoteException extends Exception{
    String mess = null;
    String filename = null;
    Exception cause = null;
    
    public RemoteException(String mess) {
        this.mess = mess;
    }

    public RemoteException(String filename, Exception e) {
        this.filename = filename;
        cause = e;
    }
    
    public RemoteException(Exception e) {
        this.mess = e.getMessage();
    }
    
    @Override
    public String getMessage() {
        return mess == null ? String.format("Remote file/folder '%s' not reachable", filename) : mess;
    }
    
    @Override
    public Throwable getCause() {
        return cause == null ? null : cause.getCause();
    }
}
