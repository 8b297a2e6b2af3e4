/*
 * Runs the client end to end outside JUnit, against the same embedded server the tests use. It
 * needs a local file path as its first argument. It prints the upload result with its progress,
 * the listing, and the download result. Finally it prints both file sizes, so a matching size
 * shows the round trip kept every byte. Client errors are printed with an Error prefix rather than
 * stopping the run.
 */
package myftp;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JProgressBar;

// An example for callers: uploads the file named by the first argument to the embedded server, lists it and downloads it back
public class Example {

    public static void main(String[] args) throws Exception {
        TestFtpServer.Start();
        CCSiFTPClient client = new CCSiFTPClient("localhost", TestFtpServer.USER, TestFtpServer.PASSWORD, new ErrorReporter() {
            @Override
            public void ReportMessage(String s) {
                System.out.println("Error: " + s);
            }
        });

        File source = new File(args[0]);
        String remote = "/example/" + source.getName();
        JProgressBar bar = new JProgressBar();
        boolean uploaded = client.UploadFile(source.getPath(), remote, bar);
        System.out.println(String.format("Uploaded %s to %s: %s, progress %d of %d", source, remote, uploaded, bar.getValue(), bar.getMaximum()));

        // A non-recursive listing of /example, which should hold just the uploaded file.
        Vector list = new Vector();
        client.GetFileListing(list, "/", "example", false);
        System.out.println("Listing of /example: " + list);

        // The download subfolder does not exist yet; DownloadFile creates missing local folders.
        File copy = new File(Files.createTempDirectory("myftp-example").toFile(), "download/" + source.getName());
        // The same bar is reused, and the outcome is read from client.result instead of the return
        // value.
        client.DownloadFile(remote, copy.getPath(), bar);
        System.out.println(String.format("Downloaded to %s: %s, progress %d of %d", copy, client.result, bar.getValue(), bar.getMaximum()));
        System.out.println(String.format("Size of %s: %d, of the download: %d", source, source.length(), copy.length()));

        // The session is disposed before the server it talks to is stopped.
        client.dispose();
        TestFtpServer.Stop();
    }
}
