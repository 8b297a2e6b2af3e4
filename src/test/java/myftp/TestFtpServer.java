/*
 * Start must run before any client connects, since it creates the server and the single user
 * account. Each Start makes a new temporary home folder and stores it in home. The tests read and
 * write that folder directly to place files and to check the results of client calls. Because the
 * port is fixed at 21, only one server can run at a time on the machine.
 */
package myftp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

// Apache FtpServer embedded on 127.0.0.1, port 21, with one user who may write in a new temporary home folder
public class TestFtpServer {

    public static final String USER = "tester";
    public static final String PASSWORD = "secret";
    public static File home;
    static FtpServer server;

    public static void Start() throws Exception {
        home = Files.createTempDirectory("myftp").toFile();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getPath());
        // WritePermission lets the user store, rename, delete and create folders, which the upload
        // and cleanup tests rely on.
        user.setAuthorities(List.of(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);

        ListenerFactory listener = new ListenerFactory();
        // Binding to loopback only matches the clients, which connect to localhost.
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(users);
        factory.addListener("default", listener.createListener());
        server = factory.createServer();
        server.start();
    }

    public static void Stop() {
        server.stop();
    }
}
