/*
 * Starts, retargets and stops a set of TCP forwarding listeners, and gathers their log lines.
 * loadProxy saves its arguments in fields, then starts the agent ProxyServer on iAgentPT toward
 * szDIP:iDPT, an optional ProxySwitcher on iSwitchPT, and up to three auxiliary ProxyServers, each
 * on its own thread. SwitchProxyClass is reached through ProxyServer.SwitchProxyServer and
 * rebuilds one listener from the saved fields. closeAgent closes every listener still set and
 * clears its field. Both methods are synchronized on this object, so a switch and a shutdown never
 * interleave.
 */
package com.obterel.Proxy;

import java.util.concurrent.ConcurrentLinkedQueue;

public class CCProxyClass implements CCProxy
{
    /**
     * Replaced by SwitchProxyClass and cleared by closeAgent; once it is null, every later switch
     * returns at once.
     */
    private ProxyServer         proxysvr = null;        //CC agent network listener

    //以下為代理目標的設定值
    private ProxyServer         addproxy0 = null;       //每一個proxy都各自負責跟目標做連接，因此這邊的三行代表可以同時讓
    private ProxyServer         addproxy1 = null;       //CC啟動3條到目的端建立的隧道
    private ProxyServer         addproxy2 = null;

    private ProxySwitcher       proxyswitcher = null;   //Listens on iSwitchPT for "switch" requests to the agent port.

    private int                 iAgentPT = 0;           //CC Server                 ( Server= CCServer )
    private int                 iAddPT0 = 0;            //auxliary proxy port       ( Server= CCServer )
    private int                 iAddPT1 = 0;            //auxliary proxy port       ( Server= CCServer )
    private int                 iAddPT2 = 0;            //auxliary proxy port       ( Server= CCServer )

    private int                 iDPT = 0;
    private int                 iSubDPT = 0;
    private int                 iSwitchPT = 0;          //自定port, 用來讓請求Switch target proxy的人連進來使用

    private String              szDIP = "";
    private String              szSubDIP = "";

    /**
     * Optional sink set by setLogQueue; when it is null, log lines go only to standard output. The
     * concurrent queue lets listener threads add lines without a lock.
     */
    private ConcurrentLinkedQueue<String> _logQueueFromProxy        = null;

    public void setLogQueue(ConcurrentLinkedQueue<String> logQueueFromProxy)
    {
        _logQueueFromProxy      = logQueueFromProxy;
    }

    /**
     * Called from ProxyServer and connection threads; it takes no lock and only prints the line
     * and appends it to the queue.
     */
    public void AppendLog(String log)
    {
        System.out.println(log);
        if(_logQueueFromProxy != null)
        {
            _logQueueFromProxy.add(log);
        }
    }

    /**
     * main program
     * */
    public int loadProxy(String szDIP, int iDPT,
                         int iAgentPT, int iAddPT0, int iAddPT1, int iAddPT2,
                         String szSubDIP, int iSubDPT, int iSwitchPT)
    {
        // The arguments are saved in fields first because SwitchProxyClass later rebuilds
        // listeners from these fields, not from the arguments.
        this.iAgentPT       =   iAgentPT;
        this.iAddPT0        =   iAddPT0;
        this.iAddPT1        =   iAddPT1;
        this.iAddPT2        =   iAddPT2;
        this.iDPT           =   iDPT;
        this.iSubDPT        =   iSubDPT;
        this.szDIP          =   szDIP;
        this.szSubDIP       =   szSubDIP;
        this.iSwitchPT      =   iSwitchPT;

        AppendLog("CCAgent: Last Build 2016-07-28");
        AppendLog("loadProxy: iAgentPT=" + iAgentPT + ", iAddPT0=" + iAddPT0 + ", iAddPT1=" + iAddPT1 + ", iAddPT2=" + iAddPT2 + ", iSwitchPT=" + iSwitchPT);

        //Initialize proxysvr for the cc agent to work.
        proxysvr = new ProxyServer(this);
        // Flag -1 marks this listener as the special case passed to each ProxyUser. iVCT 10
        // matches no routing type, so no header text is built. If the bind fails, the listener
        // socket stays null and the thread started below ends at once.
        proxysvr.init(10, szDIP, iDPT, "", 0, "", 0, "", 0, iAgentPT, -1, szSubDIP, iSubDPT);
        new Thread(proxysvr).start();

        // The switch listener is optional. Any exception while building it is logged, and the
        // auxiliary tunnels still start.
        if(iSwitchPT > 0)
        {
            try
            {
                proxyswitcher       = new ProxySwitcher(this, proxysvr);
                if(proxyswitcher.init(iSwitchPT, iAgentPT) > 0)
                    new Thread(proxyswitcher).start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                AppendLog(e.toString());
            }
        }

        //3條隧道不必選擇，直接啟動
        if(iAddPT0 > 0)
        {
            addproxy0           = new ProxyServer(this);
            // Each auxiliary tunnel listens on its port and forwards to szSubDIP on that same
            // port: iAddPT0 = 5001 accepts locally on 5001 and connects to szSubDIP:5001.
            addproxy0.init(10, szSubDIP, iAddPT0, "", 0, "", 0, "", 0, iAddPT0, 0, "", 0);
            new Thread(addproxy0).start();
        }
        if(iAddPT1 > 0)
        {
            addproxy1           = new ProxyServer(this);
            addproxy1.init(10, szSubDIP, iAddPT1, "", 0, "", 0, "", 0, iAddPT1, 0, "", 0);
            new Thread(addproxy1).start();
        }
        if(iAddPT2 > 0)
        {
            addproxy2           = new ProxyServer(this);
            addproxy2.init(10, szSubDIP, iAddPT2, "", 0, "", 0, "", 0, iAddPT2, 0, "", 0);
            new Thread(addproxy2).start();
        }

        // Returns 0 whatever the listeners' init results were; bind failures show up only in the
        // log.
        return 0;
    }

