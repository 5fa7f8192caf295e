package com.obterel.Proxy;

/**
 * Starts the CC agent from the command line with the nine arguments of CCProxy.loadProxy, and
 * closes it when the process is stopped.
 */
public class CCAgent
{
    public static void main(String[] args)
    {
        if(args.length != 9)
        {
            System.out.println("Usage: java com.obterel.Proxy.CCAgent szDIP iDPT iAgentPT iAddPT0 iAddPT1 iAddPT2 szSubDIP iSubDPT iSwitchPT");
            return;
        }

        CCProxyClass    ccproxy     = new CCProxyClass();
        Runtime.getRuntime().addShutdownHook(new Thread(ccproxy::closeAgent));
        ccproxy.loadProxy(args[0], Integer.parseInt(args[1]),
                          Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]),
                          args[6], Integer.parseInt(args[7]), Integer.parseInt(args[8]));
    }
}
