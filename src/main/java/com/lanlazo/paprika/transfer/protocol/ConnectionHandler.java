/*
 * Serves exactly one HTTP request on an accepted socket using HttpCore. It builds a response
 * interceptor chain and a registry that sends every path to a fresh RequestHandler tied to this
 * socket, then binds the socket and runs one handleRequest. Afterwards it unlinks the socket from
 * whatever session the handler matched and closes the socket.
 */
package com.lanlazo.paprika.transfer.protocol;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

final class ConnectionHandler implements Runnable {
    final Socket socket;

    ConnectionHandler(Socket socket) {
        this.socket = socket;
    }

    @Override
    public final void run() {
        try {
            // These interceptors add the Date, Server, Content-Length or chunked encoding, and
            // Connection headers to each response.
            BasicHttpProcessor httpproc = new BasicHttpProcessor();
            httpproc.addInterceptor(new ResponseDate());
            httpproc.addInterceptor(new ResponseServer());
            httpproc.addInterceptor(new ResponseContent());
            httpproc.addInterceptor(new ResponseConnControl());

            HttpRequestHandlerRegistry reg = new HttpRequestHandlerRegistry();
            // A new handler per connection lets it add this socket to the matched session's list
            // and expose that session for the cleanup below.
            HttpServerTransfer.RequestHandler handler = new HttpServerTransfer.RequestHandler(this.socket);
            // The "*" pattern matches every request path, so all routing happens inside
            // RequestHandler through the static path map.
            reg.register("*", handler);

            HttpService httpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
            httpService.setHandlerResolver(reg);

            HttpParams params = new BasicHttpParams();
            // 5 s read timeout, 8 KB buffer, and no stale check or TCP_NODELAY for the bound
            // connection.
            params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5 * 1000)
                    .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                    .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                    .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, false);

            try {
                DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                conn.bind(socket, params);
                HttpContext context = new BasicHttpContext(null);
                try {
                    // Only one request is handled; the finally block closes the socket even if the
                    // reuse strategy would keep the connection alive.
                    httpService.handleRequest(conn, context);
                } catch (org.apache.http.HttpException e) {
                    // The HttpException is turned into an IOException so it reaches the single
                    // outer catch, keeping only its message.
                    throw new IOException(e.getMessage());
                }
            } finally {
                // session stays null when the URI was not registered or the request failed before
                // lookup; otherwise removing the socket tells that session's wait loop that this
                // download is over.
                if (handler.session != null) {
                    handler.session.sockets.remove(socket);
                }
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
