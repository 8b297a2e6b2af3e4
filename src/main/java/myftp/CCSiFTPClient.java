/*
 * Wraps the Apache Commons Net FTP client with connection setup, uploads, downloads, remote folder
 * creation, listings and empty-folder cleanup, and turns many library failures into
 * RemoteException or a boolean result. Connect picks a proxy from the OS settings, opens the
 * control connection and switches to passive mode. Login then sets binary transfers and puts the
 * timestamp formatter in GMT, so it must run before any method that sets remote modification
 * times. Uploads read through TheInputStream and downloads write through TheOutputStream, and both
 * can drive a Swing progress bar. The stored host, user and password let completePendingCommand
 * reconnect after a stalled transfer.
 */
package myftp;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class CCSiFTPClient extends FTPClient {

    /**
     * Outcome of the latest login or download. Login throws when it is false, and DownloadFile
     * returns it.
     */
    public boolean result = false;
    /**
     * PutFile checks this after the transfer. When it is set, the temporary ".upload" file is left
     * in place and is not renamed onto the destination.
     */
    public boolean abort = false;
    /**
     * Decides which separator LocalFileFormat produces, and through it how GetParentFolder and
     * GetFileName split paths.
     */
    public boolean windowsOS = System.getProperty("os.name").toLowerCase().startsWith("windows");
    private String host = null;
    private String user = null;
    private String pwd = null;
    /**
     * Message for the RemoteException thrown when a library call fails. Only the constructors that
     * take a host set it, to the host name followed by "not reachable".
     */
    public String eMessage = null;
    /**
     * Remote name that FTPUploadFile is storing, printed when completePendingCommand times out.
     */
    public String currentUploadFilename;
    /**
     * Formats timestamps as yyyyMMddHHmmss text for setModificationTime. Login switches it to GMT.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    Thread putThread = null;
    ErrorReporter reporter = null;
    int port = 21;
    int replyCode = -1;
    /**
     * Holds the start time in milliseconds until the watched command finishes, then holds how long
     * it took.
     */
    long elapsedTime;
    Proxy proxy = null;
    String version = "1.5";

    public CCSiFTPClient() {
    }

    /**
     * Records the host and chooses a proxy without opening a connection, so Connect and Login must
     * still be called.
     */
    public CCSiFTPClient(String hostName) {
        host = hostName;
        SetProxy(hostName);
        eMessage = String.format("'%s' not reachable", host);
    }

    /**
     * Connects and logs in at once. A refused login surfaces as the IOException thrown by Login.
     */
    public CCSiFTPClient(String hostName, String user, String password) throws Exception {
        eMessage = String.format("'%s' not reachable", hostName);
        Connect(hostName);
        Login(user, password);
    }

    /**
     * Same as the three-argument form, then attaches the reporter that receives SetFileDate
     * failures through ReportError.
     */
    public CCSiFTPClient(String hostName, String user, String password, ErrorReporter ereport) throws Exception {
        eMessage = String.format("'%s' not reachable", hostName);
        Connect(hostName);
        Login(user, password);
        reporter = ereport;
    }

    /**
     * After this, SetModifiedDate fails with RemoteException, because the formatter it needs has
     * been cleared.
     */
    public void dispose() {
        Disconnect();
        sdf = null;
        reporter = null;
        if (putThread != null) {
            putThread.interrupt();
            putThread = null;
        }
    }

    /**
     * Asks the operating system's proxy settings which proxy serves the host and takes the first
     * entry. Any failure, such as an unparsable URI or an empty list, falls back to a direct
     * connection. The choice is handed to the library so that a later connect uses it.
     */
    public void SetProxy(String hostName) {
        try {
            // Create an instance of the Proxy Search class
            ProxySearch proxySearch = new ProxySearch();
            proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
            ProxySelector myProxySelector = proxySearch.getProxySelector();
            
            List<Proxy> proxyList = myProxySelector.select(new URI(hostName));
            proxy = proxyList.get(0);
        } catch (Exception e) {
            proxy = Proxy.NO_PROXY;
        }
        super.setProxy(proxy);
    }

    public void Connect(String hostName) throws IOException, RemoteException {
        host = hostName;
        SetProxy(hostName);
        connect(host);
        // Passive mode has the client open the data connections to the server. These settings are
        // applied after connect, so they take effect for this session.
        enterLocalPassiveMode();
        setBufferSize(4096);
        setKeepAlive(true);
    }

    public boolean DeleteFile(String path) {
        try {
            return deleteFile(path);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean DeleteFolder(String path) {
        try {
            return removeDirectory(path);
        } catch (Exception e) {
            return false;
        }
    }

    public void Disconnect() {
        try {
            // Errors are swallowed, so this can be called on a connection that has already
            // dropped.
            logout();
            disconnect();
        } catch (Exception e) {
        }
    }

    public void Login(String user, String password) throws IOException {
        this.user = user;
        this.pwd = password;
        result = login(user, password);
        if (!result) {
            throw new IOException();
        }

        // Binary type keeps file bytes unchanged. GMT matches the UTC timestamps that the server's
        // modification-time command expects.
        setFileType(FTP.BINARY_FILE_TYPE);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Builds a tree of the remote folder and deletes, bottom up, the folders that hold nothing
     * else, adding one to the integer text of prog for each deletion. AddFolderList first puts a
     * placeholder root into the empty list, and the real entry for path sits in that root's child
     * list, hence get(2).get(0).
     */
    public int RemoveBlankFolders(String path, JLabel prog) {
        Vector list = new Vector();
        AddFolderList(list, path);

        return RemoveBlankFolders((Vector) ((Vector) list.get(2)).get(0), prog);
    }

    /**
     * Each entry is a Vector of remaining entry count, path and child entries. A child that
     * deleted itself returns a positive count, so this folder's count drops by one. Example:
     * folder A holds only empty folder B. B has count 0, is deleted and returns 1. A goes from 1
     * to 0, is deleted and returns 2. A folder that is not deleted returns 0, even if folders
     * below it were removed.
     */
    int RemoveBlankFolders(Vector vect, JLabel prog) {
        int counter = 0;
        for (Object v : (Vector) vect.get(2)) {
            int ct = RemoveBlankFolders((Vector)v, prog);

            if (ct > 0) {
                vect.set(0, (int) vect.get(0) - 1);
                counter += ct;
            }
        }
        
        // Removal is tried only when no entries remain. If removal fails, 0 is returned, so the
        // parent keeps its count.
        if (((int) vect.get(0)) == 0 && DeleteFolder((String) vect.get(1))) {
            // prog must hold integer text, or Integer.valueOf throws.
            prog.setText(Integer.toString(Integer.valueOf(prog.getText()) + 1));
            counter++;
            return counter;
        }
        return 0;
    }

    /**
     * Appends to the parent's child list an entry of entry count, path and child list, recursing
     * into subfolders first. On the top-level call the empty parent is filled with a placeholder
     * root so that it has a child list.
     */
    void AddFolderList(Vector parent, String path) {
        Vector folderEntry = new Vector();

        // Deleted before listing, so it does not count as an entry that keeps the folder from
        // being empty.
        DeleteFile(String.format("%s/.DS_Store", path));    // delete the ".DS_Store" file

        FTPFile[] files;
        try {
            files = listFiles(path);
        } catch (Exception e) {
            // If the listing fails, a dialog is shown and this folder is left out of the tree.
            JOptionPane.showMessageDialog(null, "Failed to get remote folder listing");
            return;
        }
        if (parent.size() == 0) {
            parent.add(1);
            parent.add(path);
            parent.add(new Vector());
        }

        folderEntry.add((int) Arrays.stream(files).filter(f -> !f.getName().equals(".") && !f.getName().equals("..")).count());   // entry count without "." and ".."
        folderEntry.add(path);
        folderEntry.add(new Vector());

        for (FTPFile f : files) {
            // Subfolders whose names start with a dot are not descended into but still count as
            // entries. Their parent's count therefore never reaches zero, and it is never removed.
            if (f.isDirectory() && !f.getName().startsWith(".")) {
                AddFolderList(folderEntry, String.format("%s/%s", path, f.getName()));
            }
        }

        ((Vector) parent.get(2)).add(folderEntry);
    }

    public void ReportError(String mess) {
        // With no reporter attached, messages are dropped.
        if (reporter != null) {
            reporter.ReportMessage(mess);
        }
    }

    public void SetModifiedDate(String filename, long lastmodified) throws RemoteException {
        try {
            // Backslashes become slashes, so Windows-style paths map to remote ones.
            setModificationTime(filename.replace('\\', '/'), sdf.format(new Date(lastmodified)));
        } catch (Exception e) {
            throw new RemoteException(eMessage);
        }
    }

    /**
     * Each stage, opening the local file, transferring and closing, throws RemoteException with
     * its own message.
     */
    public boolean DownloadFile(String source, String dest, JProgressBar pb) throws RemoteException {
        TheOutputStream os = null;

        try {
            os = new TheOutputStream(dest, pb);
        } catch (Exception e) {
            throw new RemoteException(String.format("Destination of Download '%s' couldn't be opened", dest));
        }

        try {
            result = retrieveFile(source, os);
        } catch (Exception e) {
            throw new RemoteException(String.format("Download '%s' failed", source));
        }

        try {
            os.close();
            return result;
        } catch (Exception e) {
            throw new RemoteException(String.format("Closing '%s' failed", dest));
        }
    }

    public boolean UploadFile(String sourceFile, String destFile, JProgressBar pb) throws RemoteException {
        boolean result;

        try {
            // The file is sent under a temporary ".upload" name, so the destination is replaced
            // only after the whole transfer succeeds.
            String ufile = RemoteFileFormat(String.format("%s.upload", destFile));

            // Skips the upload when a remote ".upload" file already has the source file's
            // modification time.
            if (SameFile(sourceFile, ufile)) {
                return true;
            }

            // CreateFolder also changes the working directory to the parent folder, so relative
            // names used later resolve there.
            CreateFolder(GetParentFolder(destFile));
            
            if (windowsOS) {
                // On Windows only the final name is normalized to forward slashes. The temporary
                // name already was.
                destFile = RemoteFileFormat(destFile);
                result = FTPUploadFile(sourceFile, ufile, pb);
            } else {
                result = FTPUploadFile(sourceFile, ufile, pb);
            }

            if (result) {
                try {
                    // The existing target is deleted first, with its result ignored, so the rename
                    // does not land on an existing file.
                    deleteFile(destFile);
                    result = rename(ufile, destFile);
                } catch (Exception e) {
                    result = false;
                    throw new RemoteException(String.format("Error renaming upload file '%s.upload'", destFile));
                }
            }
        } catch (Exception e) {
            throw new RemoteException(e);
        }

        return result;
    }

    /**
     * Uploads through the JDK's ftp URL handler on a separate connection, with the credentials
     * embedded in the URL. Afterwards this client's own connection sets the modification time.
     */
    public boolean URLUploadFile(String sourceFile, String destFile, JProgressBar pb) throws RemoteException {
        int n;
        int count = 0;
        byte buff[] = new byte[1024 * 8];
        String urlString = String.format("ftp://%s:%s@%s%s", user, pwd, host, destFile);
        
        try {
            URL outUrl = new URL(urlString);
            URLConnection outCon = outUrl.openConnection();
            outCon.setConnectTimeout(5000);
            outCon.setDoOutput(true);
            
            TheInputStream fis = new TheInputStream(sourceFile, pb);
            OutputStream out = outCon.getOutputStream();
            
            // Upload file
            while ((n = fis.read(buff)) != -1) {
                count += n;
                out.write(buff, 0, n);
                
                if (pb != null) {
                    pb.setValue(count);
                }
                
                // A NOOP on this client's control connection after each 8 KB chunk keeps it active
                // while the separate URL connection carries the data.
                sendNoOp();
            }
            out.close();
            
            // change last modified date
            SetModifiedDate(destFile, fis.lastModified);
            fis.close();
        } catch (SecurityException se) {
            throw new RemoteException(se);
        } catch (Exception e) {
            throw new RemoteException(e);
        }
        return true;
    }

    public boolean FTPUploadFile(String sourceFile, String destFile, JProgressBar pb) throws RemoteException {
        TheInputStream is = null;

        try {
            // Recorded so that the timeout message in completePendingCommand can name the file.
            currentUploadFilename = destFile;
            is = new TheInputStream(sourceFile, pb);
            // Removes any existing remote file first, and its result is ignored. The remote file
            // is then stamped with the local modification time.
            deleteFile(destFile);
            boolean result = storeFile(destFile, is);
            SetModifiedDate(destFile, is.lastModified);
            is.close();
            return result;
        } catch (IOException e) {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
            throw new RemoteException(String.format("'%s' : %s", destFile, e.getMessage()));
        }
    }

    /*
     Return filename at the end of the string seperated by / or \
     */
    public String GetFilename(String src) {
        String s = src.replace('\\', '/');

        if (s.lastIndexOf("/") < 0) {
            return s;
        } else {
            return s.substring(s.lastIndexOf("/") + 1);
        }
    }

    /**
     * True only when the local modification time in milliseconds equals the remote timestamp.
     * GetFileDate gives 0 for a missing remote file, so that compares unequal for any file with a
     * nonzero time.
     */
    public boolean SameFile(String source, String dest) {
        try {
            if (Files.getLastModifiedTime(new File(source).toPath()).toMillis() != GetFileDate(dest)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean PutFile(String source, String dest, long lastModified, JProgressBar pb) throws RemoteException {
        InputStream is;
        boolean result;

        try {
            is = new TheInputStream(source, pb);
            // The length is cast to int to fit setMaximum.
            int filesize = (int) new File(source).length();

            if (pb != null) {
                pb.setMaximum(filesize);
                SetProgressValue(pb, 0);
            }

            result = storeFile(dest + ".upload", is);
            is.close();
            // The ".upload" file is renamed only when the store succeeded and abort is not set.
            // Date failures are reported, not thrown.
            if (result && !abort) {
                result = rename(dest + ".upload", dest);
                if (result) {
                    SetFileDate(dest, lastModified);
                }
            }
            return result;
        } catch (Exception e) {
            throw new RemoteException(String.format("'%s' : %s", dest, e.getMessage()));
        }
    }

    public void SetProgressValue(JProgressBar pb, int val) {
        pb.setValue(val);
        // Paints the bar at once instead of queueing a repaint, so it updates even while the
        // calling thread is blocked in a transfer.
        pb.paintImmediately(0, 0, pb.getWidth(), pb.getHeight());
    }

    public void ShowComponent(JComponent c, boolean visible) {
        c.setVisible(visible);
    }

    public boolean Exists(String name) throws RemoteException {
        try {
            // A null result from the machine-readable listing means the server returned no entry
            // for the name.
            return mlistFile(name) != null;
        } catch (Exception e) {
            throw new RemoteException(eMessage);
        }
    }

    public String LocalFileFormat(String filename) {
        if (windowsOS) {
            return filename.replace('/', '\\');
        } else {
            return filename.replace('\\', '/');
        }
    }

    public String RemoteFileFormat(String filename) {
        return filename.replace('\\', '/');
    }

    public String GetParentFolder(String fname) {
        // LocalFileFormat turns both separators into the local one before searching, and the
        // position is reused on the original string because the replacement keeps its length.
        // Example: "a/b/c.txt" gives "a/b", and "c.txt" gives ".".
        int pos = LocalFileFormat(fname).lastIndexOf(System.getProperty("file.separator"));

        if (pos < 0) {
            return ".";
        } else {
            return fname.substring(0, pos);
        }
    }

    public String GetFileName(String fname) {
        // Same search as GetParentFolder, keeping the part after the last separator. Example:
        // "a/b/c.txt" gives "c.txt", and a name with no separator is returned whole.
        int pos = LocalFileFormat(fname).lastIndexOf(System.getProperty("file.separator"));

        if (pos >= 0) {
            pos++;
        } else {
            pos = 0;
        }

        return fname.substring(pos);
    }

    public long GetFileDate(String src) throws RemoteException {
        try {
            // Any failure, including a missing file whose listing is null, yields 0 instead of an
            // exception.
            return mlistFile(src).getTimestamp().getTimeInMillis();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Side effect: on success the working directory is left inside the created folder.
     */
    public boolean CreateFolder(String fileName) throws RemoteException, IOException {
        try {
            String fn = RemoteFileFormat(fileName);
            if (changeWorkingDirectory(fn)) {
                return true;
            }

            // An absolute path is walked from the root. A relative one is walked from the current
            // working directory.
            if (fn.startsWith("/")) {
                changeWorkingDirectory("/");
                fn = fn.substring(1);
            }

            String[] dir = fn.split("/");
            for (String d : dir) {
                // Each segment is created only when changing into it fails. Example: for "/a/b"
                // with only "/a" present, only "b" is made.
                if (!changeWorkingDirectory(d)) {
                    makeDirectory(d);
                    changeWorkingDirectory(d);
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    boolean FolderExists(String foldername) throws RemoteException {
        try {
            // On success this also changes the working directory to the folder.
            return changeWorkingDirectory(foldername);
        } catch (Exception e) {
            throw new RemoteException(eMessage);
        }
    }

    public FTPFile GetFile(String fname) throws RemoteException {
        try {
            return mlistFile(RemoteFileFormat(fname));
        } catch (IOException e) {
            throw new RemoteException(eMessage);
        }
    }

    public void GetFileListing(Vector list, String baseFolder, String folderToList, boolean recursive) throws RemoteException {
        FTPFile[] files;
        try {
            // The base and folder are joined without a separator, so the base must end with "/".
            // Example: base "/data/" and folder "in" list "/data/in". File x is added as
            // "/data/in/x", and subfolder s recurses with base "/data/in/" and folder "s".
            files = mlistDir(baseFolder + folderToList);
            int ct = 0;
            while (ct < files.length) {
                String name = GetFileName(files[ct].getName());
                // Skips dot-prefixed names, including "." and "..". A failure at any depth
                // surfaces as eMessage.
                if (name.startsWith(".")) {
                    ct++;
                } else if (files[ct].isDirectory() && recursive) {
                    GetFileListing(list, baseFolder + folderToList + "/", files[ct].getName(), recursive);
                    ct++;
                } else {
                    list.add(String.format("%s%s/%s", baseFolder, folderToList, files[ct].getName()));
                    ct++;
                }
            }
        } catch (Exception e) {
            throw new RemoteException(eMessage);
        }
    }

    public void GetFolderListing(Vector list, String baseFolder, String folderToList, boolean recursive) throws RemoteException {
        FTPFile[] files;
        try {
            files = mlistDir(baseFolder + folderToList);
            int ct = 0;
            while (ct < files.length) {
                String name = GetFileName(files[ct].getName());
                if (name.startsWith(".")) {
                    ct++;
                } else if (files[ct].isDirectory()) {
                    // A folder is added before its subfolders are listed, so parents come before
                    // their children.
                    list.add(String.format("%s%s/%s", baseFolder, folderToList, files[ct].getName()));
                    if (recursive) {
                        GetFolderListing(list, baseFolder + folderToList + "/", files[ct].getName(), recursive);
                    }
                    ct++;
                } else {
                    ct++;
                }
            }
        } catch (Exception e) {
            throw new RemoteException(eMessage);
        }
    }

    public String GetHost() {
        return host;
    }

    public String GetUser() {
        return user;
    }

    public boolean IsFolder(String name) throws RemoteException {
        try {
            // A missing name gives a null listing, whose failure surfaces as RemoteException.
            return mlistFile(name).isDirectory();
        } catch (Exception e) {
            throw new RemoteException(eMessage);
        }
    }

    /**
     * Unlike SetModifiedDate, failures go to the reporter instead of being thrown.
     */
    public void SetFileDate(String f, long date) {
        try {
            setModificationTime(f.replace('\\', '/'), sdf.format(new Date(date)));
        } catch (Exception e) {
            ReportError(String.format("'%s' : Failed to change last modified date", f));
        }
    }

    public void SendCompletePendingCommand() throws RemoteException {
        try {
            // Calls the library's version directly, so the override below is not entered again.
            super.completePendingCommand();
        } catch (Exception e) {
            throw new RemoteException(e);
        }
    }

    /**
     * Runs the library's wait for the final transfer reply on a separate thread and polls it every
     * 100 ms. After 100 polls, 10 seconds, the connection is rebuilt with the stored host and
     * credentials, and false is returned.
     */
    @Override
    public boolean completePendingCommand() {
        long wait = 0;
        elapsedTime = 0;
        try {
            Thread t = new Thread() {
                public void run() {
                    try {
                        // Because this goes through SendCompletePendingCommand, the thread runs
                        // the library's version and does not call this override recursively.
                        SendCompletePendingCommand();
                        elapsedTime = System.currentTimeMillis() - elapsedTime;
                    } catch (Exception e) {
                    }
                }
            };
            elapsedTime = System.currentTimeMillis();
            
            t.start();
            while (t.isAlive()) {
                Thread.sleep(100);
                wait += 100;
                
                if (wait < 10 * 1000) {
                    continue;
                }
System.out.println(String.format("At 'completePendingCommand' failed for file '%s'", currentUploadFilename));
                // After 10 seconds give up on the command and reconnect
                t.interrupt();
                disconnect();
                Connect(this.host);
                Login(this.user, this.pwd);
                // Returning false makes the caller treat the transfer as failed, even though the
                // new session is logged in.
                return false;
            }
        } catch (Exception e) {
System.out.println("An Exception happend");
System.out.println(e);
        }
        // Reached when the command finished in time, or after an exception during waiting or
        // reconnecting. The result is whether the last reply code is a positive completion.
        return FTPReply.isPositiveCompletion(getReplyCode());
    }
}
