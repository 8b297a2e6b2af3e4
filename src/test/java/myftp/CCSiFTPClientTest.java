/*
 * Tests CCSiFTPClient against the embedded FTP server, which starts once before all tests and
 * stops after them. Each test gets a new logged-in client that is disposed when the test ends. The
 * fixtures write the same 90000-byte pattern to local temporary files and straight into the
 * server's home folder, with the fixed time DATE. Content and date checks can therefore compare
 * against DATA and DATE. All tests share one server home, so each test uses its own remote paths.
 */
package myftp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CCSiFTPClientTest {

    /**
     * Filled once in StartServer before any test reads it, so every fixture file has the same
     * content.
     */
    static final byte[] DATA = new byte[90000];
    /**
     * A whole number of seconds, so it survives the server's second-precision times unchanged.
     */
    static final long DATE = 1700000000000L;

    @Rule
    public TemporaryFolder local = new TemporaryFolder();
    CCSiFTPClient client;
    /**
     * Last message given to the ErrorReporter; null until the client reports something, and fresh
     * for each test because JUnit builds a new instance per test method.
     */
    String reported;

    @BeforeClass
    public static void StartServer() throws Exception {
        // The byte cast wraps the index, so the content repeats 0 to 255; for example, index 300
        // holds 44.
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) i;
        }
        TestFtpServer.Start();
    }

    @AfterClass
    public static void StopServer() {
        TestFtpServer.Stop();
    }

    @Before
    public void ConnectClient() throws Exception {
        // This constructor connects and logs in at once, as ConnectAndLogin confirms, so every
        // test starts with a live session.
        client = new CCSiFTPClient("localhost", TestFtpServer.USER, TestFtpServer.PASSWORD, new ErrorReporter() {
            @Override
            public void ReportMessage(String s) {
                reported = s;
            }
        });
    }

    @After
    public void DisposeClient() {
        client.dispose();
    }

    /**
     * Creates the file in the per-test temporary folder, fills it with DATA and backdates it;
     * newFile throws on a name already made, so each name appears once per test.
     */
    String LocalFile(String name, long lastModified) throws IOException {
        File f = local.newFile(name);
        Files.write(f.toPath(), DATA);
        f.setLastModified(lastModified);
        return f.getPath();
    }

    File Remote(String path) {
        return new File(TestFtpServer.home, path);
    }

    /**
     * Writes through the local file system rather than FTP, making parent folders first so nested
     * paths such as del/full/f.bin work.
     */
    void ServerFile(String path) throws IOException {
        Remote(path).getParentFile().mkdirs();
        Files.write(Remote(path).toPath(), DATA);
        Remote(path).setLastModified(DATE);
    }

    byte[] Read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void ConnectAndLogin() throws Exception {
        assertEquals("localhost", client.GetHost());
        assertEquals(TestFtpServer.USER, client.GetUser());
        // A new client is expected to use passive mode without a proxy.
        assertEquals(FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE, client.getDataConnectionMode());
        assertEquals(Proxy.NO_PROXY, client.getProxy());
        // A wrong password makes the three-argument constructor throw instead of returning an
        // unlogged client.
        assertThrows(IOException.class, () -> new CCSiFTPClient("localhost", TestFtpServer.USER, "wrong"));

        // The no-argument constructor leaves connecting and logging in to the caller, in that
        // order.
        CCSiFTPClient other = new CCSiFTPClient();
        other.Connect("localhost");
        other.Login(TestFtpServer.USER, TestFtpServer.PASSWORD);
        assertTrue(other.sendNoOp());
        other.Disconnect();
        assertFalse(other.isConnected());
    }

    @Test
    public void UploadFileMakesFoldersAndRenames() throws Exception {
        JProgressBar bar = new JProgressBar();
        // The upload creates the missing /up/a/b folders, and the bar ends at the byte count.
        assertTrue(client.UploadFile(LocalFile("up.bin", DATE), "/up/a/b/up.bin", bar));
        assertEquals(DATA.length, bar.getValue());
        assertArrayEquals(DATA, Read(Remote("up/a/b/up.bin")));
        // The upload goes through a temporary name ending in .upload, which is gone after the
        // rename.
        assertFalse(Remote("up/a/b/up.bin.upload").exists());
        assertEquals(DATE, client.GetFileDate("/up/a/b/up.bin"));

        // a name without a folder goes to the current folder, /up/a/b after the upload above
        assertTrue(client.UploadFile(LocalFile("plain.bin", DATE), "plain.bin", null));
        assertArrayEquals(DATA, Read(Remote("up/a/b/plain.bin")));
        // a rename onto a folder fails; a missing local file throws
        ServerFile("up/taken/f.bin");
        // The target /up/taken is an existing folder, so the final rename fails and the call
        // returns false.
        assertFalse(client.UploadFile(LocalFile("taken.bin", DATE), "/up/taken", null));
        // A missing local file throws RemoteException rather than returning false.
        assertThrows(RemoteException.class, () -> client.UploadFile(local.getRoot() + "/missing.bin", "/up/missing.bin", null));
    }

    @Test
    public void FTPUploadFileKeepsDate() throws Exception {
        assertTrue(client.FTPUploadFile(LocalFile("direct.bin", DATE), "/direct.bin", null));
        assertArrayEquals(DATA, Read(Remote("direct.bin")));
        assertEquals(DATE, client.GetFileDate("/direct.bin"));
        assertThrows(RemoteException.class, () -> client.FTPUploadFile(local.getRoot() + "/missing.bin", "/missing.bin", null));
        // the server answers a store into a missing folder with a negative final reply
        assertFalse(client.FTPUploadFile(local.newFile("empty.bin").getPath(), "/nofolder/empty.bin", null));
    }

    @Test
    public void PutFileSetsGivenDate() throws Exception {
        JProgressBar bar = new JProgressBar();
        // The given time, one minute before DATE, is applied to the remote file instead of the
        // local file's time.
        assertTrue(client.PutFile(LocalFile("put.bin", DATE), "/put.bin", DATE - 60000, bar));
        // PutFile sets the bar's maximum to the file size itself.
        assertEquals(DATA.length, bar.getMaximum());
        assertArrayEquals(DATA, Read(Remote("put.bin")));
        assertFalse(Remote("put.bin.upload").exists());
        assertEquals(DATE - 60000, client.GetFileDate("/put.bin"));
        // this server does not rename over an existing file: a second put returns false and keeps the old date
        assertFalse(client.PutFile(LocalFile("again.bin", DATE), "/put.bin", DATE, null));
        assertEquals(DATE - 60000, client.GetFileDate("/put.bin"));
    }

    @Test
    public void URLUploadFileKeepsDate() throws Exception {
        JProgressBar bar = new JProgressBar();
        assertTrue(client.URLUploadFile(LocalFile("url.bin", DATE), "/url.bin", bar));
        assertEquals(DATA.length, bar.getValue());
        assertArrayEquals(DATA, Read(Remote("url.bin")));
        assertEquals(DATE, client.GetFileDate("/url.bin"));
    }

    @Test
    public void DownloadFileMakesFolders() throws Exception {
        ServerFile("down.bin");
        String dest = local.getRoot() + "/new/folder/down.bin";
        // Unlike the upload tests, this bar's maximum is preset to the expected size.
        JProgressBar bar = new JProgressBar(0, DATA.length);
        assertTrue(client.DownloadFile("/down.bin", dest, bar));
        // The result field mirrors the returned value, here and for the failed download below.
        assertTrue(client.result);
        assertEquals(DATA.length, bar.getValue());
        assertArrayEquals(DATA, Files.readAllBytes(Paths.get(dest)));

        assertFalse(client.DownloadFile("/missing.bin", local.getRoot() + "/missing.bin", null));
        assertFalse(client.result);
    }

    @Test
    public void OutputStreamShowsPercent() throws Exception {
        ServerFile("percent.bin");
        JLabel label = new JLabel();
        // The stream is told the total size, so after all 90000 bytes the label reads 100 percent.
        TheOutputStream os = new TheOutputStream(local.getRoot() + "/percent.bin", label, DATA.length);
        assertTrue(client.retrieveFile("/percent.bin", os));
        os.close();
        assertEquals("100", label.getText());
    }

    @Test
    public void DeleteFileAndFolder() throws Exception {
        ServerFile("del/full/f.bin");
        Remote("del/empty").mkdirs();
        // Deleting a folder that still holds a file returns false.
        assertFalse(client.DeleteFolder("/del/full"));
        assertTrue(client.DeleteFolder("/del/empty"));
        assertFalse(Remote("del/empty").exists());
        assertTrue(client.DeleteFile("/del/full/f.bin"));
        assertFalse(Remote("del/full/f.bin").exists());
        // A second delete of the same file returns false instead of throwing.
        assertFalse(client.DeleteFile("/del/full/f.bin"));
    }

    @Test
    public void RemoveBlankFoldersDeepestFirst() throws Exception {
        Remote("rb/a").mkdirs();
        Remote("rb/b/c").mkdirs();
        ServerFile("rb/d/keep.txt");
        JLabel label = new JLabel("0");
        // The label counts the removed folders a, c and then b, which makes 3, while the call
        // returns 0 and rb stays because d still holds a file.
        assertEquals(0, client.RemoveBlankFolders("/rb", label));
        assertEquals("3", label.getText());
        assertFalse(Remote("rb/a").exists() || Remote("rb/b").exists());
        assertTrue(Remote("rb/d/keep.txt").exists());

        Remote("rb2/x/y").mkdirs();
        Remote("rb2/z").mkdirs();
        label.setText("0");
        // Here y, x, z and rb2 itself all go, so the return value and the label both read 4.
        assertEquals(4, client.RemoveBlankFolders("/rb2", label));
        assertEquals("4", label.getText());
        assertFalse(Remote("rb2").exists());

        // the server refuses to remove the session's current folder: it and its parent stay, uncounted
        Remote("rb3/e").mkdirs();
        client.changeWorkingDirectory("/rb3/e");
        label.setText("0");
        assertEquals(0, client.RemoveBlankFolders("/rb3", label));
        assertEquals("0", label.getText());
        assertTrue(Remote("rb3/e").exists());
    }

    @Test
    public void CreateFolderMakesEveryLevel() throws Exception {
        Remote("made").mkdirs();
        // Only made exists beforehand, so both x and y must be created.
        assertTrue(client.CreateFolder("/made/x/y"));
        assertTrue(Remote("made/x/y").isDirectory());
        // a relative path is made under the current folder, /made/x/y after the call above
        assertTrue(client.CreateFolder("rel/z"));
        assertTrue(Remote("made/x/y/rel/z").isDirectory());
    }

    @Test
    public void LookUpEntries() throws Exception {
        ServerFile("look/f.bin");
        assertTrue(client.Exists("/look/f.bin"));
        assertFalse(client.Exists("/look/missing.bin"));
        assertTrue(client.IsFolder("/look"));
        assertFalse(client.IsFolder("/look/f.bin"));
        assertTrue(client.FolderExists("/look"));
        assertFalse(client.FolderExists("/look/f.bin"));
        assertEquals(DATA.length, client.GetFile("/look/f.bin").getSize());
        assertEquals(DATE, client.GetFileDate("/look/f.bin"));
        // A missing file gives 0 rather than throwing.
        assertEquals(0, client.GetFileDate("/look/missing.bin"));
        // Both local files hold the same bytes, so the one-second difference in time alone makes
        // the second comparison false.
        assertTrue(client.SameFile(LocalFile("same.bin", DATE), "/look/f.bin"));
        assertFalse(client.SameFile(LocalFile("newer.bin", DATE + 1000), "/look/f.bin"));
    }

    @Test
    public void ListFilesAndFolders() throws Exception {
        ServerFile("ls/f1");
        ServerFile("ls/.hidden");
        ServerFile("ls/sub/f2");
        Remote("ls/sub/deep").mkdirs();
        Vector<String> list = new Vector<>();
        // Non-recursive listing returns files and subfolder paths but skips the dot file. Sorting
        // is needed because the server's order is not fixed.
        client.GetFileListing(list, "/", "ls", false);
        Collections.sort(list);
        assertEquals(List.of("/ls/f1", "/ls/sub"), list);
        list.clear();
        // Recursive listing returns only files, so sub is replaced by its file f2 and the empty
        // deep folder adds nothing.
        client.GetFileListing(list, "/", "ls", true);
        Collections.sort(list);
        assertEquals(List.of("/ls/f1", "/ls/sub/f2"), list);
        list.clear();
        client.GetFolderListing(list, "/", "ls", false);
        assertEquals(List.of("/ls/sub"), list);
        list.clear();
        // Recursive folder listing adds the nested deep folder after sub.
        client.GetFolderListing(list, "/", "ls", true);
        Collections.sort(list);
        assertEquals(List.of("/ls/sub", "/ls/sub/deep"), list);
    }

    @Test
    public void SetDatesAndReportFailure() throws Exception {
        ServerFile("date.bin");
        // The server keeps whole seconds, so DATE + 60500 reads back as DATE + 60000.
        client.SetModifiedDate("/date.bin", DATE + 60500);
        assertEquals(DATE + 60000, client.GetFileDate("/date.bin"));
        client.SetFileDate("/date.bin", DATE + 120000);
        assertEquals(DATE + 120000, client.GetFileDate("/date.bin"));
        assertNull(reported);

        // After the session is dropped, SetModifiedDate throws, while SetFileDate catches the
        // failure and reports it in the format checked below.
        client.disconnect();
        assertThrows(RemoteException.class, () -> client.SetModifiedDate("/date.bin", DATE));
        client.SetFileDate("/date.bin", DATE);
        assertEquals("'/date.bin' : Failed to change last modified date", reported);
    }

    @Test
    public void PathHelpers() {
        // GetFilename splits on both separators, so the backslash before b is handled too.
        assertEquals("c.txt", client.GetFilename("a\\b/c.txt"));
        assertEquals("c.txt", client.GetFileName("/a/b/c.txt"));
        assertEquals("/a/b", client.GetParentFolder("/a/b/c.txt"));
        // Backslashes become forward slashes in both formats.
        assertEquals("a/b/c", client.LocalFileFormat("a\\b/c"));
        assertEquals("a/b/c", client.RemoteFileFormat("a\\b/c"));
    }
}