    @Override
    public synchronized void closeAgent()
    {
        if(proxysvr != null)
        {
            proxysvr.close();
            proxysvr            = null;
        }
        if(addproxy0 != null)
        {
            addproxy0.close();
            addproxy0           = null;
        }
        if(addproxy1 != null)
        {
            addproxy1.close();
            addproxy1           = null;
        }
        if(addproxy2 != null)
        {
            addproxy2.close();
            addproxy2           = null;
        }

        if(proxyswitcher != null)
        {
            proxyswitcher.stop();
            proxyswitcher       = null;
        }
    }

    /**
     * Refer to ProxySwitcher.java
     * */
    public synchronized void SwitchProxyClass(int iPort)
    {
        try
        {
            // iPort is matched against the agent port first, then the auxiliary ports in order. A
            // port matching none does nothing. If two configured ports are equal, only the first
            // matching branch runs. Once closeAgent has run, nothing is rebuilt.
            if(proxysvr == null)
                return;
            // Switching the agent port retargets it. The new listener on iAgentPT forwards to
            // szSubDIP:iSubDPT instead of szDIP:iDPT and drops the special-case flag.
            if(iPort == iAgentPT)
            {
                proxysvr.close();
                try
                {
                    // Waits half a second between closing the old listener and binding a new one
                    // to the same port.
                    Thread.sleep(500);
                } catch (Exception ex) {}

                proxysvr = new ProxyServer(this);
                proxysvr.init(10, szSubDIP, iSubDPT, "", 0, "", 0, "", 0, iAgentPT, 0, "", 0);
                new Thread(proxysvr).start();
                AppendLog("----------------Switch to target from CC");
            }
            else if(iPort == iAddPT0)
            {
                // The auxiliary branches rebuild the listener with the same settings loadProxy
                // used, closing the old one only if it exists.
                if(addproxy0 != null)
                    addproxy0.close();
                try
                {
                    Thread.sleep(500);
                } catch (Exception ex) {}

                addproxy0 = new ProxyServer(this);
                addproxy0.init(10, szSubDIP, iAddPT0, "", 0, "", 0, "", 0, iAddPT0, 0, "", 0);
                new Thread(addproxy0).start();
                AppendLog("??????????????? It should not be here, iAddPT0: " + iPort);
            }
            else if(iPort == iAddPT1)
            {
                if(addproxy1 != null)
                    addproxy1.close();
                try
                {
                    Thread.sleep(500);
                } catch (Exception ex) {}

                addproxy1 = new ProxyServer(this);
                addproxy1.init(10, szSubDIP, iAddPT1, "", 0, "", 0, "", 0, iAddPT1, 0, "", 0);
                new Thread(addproxy1).start();
                AppendLog("??????????????? It should not be here, iAddPT1: " + iPort);
            }
            else if(iPort == iAddPT2)
            {
                if(addproxy2 != null)
                    addproxy2.close();
                try
                {
                    Thread.sleep(500);
                } catch (Exception ex) {}

                addproxy2 = new ProxyServer(this);
                addproxy2.init(10, szSubDIP, iAddPT2, "", 0, "", 0, "", 0, iAddPT2, 0, "", 0);
                new Thread(addproxy2).start();
                AppendLog("??????????????? It should not be here, iAddPT2: " + iPort);
            }
        }
        catch (Exception e)
        {
            AppendLog("SwitchProxyClass@" + iPort + ": " + e.getMessage());
        }
    }
}
