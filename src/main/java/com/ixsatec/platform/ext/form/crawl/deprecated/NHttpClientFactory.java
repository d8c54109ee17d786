package com.ixsatec.platform.ext.form.crawl.deprecated;

import java.net.InetSocketAddress;

import org.apache.http.HttpHost;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.nio.DefaultClientIOEventDispatch;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.protocol.BufferingHttpClientHandler;
import org.apache.http.nio.protocol.HttpRequestExecutionHandler;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.nio.reactor.SessionRequest;
import org.apache.http.nio.reactor.SessionRequestCallback;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

/**
 * 旧的异步抓取方式（HttpCore NIO）：创建参数、IO反应器和执行请求的任务
 */
public class NHttpClientFactory {

	public static HttpParams defaultHttpParams() {
		HttpParams params = new BasicHttpParams();
		params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
				.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000)
				.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
				.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
				.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
				.setParameter(CoreProtocolPNames.USER_AGENT, "HttpComponents/1.1");
		return params;
	}

	/**
	 * 创建连向host:port的IO反应器，连接在请求任务运行时建立
	 */
	public static ConnectingIOReactor createConnectingIOReactor(String host, int port, HttpParams params)
			throws IOReactorException {
		return new HostIOReactor(host, port, params);
	}

	/**
	 * 创建执行请求的任务：连接目标主机，由handler提交请求、处理响应，直到反应器被关闭
	 * 连接失败时调用handler.finalizeContext，使等待者不会一直等待
	 */
	public static Runnable createRequest(final ConnectingIOReactor ioReactor, final HttpRequestExecutionHandler handler,
			final HttpParams params) {
		return new Runnable() {
			public void run() {
				try {
					BasicHttpProcessor httpproc = new BasicHttpProcessor();
					httpproc.addInterceptor(new RequestContent());
					httpproc.addInterceptor(new RequestTargetHost());
					httpproc.addInterceptor(new RequestConnControl());
					httpproc.addInterceptor(new RequestUserAgent());
					httpproc.addInterceptor(new RequestExpectContinue());

					BufferingHttpClientHandler clientHandler = new BufferingHttpClientHandler(httpproc, handler,
							new DefaultConnectionReuseStrategy(), params);
					IOEventDispatch ioEventDispatch = new DefaultClientIOEventDispatch(clientHandler, params);

					if (ioReactor instanceof HostIOReactor) {
						HostIOReactor hr = (HostIOReactor) ioReactor;
						ioReactor.connect(new InetSocketAddress(hr.host, hr.port), null, new HttpHost(hr.host, hr.port),
								new SessionRequestCallback() {
									public void completed(SessionRequest request) {
									}

									public void failed(SessionRequest request) {
										handler.finalizeContext(new BasicHttpContext());
									}

									public void timeout(SessionRequest request) {
										handler.finalizeContext(new BasicHttpContext());
									}

									public void cancelled(SessionRequest request) {
										handler.finalizeContext(new BasicHttpContext());
									}
								});
					}
					ioReactor.execute(ioEventDispatch);
				} catch (Exception ex) {
					ex.printStackTrace();
					handler.finalizeContext(new BasicHttpContext());
				}
			}
		};
	}

	/**
	 * 记住目标主机的IO反应器
	 */
	private static class HostIOReactor extends DefaultConnectingIOReactor {
		private final String host;
		private final int port;

		HostIOReactor(String host, int port, HttpParams params) throws IOReactorException {
			super(1, params);
			this.host = host;
			this.port = port;
		}
	}
}
