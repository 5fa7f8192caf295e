/*
 * Opens a listening TCP socket, plain or TLS, and hands each accepted connection to its own
 * thread. On that thread doAccept runs the TLS handshake and checks that the listener is still
 * open. init must succeed before run starts, because run and close use the socket that init
 * creates. run blocks in accept until close shuts the listener, which makes accept throw and ends
 * the loop. All status goes to standard output with one of the LOG_ constants appended to the
 * message.
 */
package com.obterel.Proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ServerSocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class MyServerSocket implements Runnable {

    public static final int LOG_ERROR = 0;
    public static final int LOG_WARN = 1;
    public static final int LOG_DEBUG = 2;
    public static final int LOG_INFO = 3;
    /**
     * File name of the Java keystore that holds the server key, looked up in a security directory
     * beside the working directory.
     */
    public static final String KEYSTORE = ".keystore";
    private int port;
    ServerSocket ssocket;
    int id;
    boolean usessl;

    MyServerSocket(int id) {
        this.id = id;
    }

    /**
     * Returns 0 when listening and -1 when the socket cannot be created or bound. Keystore and key
     * errors on the TLS path are thrown instead.
     */
    int init(int port, boolean usessl) throws Exception {
        this.usessl = usessl;
        this.port = port;

        if (!usessl) {

            try {
                ssocket = new ServerSocket();
                // Reuse is set before bind so the port can be bound again while earlier
                // connections on it are still in TIME_WAIT.
                ssocket.setReuseAddress(true);
                ssocket.bind(new InetSocketAddress(port));
            } catch (IOException e) {
                System.out.println("Create server socket exception, port=" + this.port + LOG_ERROR);
                return -1;
            }
        } else {

            if (initSSLServer() < 0) {
                return -1;
            }
        }

        System.out.println("Listening socket was opened, port=" + this.port + LOG_INFO);

        return 0;
    }

    /**
     * The keystore path is relative to the working directory: a working directory of /opt/app/bin
     * gives /opt/app/security/.keystore. Its password, also that of its key, is the system
     * property javax.net.ssl.keyStorePassword.
     */
    int initSSLServer() throws Exception {

        // If the password property is unset, getProperty returns null and toCharArray throws
        // NullPointerException out of init.
        char[] keystorepw = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();

        KeyStore keystore = KeyStore.getInstance("JKS");

        String defaultConfigFilePath = System.getProperty("user.dir");
        String keystorePath = defaultConfigFilePath + File.separator + ".." + File.separator + "security" + File.separator + KEYSTORE;
        try (FileInputStream keystoreIn = new FileInputStream(keystorePath)) {
            keystore.load(keystoreIn, keystorepw);
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keystore, keystorepw);

        SSLContext sslc = SSLContext.getInstance("TLS");
        // Only key managers are given; passing null for trust managers and the random source makes
        // the context use the defaults.
        sslc.init(kmf.getKeyManagers(), null, null);

        ServerSocketFactory ssf = sslc.getServerSocketFactory();

        try {
            // Binds on all interfaces. Only a failure at this step becomes -1; errors from loading
            // the keystore and initializing the context propagate.
            ssocket = ssf.createServerSocket(port);
        } catch (IOException e) {
            System.out.println("Create server socket exception, port=" + port + LOG_ERROR);

            return -1;
        }

        return 0;
    }

    /**
     * Runs on the per-connection thread. For TLS it forces server mode and completes the handshake
     * here, so a slow client holds only its own thread. The 60-second timeout set in run bounds
     * the handshake, and a timeout or any other failure closes the socket.
     */
    void doAccept(Socket sock) throws IOException {

        if (usessl) {
            SSLSocket ssl = (SSLSocket) sock;
            ssl.setUseClientMode(false);

            String szIP = sock.getInetAddress().getHostAddress();
            int remoteport = sock.getPort();
            try {
                System.out.println("New SSL Request...");

                boolean sslDebugMode = false;

                // debug code start
                if (sslDebugMode) {
                    String ensuites[] = ssl.getEnabledCipherSuites();
                    String good[] = new String[ensuites.length];
                    int j = 0;
                    for (int i = 0; i < ensuites.length; i++) {
                        if (!ensuites[i].contains("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA")) {
                            good[j++] = ensuites[i];
                        }
                    }

                    good = Arrays.copyOf(good, j);
                    ssl.setEnabledCipherSuites(good);

                    System.out.println("Enabling all available cipher suites...");

                    String suites[] = ssl.getSupportedCipherSuites();
                    ssl.setEnabledCipherSuites(suites);
                    for (int i = 0; i < suites.length; i++) {
                        System.out.println("Supported Cipher Suites[" + i + "]: " + suites[i]);
                    }

                    String enprotocols[] = ssl.getEnabledProtocols();

                    for (int i = 0; i < enprotocols.length; i++) {
                        System.out.println("Enabled Protocols[" + i + "]: " + enprotocols[i]);
                    }

                    ssl.addHandshakeCompletedListener(new MyHandshakeListener());
                }

                // startHandshake blocks until the handshake completes, or throws IOException when
                // it fails or a read times out.
                ssl.startHandshake();

                if (sslDebugMode) {
                    SSLSession sslsession = ssl.getSession();
                    System.out.println("Accept SSL request using cipher: " + sslsession.getCipherSuite() + ", protocol: " + sslsession.getProtocol() + LOG_DEBUG);
                }

                // If the listener was closed during the handshake, the connection is dropped even
                // though the handshake succeeded.
                if (ssocket.isClosed()) {
                    System.out.println("Listening socket has been closed, port=" + port + LOG_INFO);
                    sock.close();

                    return;
                }

                System.out.println("New SSL Request success");

            } catch (IOException e) {
                System.out.println("Listening socket handshake exception, port=" + port + ". RemoteIP=" + szIP + " RemotePort=" + remoteport + LOG_ERROR);

                sock.close();

                return;
            }

            System.out.println("Listening socket get accept, port=" + port + ". RemoteIP=" + szIP + " RemotePort=" + remoteport + LOG_DEBUG);
        }

        // Applies to both plain and TLS sockets: if close ran after accept, the accepted socket is
        // closed.
        if (ssocket.isClosed()) {
            System.out.println("Listening socket has been closed, port=" + port + LOG_INFO);
            sock.close();

            return;
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Each accepted socket gets a 60000 ms read timeout before its thread starts, so
                // the accept loop never waits on a handshake.
                final Socket socktmp = ssocket.accept();
                socktmp.setSoTimeout(60000);

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            doAccept(socktmp);
                        } catch (IOException e) {
                            System.out.println("MySocketServer doAccept exception" + LOG_ERROR);

                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        } catch (IOException e) {
            // Ends run; this happens when accept throws, as it does once close has shut the
            // listener.
            System.out.println("Service was closed, port=" + port + ". Message: " + e.getMessage() + LOG_INFO);
        }
    }

    /**
     * Closing the listener makes the blocked accept in run throw, ending that thread; connections
     * already accepted stay open.
     */
    public void close() {
        try {
            System.out.println("Listening socket was closed, port=" + port + LOG_INFO);
            ssocket.close();
        } catch (IOException e) {
            System.out.println("MySocketServer close error, port=" + port + ". Message: " + e.getMessage() + LOG_ERROR);
        }
    }

    class MyHandshakeListener implements HandshakeCompletedListener {

        @Override
        public void handshakeCompleted(HandshakeCompletedEvent e) {
            System.out.println("Handshake succesful!");
            System.out.println("Using cipher suite: " + e.getCipherSuite());
        }
    }
}
