/*
 * Carries the target-to-user direction of one proxied connection. init connects to the target and
 * returns the stream the caller writes user data into. run copies whatever the target sends into
 * the user's stream until either side ends. close half-closes the user socket and closes the
 * target socket, recording why in _closeReason and logging it through the owning ProxyUser's root
 * handle.
 */
package com.obterel.Proxy;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class ProxyClient implements Runnable
{
    static final int            SOCKETBUFFERSIZE                    = 4096;
    Socket                      mysocket;
    DataInputStream             mydin;
    OutputStream                myos;
    OutputStream                useros;
    byte[]                      buffer;
    ProxyUser                   proxyuser;
    boolean                     bconnect    = false;
    int                         localPort;
    public String _closeReason = "";

    /**
     * Returns the target socket's output stream, or null when the connection cannot be opened;
     * check for null before starting run.
     */
    public OutputStream init(ProxyUser pUser, OutputStream os, String host, int port, String szInit)
    {
        _closeReason = "";
        proxyuser       = pUser;
        useros          = os;

        try
        {
            mysocket    = new Socket(host, port);
            mydin       = new DataInputStream(new BufferedInputStream(mysocket.getInputStream()));
            myos        = mysocket.getOutputStream();
            buffer      = new byte[SOCKETBUFFERSIZE];
            localPort   = mysocket.getLocalPort();
        }
        catch (Exception e)
        {
            System.err.println(e);
            mysocket    = null;
            bconnect    = false;

            return null;
        }

        bconnect        = true;

        return myos;
    }

    /**
     * Returns len when written, 0 once the user stream is gone, and -1 after a write failure,
     * which also closes both sides with flag 0. Locking on useros keeps writes apart from
     * closeUser.
     */
    public synchronized int sendData(byte[] inbuf, int pos, int len)
    {
        if(useros == null)
            return 0;

        synchronized (useros)
        {
            try
            {
                useros.write(inbuf, pos, len);
                useros.flush();
            }
            catch (IOException e)
            {
                close(0);
                return -1;
            }

            return len;
        }
    }

    private synchronized void closeConnection(int flag)
    {
        if (mysocket == null)
        {
            return;
        }

        try
        {
            mysocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mysocket                        = null;
        bconnect                        = false;
    }

    private synchronized void closeUser()
    {
        if(useros == null)
        {
            return;
        }

        synchronized (useros)
        {
            try {
                // Sets the user's reason only if none was recorded, so the first side to close
                // keeps its explanation.
                if(proxyuser != null && proxyuser._closeReason == "")
                    proxyuser._closeReason = ", by target link";
                useros              = null;
                if(proxyuser.mysocket != null)
                    proxyuser.mysocket.shutdownOutput();

            } catch (IOException e) {}
        }
    }

    /**
     * flag tells who closed: 0 a failed write, 1 the read loop ending, 2 a read error. It appears
     * only in the log text.
     */
    public void close(int flag)
    {
        closeUser();

        closeConnection(flag);

        if(_closeReason == "")
            _closeReason = ", by action#" + flag;
        if(proxyuser._rootClass != null)
            proxyuser._rootClass.AppendLog("[ProxyUser][ProxyClient] Downlink#" + proxyuser._connectid + " closed" + _closeReason);
    }

    public void run()
    {
        if(proxyuser._rootClass != null)
            proxyuser._rootClass.AppendLog("[ProxyUser][ProxyClient] Downlink#" + proxyuser._connectid + " begin");
        try
        {
            int len;
            // read returns -1 at end of stream and never 0 with a 4096-byte buffer. The loop runs
            // until the target closes, a read fails, or the user stream is gone.
            while((len = mydin.read(buffer)) > 0)
            {
                if(useros == null)
                    break;
                sendData(buffer, 0, len);
            }
            if(len <= 0 && _closeReason == "")
                _closeReason = ", by target";
            close(1);
        } catch (IOException e)
        {
            close(2);
        }

        if(proxyuser._rootClass != null)
            proxyuser._rootClass.AppendLog("[ProxyUser][ProxyClient] Downlink#" + proxyuser._connectid + " end" + _closeReason);
    }
}
