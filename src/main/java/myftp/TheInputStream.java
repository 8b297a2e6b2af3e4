/*
 * Reads a local file through the wrapped stream, recording its size and modification time on open.
 * Each read moves an optional progress bar to the running byte count. The upload methods use
 * lastModified to stamp the remote copy.
 */
package myftp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;

import javax.swing.JProgressBar;

public class TheInputStream extends InputStream {

    public InputStream myis;
    boolean first = false;
    int read;
    long size;
    long totalRead = 0;
    long lastModified;
    JProgressBar pb;

    public TheInputStream(String filename, JProgressBar pb) throws IOException {
        myis = Files.newInputStream(FileSystems.getDefault().getPath(filename));
        size = myis.available();
        lastModified = Files.getLastModifiedTime(FileSystems.getDefault().getPath(filename)).toMillis();
        this.pb = pb;
        if (pb != null) {
            pb.setMaximum((int) size);
            pb.setValue(0);
        }
    }

    @Override
    public int read() throws IOException {
        totalRead++;
        if (pb != null) {
            pb.setValue((int) totalRead);
        }

        return myis.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        first = true;
        read = myis.read(b);
        // Math.max keeps the end-of-stream result of -1 from lowering the running total.
        totalRead += Math.max(read, 0);
        if (pb != null) {
            pb.setValue((int) totalRead);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        myis.close();
    }

    public void Close() throws IOException {
        myis.close();
    }
}
