/*
 * Stand-in for the app's update host: the served Apache FtpServer, serving a folder /update that
 * this class writes (version_passenger.xml with <version>, <name> and <log>, and the package it
 * names). One user, the one the app logs in as; its downloads are held to 64 KB/s, so that a
 * download can be seen going and be paused. StubServer.startFtp runs it.
 */
package server;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

public class UpdateFtp {
    public static final String USER = "YOUR_FTP_USER", PASSWORD = "YOUR_FTP_PASSWORD";
    public final File folder;
    public final UserManager users;
    private final FtpServer ftp;

    public UpdateFtp(int port) throws IOException, FtpException {
        File root = Files.createTempDirectory("update-ftp").toFile();
        folder = new File(root, "update");
        folder.mkdirs();
        PropertiesUserManagerFactory userFactory = new PropertiesUserManagerFactory();
        userFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        users = userFactory.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new TransferRatePermission(64 * 1024, 0)));
        users.save(user);
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        ftp = factory.createServer();
        ftp.start();
    }

    /** Offers version versionCode: writes version_passenger.xml and a package of size bytes, returned. */
    public File publish(int versionCode, int size) throws IOException {
        String name = "ganzhixing_passenger_" + versionCode + ".apk";
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n  <version>" + versionCode + "</version>\n  <name>"
                + name + "</name>\n  <log>版本 " + versionCode + "</log>\n</update>\n";
        Files.write(new File(folder, "version_passenger.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        byte[] bytes = new byte[size];
        new Random(versionCode).nextBytes(bytes);
        File apk = new File(folder, name);
        Files.write(apk.toPath(), bytes);
        return apk;
    }

    public void stop() {
        ftp.stop();
    }
}
