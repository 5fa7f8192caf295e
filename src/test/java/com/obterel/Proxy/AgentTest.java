/*
 * Exercises the proxy agent on loopback: helpers start tagged line-echo targets, reserve free
 * ports, and poll a port until it gives an expected first line. Each test drives CCProxyClass,
 * CCAgent, ProxySwitcher or MyServerSocket, then checks what answers on which port. Relay checks
 * go through await because listeners start and stop on their own threads. One test builds a
 * network namespace with bash and ip, and removes it in a finally block. Another points user.dir
 * and the keystore password property at a temporary keystore, then restores both.
 */
package com.obterel.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * The agent's jobs, through CCAgent and CCProxyClass as the program joins them, against loopback
 * targets that answer each line with their tag and the line.
 */
public class AgentTest
{
    static int freePort() throws IOException
    {
        // Port 0 lets the system pick a free port; the socket closes on return, so the number is
        // only known free at that moment and callers bind it afterwards.
        try(ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return s.getLocalPort();
        }
    }

    /**
     * Each accepted connection gets its own thread answering every line with the tag in front, so
     * target("A:") answers "one" with "A:one"; the listener is never closed.
     */
    static ServerSocket target(String tag) throws IOException
    {
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try
            {
                while(true)
                {
                    Socket s = ss.accept();
                    new Thread(() -> {
                        try(BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream())))
                        {
                            // readLine drops the line end, so a newline is added back; the loop
                            // ends when the client closes its side.
                            for(String line; (line = in.readLine()) != null; )
                                s.getOutputStream().write((tag + line + "\n").getBytes());
                        }
                        catch(IOException e) {}
                    }).start();
                }
            }
            catch(IOException e) {}
        }).start();
        return ss;
    }

    static Socket connect(int port) throws IOException
    {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        // The five-second read timeout turns a missing answer into an IOException instead of a
        // hung test.
        s.setSoTimeout(5000);
        return s;
    }

    /** Writes text and returns the first line of the answer. */
    static String say(Socket s, String text) throws IOException
    {
        s.getOutputStream().write(text.getBytes());
        // A fresh reader per call may buffer bytes past the first line and lose them, so callers
        // send one line and read its answer before sending more.
        return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    }

    /** Asks port on a new connection until the answer is want; "refused" when nothing listens. */
    static void await(int port, String text, String want) throws Exception
    {
        String got = null;
        // At most 50 tries with 100 ms pauses gives a port about five seconds to reach the wanted
        // answer.
        for(int i = 0; i < 50 && !want.equals(got); i++)
        {
            try(Socket s = connect(port))
            {
                // ConnectException, a subclass of IOException, is caught first and becomes
                // "refused" so a test can wait for a listener to close; other failures, such as a
                // read timeout, keep their text for the final assert.
                got = say(s, text);
            }
            catch(ConnectException e) { got = "refused"; }
            catch(IOException e) { got = e.toString(); }
            if(!want.equals(got))
                Thread.sleep(100);
        }
        assertEquals(want, got);
    }

    static void sh(String script) throws Exception
    {
        // A non-zero exit of the script fails the test; inheritIO puts its output in the test log.
        assertEquals(0, new ProcessBuilder("bash", "-c", script).inheritIO().start().waitFor());
    }

    static int startSwitcher() throws IOException
    {
        int port = freePort();
        ProxySwitcher sw = new ProxySwitcher(null, null);
        sw.init(port, 0);
        new Thread(sw).start();
        return port;
    }

    @Test
    public void agentRelaysEachConnectionToTarget() throws Exception
    {
        int target = target("A:").getLocalPort(), agent = freePort(), unused = freePort();
        // CCAgent registers closeAgent as a shutdown hook, so this agent runs until the JVM exits;
        // s1 still answers after s2 was used, so each client has its own relay.
        CCAgent.main(new String[] {"127.0.0.1", "" + target, "" + agent, "0", "0", "0", "127.0.0.1", "0", "0"});
        try(Socket s1 = connect(agent); Socket s2 = connect(agent))
        {
            assertEquals("A:one", say(s1, "one\n"));
            assertEquals("A:two", say(s2, "two\n"));
            assertEquals("A:again", say(s1, "again\n"));
        }

        // With three arguments CCAgent prints its usage and returns, so nothing may listen on the
        // spare port.
        CCAgent.main(new String[] {"127.0.0.1", "" + target, "" + unused});
        await(unused, "x\n", "refused");
    }

    @Test
    public void auxiliaryTunnelsRelayToSubHostOnTheirOwnPorts() throws Exception
    {
        // The sub host is a network-namespace test host, so that its ports don't clash with the
        // tunnels' listeners.
        String ns = "ccp" + ProcessHandle.current().pid(), sub = "10.213.77.2", get = "GET / HTTP/1.0\r\n\r\n";
        int aux0 = freePort(), aux1 = freePort();
        try
        {
            sh("ip netns add " + ns + " && ip link add " + ns + " type veth peer name sub netns " + ns
               + " && ip addr add 10.213.77.1/30 dev " + ns + " && ip link set " + ns + " up"
               + " && ip netns exec " + ns + " bash -c 'ip addr add " + sub + "/30 dev sub && ip link set sub up"
               + " && (python3 -m http.server " + aux0 + " --bind " + sub + " & python3 -m http.server " + aux1 + " --bind " + sub + " &) >/dev/null 2>&1'"
               + " && timeout 20 bash -c 'until echo >/dev/tcp/" + sub + "/" + aux0 + " && echo >/dev/tcp/" + sub + "/" + aux1 + "; do sleep 0.2; done' 2>/dev/null");
            CCProxyClass cc = new CCProxyClass();
            // aux0 and aux1 are both local listening ports and sub host ports, so a GET on
            // loopback aux0 must come back from the server on sub aux0.
            cc.loadProxy("127.0.0.1", 1, freePort(), aux0, aux1, 0, sub, 0, 0);
            await(aux0, get, "HTTP/1.0 200 OK");
            await(aux1, get, "HTTP/1.0 200 OK");
            cc.SwitchProxyClass(aux0);
            await(aux0, get, "HTTP/1.0 200 OK");
            cc.closeAgent();
        }
        finally
        {
            // Steps joined with ; each run even if an earlier one fails; deleting one end of a
            // veth pair removes both, and xargs -r skips kill when no process is left.
            sh("ip link del " + ns + "; ip netns pids " + ns + " | xargs -r kill; ip netns del " + ns);
        }
    }

    @Test
    public void switchPortMovesAgentPortToSubTargetOnce() throws Exception
    {
        int agent = freePort(), sw = freePort();
        CCProxyClass cc = new CCProxyClass();
        cc.loadProxy("127.0.0.1", target("A:").getLocalPort(), agent, 0, 0, 0, "127.0.0.1", target("B:").getLocalPort(), sw);
        await(agent, "x\n", "A:x");
        // Only opening and closing a connection on the switch port triggers the switch; the awaits
        // allow for it happening on another thread.
        connect(sw).close();
        await(agent, "x\n", "B:x");
        // The switch listener closes after its first use.
        await(sw, "x\n", "refused");
        cc.closeAgent();
    }

    @Test
    public void closeAgentClosesListenersAndRelayedConnections() throws Exception
    {
        int agent = freePort(), aux = freePort(), sw = freePort();
        CCProxyClass cc = new CCProxyClass();
        cc.loadProxy("127.0.0.1", target("A:").getLocalPort(), agent, aux, 0, 0, "127.0.0.1", target("B:").getLocalPort(), sw);
        try(Socket s = connect(agent))
        {
            assertEquals("A:x", say(s, "x\n"));
            cc.closeAgent();
            // -1 means the agent ended the relayed connection in order; an exception here fails
            // the test instead.
            assertEquals(-1, s.getInputStream().read());
        }
        Thread.sleep(1000);
        for(int port : new int[] {agent, aux, sw})
            await(port, "x\n", "refused");
        // A second closeAgent on a closed agent must not throw.
        cc.closeAgent();
    }

    @Test
    public void logQueueReceivesEachLine() throws Exception
    {
        ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
        int agent = freePort();
        CCProxyClass cc = new CCProxyClass();
        // The queue is set before loadProxy, and both the init and the close line must reach it,
        // each with the agent port.
        cc.setLogQueue(queue);
        cc.loadProxy("127.0.0.1", 1, agent, 0, 0, 0, "127.0.0.1", 0, 0);
        cc.closeAgent();
        assertTrue(queue.contains("ProxyServer Init@" + agent + " success"));
        assertTrue(queue.contains("ProxyServer@" + agent + " closed"));
    }

    @Test
    public void errorPaths() throws Exception
    {
        int target = target("A:").getLocalPort(), agent = freePort(), refusing = freePort();
        // Keeping the switch port taken checks that the agent still starts and relays when its
        // switch listener can't bind.
        try(ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            CCProxyClass cc = new CCProxyClass();
            cc.loadProxy("127.0.0.1", target, agent, 0, 0, 0, "127.0.0.1", 0, taken.getLocalPort());
            await(agent, "x\n", "A:x");
            cc.closeAgent();
            await(agent, "x\n", "refused");
        }

        CCProxyClass cc = new CCProxyClass();
        // Nothing binds refusing after freePort, so the connect to the target fails; after that
        // one client the agent's port must refuse.
        cc.loadProxy("127.0.0.1", refusing, agent, 0, 0, 0, "127.0.0.1", 0, 0);
        connect(agent).close();
        await(agent, "x\n", "refused");
    }

    @Test
    public void endProxyPageAnswersTheUrlSplitAcrossReads() throws Exception
    {
        try(Socket s = connect(startSwitcher()))
        {
            // The URL arrives in two writes 200 ms apart, so the switcher must join reads before
            // matching it.
            s.getOutputStream().write("GET /ccadmin/singlesignon".getBytes());
            Thread.sleep(200);
            s.getOutputStream().write(".do?ENDCCPROXY=true HTTP/1.1\r\n\r\n".getBytes());
            // readAllBytes returns only when the switcher closes, so the page must be followed by
            // a close.
            String page = new String(s.getInputStream().readAllBytes());
            assertTrue(page, page.startsWith("HTTP/1.1 200 OK") && page.contains("Loading ......"));
        }
        try(Socket s = connect(startSwitcher()))
        {
            s.getOutputStream().write("GET /ccadmin/".getBytes());
            // A bare /ccadmin/ prefix followed by end of input must be closed with no answer.
            s.shutdownOutput();
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    public void tlsListenerDropsAFailedHandshakeAndGoesOn() throws Exception
    {
        File dir = Files.createTempDirectory("ccproxy").toFile(), keystore = new File(dir, "security/" + MyServerSocket.KEYSTORE);
        sh("mkdir " + dir + "/bin " + dir + "/security && keytool -genkeypair -keyalg RSA -alias ccproxy -dname CN=localhost -storetype JKS -keystore " + keystore + " -storepass storepw -keypass storepw");
        String userDir = System.getProperty("user.dir");
        int port = freePort();
        MyServerSocket server = new MyServerSocket(1);
        // init runs with user.dir on bin, beside the security directory holding the keystore; the
        // finally block restores both properties for later tests.
        System.setProperty("user.dir", dir + "/bin");
        System.setProperty("javax.net.ssl.keyStorePassword", "storepw");
        try
        {
            assertEquals(0, server.init(port, true));
        }
        finally
        {
            System.setProperty("user.dir", userDir);
            System.clearProperty("javax.net.ssl.keyStorePassword");
        }
        new Thread(server).start();

        try(Socket plain = connect(port))
        {
            // Plain bytes are no TLS handshake; readAllBytes returns once the listener drops this
            // client.
            plain.getOutputStream().write("hello".getBytes());
            plain.getInputStream().readAllBytes();
        }
        Thread.sleep(500); // the listener's handling of the dropped client ends after the drop
        KeyStore trusted = KeyStore.getInstance("JKS");
        trusted.load(new FileInputStream(keystore), "storepw".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trusted);
        // The client trusts only the generated key, so a finished handshake shows the listener
        // still accepts after the failed one.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        try(SSLSocket tls = (SSLSocket) ctx.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port))
        {
            tls.setSoTimeout(5000);
            tls.startHandshake();
        }
        server.close();
    }
}
