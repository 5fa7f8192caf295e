/*
 * Listens on one local port and starts a ProxyUser thread for each accepted connection, handing it
 * the target address and a header text built from the routing type. init must run first: it stores
 * the routing fields and binds the listener, and run then accepts until the listener is gone.
 * usermap keeps every accepted socket so that close can shut them along with the listener;
 * checkSockets drops entries whose socket has closed. Logging and port switching go through the
 * owning CCProxyClass.
 */
package com.obterel.Proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProxyServer implements Runnable
{
    /**
     * Entries are added by doAccept and removed only by checkSockets, so closed sockets stay in
     * the map until that runs.
     */
    HashMap<Socket, ProxyUser> usermap              = new HashMap<>();
    int                 iVCT;                                           // 代理類型 1, 2, 3
    String              szDIP                       = "";
    int                 iDPT;
    String              szSubDIP                    = "";             //Target IP
    int                 iSubDPT;                                      //Target PORT
    String              szFSIP                      = "";             //For type2 & type3, first switch
    int                 iFSPT;                                        //For type2 & type3, first switch
    String              szSSIP                      = "";             //For type2 & type3, second switch
    int                 iSSPT;                                        //For type2 & type3, second switch
    String              szMSIP                      = "";             //For Type3 third switch.
    int                 iMSPT;                                        //For Type3 third switch.
    String              szProHeadText               = "";
    int                 proxyport                   = -1;
    /**
     * Counts accepted connections; the first user gets id 1.
     */
    int                 connect_id                  = 0;

    /**
     * Set only by init when flag is -1 and never reset; each switch builds a new ProxyServer.
     */
    boolean             specialCase                 = false;
    ServerSocket        ssocket;
    CCProxyClass        ccproxyhandle               = null;

    ProxyServer(CCProxyClass ccproxy)
    {
        ccproxyhandle                               = ccproxy;
    }

    /**
     * The main flow to start the PROXY engine.
     *
     * iVCT=1, 2, 3, means routing type; it selects which fields go into szProHeadText.
     *
     * Connections accepted on iPort are forwarded to szDIP:iDPT.
     * flag == -1 marks the special case passed on to ProxyUser.
     *
     * */
    public int init(int iVCT, String szDIP, int iDPT, String szFSIP, int iFSPT, String szSSIP, int iSSPT, String szMSIP, int iMSPT, int iPort, int flag, String szSubDIP, int iSubDPT)
    {
        try
        {
            this.szDIP          = szDIP;
            this.iDPT           = iDPT;
            // The first-switch address comes from szDIP and iDPT, not from the szFSIP and iFSPT
            // arguments, and doAccept hands this address to each ProxyUser.
            this.szFSIP         = szDIP;
            this.iFSPT          = iDPT;
            this.szSSIP         = szSSIP;
            this.iSSPT          = iSSPT;
            this.iVCT           = iVCT;
            this.szMSIP         = szMSIP;
            this.iMSPT          = iMSPT;
            this.szSubDIP       = szSubDIP;
            this.iSubDPT        = iSubDPT;
            this.proxyport      = iPort;

            if(flag == -1)
                specialCase     = true;

            // With iVCT = 1, szDIP hostA and iDPT 80, the header is VCT=1;DIP=hostA;DPT=80;. Any
            // other iVCT, such as the 10 that CCProxyClass passes, leaves the header empty.
            if(iVCT == 1)
                szProHeadText   = "VCT=" + iVCT + ";DIP=" + szDIP + ";DPT=" + iDPT + ";";
            else if(iVCT == 2)
                szProHeadText   = "VCT=" + iVCT + ";DIP=" + szDIP + ";DPT=" + iDPT + ";SSIP=" + szSSIP + ";SSPT=" + iSSPT + ";";
            else if(iVCT == 3)
                szProHeadText   = "VCT=" + iVCT + ";DIP=" + szDIP + ";DPT=" + iDPT + ";SSIP=" + szSSIP + ";SSPT="
                        + iSSPT + ";MSIP=" + szMSIP + ";MSPT=" + iMSPT + ";";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if(ccproxyhandle != null) {
                ccproxyhandle.AppendLog("ProxyServer Init: " + e.getMessage());
            }
            // -1 means the fields could not be set, -2 means the bind failed and ssocket is left
            // null, and 1 means success.
            return -1;
        }

        try
        {
            ssocket = new ServerSocket();
            ssocket.setReuseAddress(true);
            ssocket.bind(new InetSocketAddress(proxyport));
        } catch (IOException e)
        {
            ssocket = null;
            if(ccproxyhandle != null)
                ccproxyhandle.AppendLog("ProxyServer Init@" + proxyport + ", " + e.getMessage());
            return -2;
        }

        if(ccproxyhandle != null)
            ccproxyhandle.AppendLog("ProxyServer Init@" + proxyport + " success");

        return 1;
    }

    int doAccept(Socket sock) throws IOException
    {
        if (ssocket.isClosed())
        {
            sock.close();
            if(ccproxyhandle != null)
                ccproxyhandle.AppendLog("ProxyServer doAccept: socket is closed");

            return -1;
        }

        // Incremented only on the accept thread in run, so ids are unique within one listener.
        connect_id++;

        ProxyUser user  = new ProxyUser(ccproxyhandle, connect_id, this);

        // A ProxyUser that fails to init makes this return -1, and run then closes the whole
        // listener and every tracked socket.
        int i           = user.init(sock, szFSIP, iFSPT, szProHeadText, proxyport, specialCase);
        if (i < 0)
        {
            sock.close();
            if(ccproxyhandle != null)
                ccproxyhandle.AppendLog("ProxyServer doAccept: Failed to init ProxyUser");
            return -1;
        }

        usermap.put(sock, user);

        new Thread(user).start();

        return 0;
    }

    public void run()
    {
        // Loops until ssocket is null. close sets it to null, and the accept failure that follows
        // a close is logged before the condition is checked again. A null ssocket from a failed
        // init means the loop never runs.
        while(ssocket != null)
        {
            try
            {
                Socket asocket      = ssocket.accept();

                int i               = doAccept(asocket);
                if(i < 0)
                {
                    close();
                    break;
                }
            } catch (IOException ex)
            {
                if(ccproxyhandle != null)
                    ccproxyhandle.AppendLog("ProxyServer Run: " + ex.getMessage());
            }
        }
        if(ccproxyhandle != null)
            ccproxyhandle.AppendLog("ProxyServer Run@" + proxyport + " end");
    }

    public void close()
    {
        try
        {
            // The listener may be missing if init failed or close already ran
            if(ssocket != null)
                ssocket.close();
            ssocket             = null;

            // Only the user-side sockets are closed here, and their entries stay in usermap. An
            // IOException from one of them skips the remaining sockets and is logged.
            Iterator<Map.Entry<Socket, ProxyUser>> itr  = usermap.entrySet().iterator();

            Map.Entry<Socket, ProxyUser> entry;
            Socket usersocket;
            while (itr.hasNext())
            {
                entry           = itr.next();
                usersocket      = entry.getKey();
                usersocket.close();
            }

            if(ccproxyhandle != null)
                ccproxyhandle.AppendLog("ProxyServer@" + proxyport + " closed");
        }
        catch (IOException e)
        {
            e.printStackTrace();

            if(ccproxyhandle != null)
                ccproxyhandle.AppendLog("ProxyServer@" + proxyport + " closed, " + e.getMessage());
        }
    }

    /**
     * Removes entries through the iterator, which deletes from a HashMap during iteration without
     * a ConcurrentModificationException.
     */
    public void checkSockets()
    {
        Iterator<Map.Entry<Socket, ProxyUser>> itr  = usermap.entrySet().iterator();

        while (itr.hasNext())
        {
            Map.Entry<Socket, ProxyUser> entry = itr.next();
            Socket usersocket = entry.getKey();

            if(usersocket.isClosed())
            {
                itr.remove();
            }
        }
    }

    /**
     * Refer to ProxySwitcher.java
     * */
    public void SwitchProxyServer(int iPort)
    {
        // Requires the CCProxyClass handle. The switch may close this very server and replace it
        // with a new instance.
        ccproxyhandle.SwitchProxyClass(iPort);
    }
}
