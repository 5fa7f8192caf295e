/*
 * Listens on one port for a single connection and then tells the proxy server to switch to the
 * stored proxy port. With a server attached, an accepted connection triggers the switch at once.
 * Without one, it reads the request until a fixed end-proxy path appears and answers with a small
 * loading page. After that one connection, or an exception, the listening socket is closed and run
 * ends.
 */
package com.obterel.Proxy;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ProxySwitcher implements Runnable {
	int				listenPort = 0;
	ServerSocket	listenSocket	= null;
	int				proxyport		= 0;

	ProxyServer		proxyServer		= null;
	CCProxyClass	_parent			= null;

	public ProxySwitcher(CCProxyClass parent, ProxyServer proxyserver) {
		_parent = parent;
		proxyServer = proxyserver;
	}

	/**
	 * Binds with address reuse on switchport and keeps proxyport for the later switch. Returns 1
	 * on success, or -1 with listenSocket left null; run accepts on that socket, so it needs a
	 * prior successful call.
	 */
	public int init(int switchport, int proxyport) {
		listenPort = switchport;
		this.proxyport = proxyport;
		try {
			listenSocket = new ServerSocket();
			listenSocket.setReuseAddress(true);
			listenSocket.bind(new InetSocketAddress(listenPort));
			return 1;
		} catch (IOException e) {
			e.printStackTrace();
			listenSocket = null;
		}
		return -1;
	}

	/**
	 * Closing the listener makes a blocked accept throw into the outer catch, where proxyServer is
	 * already null, so no switch happens.
	 */
	void stop() {
		try {
			proxyServer = null; // a stopped switcher no longer switches the agent port
			if (listenSocket != null)
				listenSocket.close();
			listenSocket = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a close-delimited HTTP 200 reply; strBody must be non-null because its length is read
	 * before the null check.
	 */
	void SendProxyWelcome(OutputStream dout, String strBody) {
		String response = "HTTP/1.1 200 OK\r\n";
		response += "Server: Apache-Coyote/1.1\r\n";
		response += "Content-Type: text/html;charset=utf-8\r\n";
		response += "Content-Length: " + strBody.length() + "\r\n";
		response += "Connection: close\r\n\r\n";
		if (strBody != null && !strBody.isEmpty()) {
			response += strBody;
		}

		byte[] toSend = response.getBytes();
		try {
			dout.write(toSend, 0, toSend.length);
			dout.flush();
			// Returns only after a 100 ms pause, so the caller's socket close trails the flushed
			// reply.
			Thread.sleep(100);
		} catch (InterruptedException er) {
			er.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void run() {
		byte[] buffer = new byte[4096];

		try {
			Socket swRequest;
			if (_parent != null)
				_parent.AppendLog("Switcher is listening @ " + listenPort);
			// Blocks for one connection only; the listener is closed below, so no second client is
			// accepted.
			swRequest = listenSocket.accept();
			if (proxyServer != null) {
				if (_parent != null)
					_parent.AppendLog("Switcher accepted @ " + listenPort);
				proxyServer.SwitchProxyServer(proxyport);
				swRequest.close();
			} else {

				try {
					DataInputStream din = new DataInputStream(new BufferedInputStream(swRequest.getInputStream()));
					OutputStream dout = swRequest.getOutputStream();

					// accumulate the request until the end-proxy URL shows up
					String allReceived = "";
					while (true) {
						int len = din.read(buffer);
						// End of stream before the marker ends the loop without sending any reply.
						if (len <= 0) {

							if (proxyServer != null) {
								proxyServer.SwitchProxyServer(proxyport);
								System.out.println("ENDCCPROXY aborted, and proxy is switched");
							}
							break;
						}
						String received = new String(buffer, 0, len);

						// Searching the accumulated text rather than each chunk still finds the
						// marker when it is split across reads, e.g. one read ending in
						// "/ccadmin/single" and the next beginning "signon.do".
						allReceived += received;
						if (allReceived.indexOf("/ccadmin/singlesignon.do?ENDCCPROXY=true") >= 0) {
							System.out.println("ENDCCPROXY received, and proxy is switched");
							if (proxyServer != null)
								proxyServer.SwitchProxyServer(proxyport);
							String strBody = "<html><head><title>Service Proxy</title></head><body>";
							strBody += "<div align=\"center\" valign=\"middle\"><p align=\"center\" valign=\"middle\">Loading ......</p></div>";
							strBody += "</body></html>";
							SendProxyWelcome(dout, strBody);
							break;
						}
					}
					swRequest.close();
					din.close();
					dout.close();
				} catch (Exception e) {
					if (proxyServer != null) {
						proxyServer.SwitchProxyServer(proxyport);
						System.out.println("ENDCCPROXY exception, and proxy is switched");
					}
					e.printStackTrace();
					swRequest.close();
				}
			}
		} catch (Exception e) {
			if (proxyServer != null) {
				proxyServer.SwitchProxyServer(proxyport);
				System.out.println("ENDCCPROXY exception, and proxy is switched");
			}
			e.printStackTrace();
		}

		try {
			// Runs on every path, including after exceptions, so the port is released once run
			// finishes.
			listenSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (_parent != null)
			_parent.AppendLog("Switcher ends @ " + listenPort);
	}

}
