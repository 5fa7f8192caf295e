package com.obterel.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;

/**
 * The agent's jobs, through CCAgent and CCProxyClass as the program joins them, against loopback
 * targets that answer each line with their tag and the line.
 */
public class AgentTest
{
    static int freePort() throws IOException
    {
        try(ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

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
        s.setSoTimeout(5000);
        return s;
    }

    /** Writes text and returns the first line of the answer. */
    static String say(Socket s, String text) throws IOException
    {
        s.getOutputStream().write(text.getBytes());
        return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    }

    /** Asks port on a new connection until the answer is want; "refused" when nothing listens. */
    static void await(int port, String text, String want) throws Exception
    {
        String got = null;
        for(int i = 0; i < 50 && !want.equals(got); i++)
        {
            try(Socket s = connect(port))
            {
                got = say(s, text);
            }
            catch(ConnectException e) { got = "refused"; }
            catch(IOException e) { got = e.toString(); }
            if(!want.equals(got))
                Thread.sleep(100);
        }
        assertEquals(want, got);
    }

    @Test
    public void agentRelaysEachConnectionToTarget() throws Exception
    {
        int target = target("A:").getLocalPort(), agent = freePort(), unused = freePort();
        CCAgent.main(new String[] {"127.0.0.1", "" + target, "" + agent, "0", "0", "0", "127.0.0.1", "0", "0"});
        try(Socket s1 = connect(agent); Socket s2 = connect(agent))
        {
            assertEquals("A:one", say(s1, "one\n"));
            assertEquals("A:two", say(s2, "two\n"));
            assertEquals("A:again", say(s1, "again\n"));
        }

        CCAgent.main(new String[] {"127.0.0.1", "" + target, "" + unused});
        await(unused, "x\n", "refused");
    }

    @Test
    public void switchPortMovesAgentPortToSubTargetOnce() throws Exception
    {
        int agent = freePort(), sw = freePort();
        CCProxyClass cc = new CCProxyClass();
        cc.loadProxy("127.0.0.1", target("A:").getLocalPort(), agent, 0, 0, 0, "127.0.0.1", target("B:").getLocalPort(), sw);
        await(agent, "x\n", "A:x");
        connect(sw).close();
        await(agent, "x\n", "B:x");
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
            assertEquals(-1, s.getInputStream().read());
        }
        Thread.sleep(1000);
        for(int port : new int[] {agent, aux, sw})
            await(port, "x\n", "refused");
        cc.closeAgent();
    }

    @Test
    public void logQueueReceivesEachLine() throws Exception
    {
        ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
        int agent = freePort();
        CCProxyClass cc = new CCProxyClass();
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
        try(ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            CCProxyClass cc = new CCProxyClass();
            cc.loadProxy("127.0.0.1", target, agent, 0, 0, 0, "127.0.0.1", 0, taken.getLocalPort());
            await(agent, "x\n", "A:x");
            cc.closeAgent();
            await(agent, "x\n", "refused");
        }

        CCProxyClass cc = new CCProxyClass();
        cc.loadProxy("127.0.0.1", refusing, agent, 0, 0, 0, "127.0.0.1", 0, 0);
        connect(agent).close();
        await(agent, "x\n", "refused");
    }
}
