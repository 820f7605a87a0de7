/*
 * Runs the accept thread of the shared HTTP server. It keeps taking connections from the static
 * server socket, gives each one a 10 s read timeout and its own ConnectionHandler thread, and
 * records that thread in the shared list. The loop ends when the socket field is null or when
 * closing the socket makes accept fail.
 */
package com.lanlazo.paprika.transfer.protocol;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

final class AcceptLoop implements Runnable {
    @Override
    public final void run() {
        try {
            while (true) {
                // Read fresh on each pass, so release() setting the field to null stops the loop
                // within one accept timeout.
                ServerSocket server = HttpServerTransfer.serverSocket;
                if (server == null) {
                    break;
                }
                Socket sock;
                try {
                    sock = server.accept();
                    sock.setSoTimeout(10 * 1000);
                    Thread thread = new Thread(new ConnectionHandler(sock));
                    HttpServerTransfer.threads.add(thread);
                    thread.start();
                } catch (InterruptedIOException ex) {
                    // accept timed out; check the server socket again
                } catch (SocketException e) {
                    // Closing the server socket in release() makes a blocked accept throw this,
                    // which ends the thread at once.
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
