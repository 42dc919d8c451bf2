package base.module;

import base.GroupChat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * The client's connection to the chat server. Messages go out serialized; a reader thread hands
 * each incoming one to the client core and tells it when the connection is gone.
 */
public class Server implements Runnable {
    private final Socket socket;
    private final ObjectOutputStream out;
    private final ObjectInputStream in;
    private final GroupChat groupChat;

    public Server(String host, int port, GroupChat groupChat) throws IOException {
        this.groupChat = groupChat;
        socket = new Socket(host, port);
        out = new ObjectOutputStream(socket.getOutputStream());
        // The header must go out before the other side can open its input.
        out.flush();
        in = new ObjectInputStream(socket.getInputStream());
        // Started last, so the reader never sees a null input stream.
        new Thread(this, "Server reader").start();
    }

    /**
     * A failed write closes the connection; the reader then reports it lost.
     */
    public synchronized void send(Protocol message) {
        // Synchronized, so messages from several threads do not interleave in the stream.
        try {
            out.writeObject(message);
            // Without the reset, a message sent again after a change would arrive unchanged.
            out.reset();
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    @Override
    public void run() {
        try {
            // Ends only by an exception, so connectionLost is called once per connection.
            while (true) {
                // Runs on the reader thread; the next message is read only after receive returns.
                groupChat.receive((Protocol) in.readObject());
            }
        } catch (IOException | ClassNotFoundException e) {
            close();
            groupChat.connectionLost();
        }
    }

    public void close() {
        try {
            // Closing makes a blocked read throw, and the reader then reports the loss. Closing
            // twice does no harm.
            socket.close();
        } catch (IOException e) {
        }
    }
}
