/*
 * Writes downloaded bytes to a local file and reports progress after each array write. With a
 * progress bar the bar shows bytes written; otherwise a label shows the percentage of the expected
 * size. Parent folders of the target are created before the file is opened.
 */
package myftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class TheOutputStream extends OutputStream {

    OutputStream myos;
    JProgressBar mypb;
    long totalWrite = 0;
    long size;
    JLabel percentRead;

    public TheOutputStream(String filename, JProgressBar pb) throws Exception {
        File f = new File(filename);

        if (f.getParent() != null) {
            // Creating missing parent folders lets a download target a local path that does not
            // exist yet.
            new File(f.getParent()).mkdirs();
        }
        myos = new FileOutputStream(filename);
        mypb = pb;
    }

    public TheOutputStream(String filename, JLabel percent, long size) throws Exception {
        File f = new File(filename);
        if (f.getParent() != null) {
            new File(f.getParent()).mkdirs();
        }
        myos = new FileOutputStream(filename);
        percentRead = percent;
        this.size = size;
    }

    @Override
    public void close() throws IOException {
        myos.close();
    }

    public boolean Close() {
        try {
            myos.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void write(int c) throws IOException {
        // Single-byte writes are passed through without updating the count or the display.
        myos.write(c);
    }

    @Override
    public void write(byte[] b) throws IOException {
        myos.write(b);
        totalWrite += b.length;
        ShowProgress();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        myos.write(b, off, len);
        totalWrite += len;
        ShowProgress();
    }

    public void ShowProgress() {
        try {
            if (mypb != null) {
                mypb.setValue((int) (totalWrite));
            } else {
                int i;
                if (size > 0) {
                    // Multiplying before dividing keeps integer precision, and long arithmetic
                    // avoids overflow. Example: 512 of 2048 bytes shows 25. A size of 0 shows 0
                    // instead of dividing by zero.
                    i = (int) (totalWrite * 100 / size);
                } else {
                    i = 0;
                }

                percentRead.setText(Integer.toString(i));
            }

        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
