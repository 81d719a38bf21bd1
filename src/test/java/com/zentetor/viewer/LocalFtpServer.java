package com.zentetor.viewer;

import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The served Apache FtpServer on 127.0.0.2, at FtpController's port 21: the server of the user's
 * FTP settings (Server 127.0.0.2) and the sample server ftp.example (src/test/resources/hosts). It
 * serves one folder to the account given and to the sample account as FTPManager names it, whose
 * category folders (/samples/, /building/, ...) are that folder's.
 */
public final class LocalFtpServer {

    private LocalFtpServer() {
    }

    public static FtpServer start(String folder, String user, String password) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.2");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        for (String[] account : new String[][] { { user, password }, { "samplesuser", "<FTP_PASSWORD>" } }) {
            BaseUser base = new BaseUser();
            base.setName(account[0]);
            base.setPassword(account[1]);
            base.setHomeDirectory(folder);
            base.setAuthorities(Collections.singletonList(new WritePermission()));
            users.save(base);
        }
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }
}
