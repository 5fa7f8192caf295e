package com.obterel.Proxy;

/**
 * Contract for starting and stopping the CC agent. CCProxyClass implements it.
 */
public interface CCProxy {
    /**
     * CC 請求從CC Server上監聽指定的iPort來啟動 CC代理功能
     *
     * @param iPort     CC 監聽 CM的服務port
     * @param iSwitchPT CC 監聽 Switch請求的port
     *
     * */
    int loadProxy(String szDIP, int iDPT, int iPort, int iAddPT0, int iAddPT1, int iAddPT2, String szSubDIP, int iSubDPT, int iSwitchPT);

    /**
     * 關閉目前在網路上業已啟動的CC代理服務
     * */
    void closeAgent();
}
