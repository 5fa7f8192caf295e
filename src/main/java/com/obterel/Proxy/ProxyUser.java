/*
 * Relays one browser connection upstream. init wraps the accepted socket, builds a ProxyClient
 * from the socket's output stream and the first server address, and starts it on its own thread.
 * run then copies each chunk read from the browser into the client's stream. Closing half-shuts
 * the client socket, closes the browser socket and logs a reason; a static counter tracks how many
 * relays are running.
 */
package com.obterel.Proxy;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class ProxyUser implements Runnable {
	final static int		SOCKETBUFFERSIZE	= 8 * 1024;
	Socket					mysocket			= null;
	DataInputStream			mydin;
	OutputStream			myos, clntos;
	byte[]					buffer;
	ProxyServer				pserver				= null;
	ProxyClient				pclient				= null;
	String					szProHeadText		= "";
	String					szFirstSIP;
	int						iFirstSPort;
	int						proxyport;
	int						_connectid			= -1;
	/**
	 * Shared by all instances; incremented at the start of run and decremented at its end.
	 */
	static final AtomicInteger	_Connections		= new AtomicInteger();

	String					szRemoteIP;
	int						remotePort;

	CCProxyClass			_rootClass			= null;
	public String			_closeReason		= "";

	ProxyUser(CCProxyClass rootClass, int connectid, ProxyServer proxyserver) {
		_closeReason = "";
		_rootClass = rootClass;
		_connectid = connectid;
		pserver = proxyserver;
	}

	/**
	 * Returns 0 once the client stream exists and its thread is started, or -1 when the client
	 * yields no stream or an IOException occurs.
	 */
	public int init(Socket socket, String szFSIP, int iFSPT, String szHeadText, int proxyport, boolean specialCase) {
		mysocket = socket;
		szProHeadText = szHeadText;
		szFirstSIP = szFSIP;
		iFirstSPort = iFSPT;
		this.proxyport = proxyport;
		szRemoteIP = socket.getInetAddress().getHostAddress();
		remotePort = socket.getPort();
		try {
			mydin = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			myos = socket.getOutputStream();
			buffer = new byte[SOCKETBUFFERSIZE];
			pclient = new ProxyClient();
			clntos = pclient.init(this, myos, szFirstSIP, iFirstSPort, szProHeadText);
			if (clntos != null) {
				new Thread(pclient).start();
				return 0;
			}
			pclient = null;
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Returns len on success, 0 once clntos is null, and -1 after a write failure, which closes
	 * with flag 0; locking clntos also orders writes against closeClient.
	 */
	public synchronized int sendData(byte[] inbuf, int pos, int len) {
		if (clntos == null)
			return 0;
		synchronized (clntos) {
			try {
				clntos.write(inbuf, pos, len);
				clntos.flush();
				return len;
			} catch (IOException e) {
				close(0); // abort
			}
		}
		return -1;
	}

	private synchronized void closeConnection(int flag) {
		if (null == mysocket)
			return;
		try {
			mysocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mysocket = null;
	}

	private synchronized void closeClient() {
		if (clntos == null)
			return;
		synchronized (clntos) {
			try {
				if (pclient != null) {
					if (pclient._closeReason == "")
						pclient._closeReason = ", by browser link";
				}
				if (pclient.mysocket != null) {
					// Half-closes so the upstream end sees end of stream; setting clntos to null
					// then makes sendData return 0.
					pclient.mysocket.shutdownOutput();
				}
				clntos = null;
			} catch (IOException e) {
			}
		}
	}

	public void close(int flag) // 0 abort for clntos
	{
		closeClient();
		closeConnection(flag);
		if (_closeReason == "") {
			_closeReason = ", by action#" + flag;
		}
		if (_rootClass != null)
			_rootClass.AppendLog("[ProxyUser] Uplink#" + _connectid + " to ==> " + szFirstSIP + ":" + iFirstSPort + " closed" + _closeReason);
	}

	public void run() {
		int len = 0;
		_Connections.incrementAndGet();
		if (_rootClass != null)
			_rootClass.AppendLog("[ProxyUser] Uplink#" + _connectid + " to ==> " + szFirstSIP + ":" + iFirstSPort + " begin" + ", connections:" + _Connections);

		try {
			while ((len = mydin.read(buffer)) > 0) {
				if (clntos != null)
					sendData(buffer, 0, len);
			}
			// A read of -1 means the browser closed its side, so this reason replaces the default
			// action#1 text.
			if (_closeReason == "")
				_closeReason = ", by browser";
			close(1);

		} catch (IOException e) {
			close(2);
		}
		_Connections.decrementAndGet();
		if (_rootClass != null)
			_rootClass.AppendLog("[ProxyUser] Uplink#" + _connectid + " to ==> " + szFirstSIP + ":" + iFirstSPort + " end" + _closeReason + ", connections:" + _Connections);
	}
}
