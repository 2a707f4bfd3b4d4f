/*
 * Sends commands to a socket in Android's reserved local namespace and can read back a framed
 * reply. Every public call goes through the synchronized exchange. It connects, writes the command
 * with writeCommand, reads the reply into the shared buffer with readReply when one is wanted,
 * then disconnects, so each request uses its own connection. A reply is a 4-byte little-endian
 * status, a 4-byte little-endian length and that many payload bytes. The status is stored in the
 * returned DataBuffer's length and passed to ErrorCheck.checkResult before the buffer is returned.
 */
package ralrorel;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles socket transport to a local reserved socket.
 */
final class Transport {

    private static final boolean DEBUG = false;
    private static final String TAG = "SocketService";

    /**
     * Holds both reply header words in turn and then the payload, each read overwriting from index
     * 0; its size, fixed in the constructor, caps the accepted reply length.
     */
    private byte[] buffer;
    private LocalSocket socket;
    private InputStream input;
    private OutputStream output;

    /**
     * Reset to 0 at the start of each readReply and set only after the whole payload has arrived.
     */
    private int replyLength = 0;
    private int resultCode; // final result send by the server
    private String socketName;

    public Transport(String name, int bufSize) {
        buffer = new byte[bufSize];
        socketName = name;
    }
    
    private static void checkResult(int result) throws IOException {
        ErrorCheck.checkResult(result);
    }

    /**
     * Reuses an already open socket; if connecting fails, disconnect clears all three handles so
     * the next call starts fresh.
     */
    private boolean connect() {
        if (socket != null) {
            return true;
        }

        try {
            socket = new LocalSocket();
            LocalSocketAddress address = new LocalSocketAddress(socketName,
                    LocalSocketAddress.Namespace.RESERVED);

            socket.connect(address);
            input  = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException ex) {
            disconnect();
            return false;
        }
        return true;
    }

    private void disconnect() {

        // Each close has its own try, so one failure doesn't skip the other closes or the nulling
        // below.
        try { if (socket != null) socket.close(); } catch (IOException ex) { }
        try { if (input  != null)  input.close(); } catch (IOException ex) { }
        try { if (output != null) output.close(); } catch (IOException ex) { }

        socket = null;
        input  = null;
        output = null;
    }

    /**
     * Reads exactly len bytes from the socket to the buffer
     *
     * @return true if successful or false if the full length can't be read
     */
    private boolean readFully(byte[] buf, int len) {
        int off = 0, count;
        // A length of 0 skips the loop and succeeds without reading anything.
        if (len < 0) return false;

        while (off != len) {
            try {
                count = input.read(buf, off, len - off);
                // A count of -1 means the peer closed the stream before len bytes arrived.
                if (count <= 0) {
                    Log.e(TAG, "read error " + count);
                    break;
                }
                off += count;
            } catch (IOException ex) {
                Log.e(TAG, "read exception");
                break;
            }
        }
        
        if (off == len) return true;

        // A short read drops the connection, so a later exchange reconnects instead of reading
        // from a stream left mid-message.
        disconnect();
        return false;
    }

    /**
     * Both header words are little-endian; for example, bytes 01 02 00 00 decode to 0x0201 = 513.
     */
    private boolean readReply() {
        replyLength = 0;

        /* retrieve the 4 bytes status */
        if (!readFully(buffer, 4))
            return false;

        /* little endian */
        resultCode = (buffer[0] & 0x000000FF) | ((buffer[1] & 0x000000FF) << 8) |
                     ((buffer[2] & 0x000000FF) << 16) | ((buffer[3] & 0x000000FF) << 24);
        
        /* retrieve the 4 bytes length */
        if (!readFully(buffer, 4))
            return false;

        /* little endian */
        int len = (buffer[0] & 0x000000FF) | ((buffer[1] & 0x000000FF) << 8) |
                  ((buffer[2] & 0x000000FF) << 16) | ((buffer[3] & 0x000000FF) << 24);
        
        // With a 1024-byte buffer, lengths 0 to 1016 are accepted; anything else drops the
        // connection, including a negative value produced by a high top byte.
        if (len < 0 || len > buffer.length-8) {
            Log.e(TAG, "invalid reply length (" + len + ")");
            disconnect();
            return false;
        }

        if (!readFully(buffer, len))
            return false;

        replyLength = len;
        return true;
    }
    
    /*
     * write a command
     */
    private boolean writeCommand(byte[] cmd) {

        int len = cmd.length;

        try {
            // Commands of 8 bytes or more are treated as framed: bytes 4..7 hold the little-endian
            // payload length nlen, which is checked against the bytes actually present after the
            // header.
            if (len >= 8) {
                byte[] cmdLen = new byte[4];
                System.arraycopy(cmd, 4, cmdLen, 0, cmdLen.length);
                int nlen = (cmdLen[0] & 0x000000FF) | ((cmdLen[1] & 0x000000FF) << 8) |
                           ((cmdLen[2] & 0x000000FF) << 16) | ((cmdLen[3] & 0x000000FF) << 24);
                
                // The socket is dropped here, so the retry in exchange reconnects and is rejected
                // again.
                if (nlen > len-8) {
                    disconnect();
                    return false; 
                }
                
                // Bytes past 8 + nlen in cmd are never sent.
                output.write(cmd, 0, 4);
                output.write(cmdLen, 0, cmdLen.length);
                output.write(cmd, 8, nlen);
            } else {
                // Shorter commands, such as a bare 4-character request string, are written
                // unchanged.
                output.write(cmd, 0, len);
            }
        } catch (IOException ex) {
            Log.e(TAG, "write error");
            disconnect();
            return false;
        }
        
        return true;
    }

    /*
     * Sends a command, retrying once after reconnecting if the write fails,
     * and optionally reads the reply.
     */
    private synchronized DataBuffer exchange(byte[] cmd, boolean isReturnData) throws IOException {

        // Cleared so that a call that reads no reply reports a result of 0.
        resultCode = 0;

        DataBuffer retBuf = new DataBuffer();   // return data buffer
        if (!connect()) {
            Log.e(TAG, "connection failed");
            throw new IOException("Connection to the server failed");
        }

        if (!writeCommand(cmd)) {
            Log.e(TAG, "write command failed? reconnect!");
            // writeCommand disconnects when it fails, so this connect opens a new socket before
            // the single retry.
            if (!connect() || !writeCommand(cmd)) // reconnect if write failed
                throw new IOException("Send command to the server failed");
        }

        if (isReturnData) {
            if (!readReply()) {
                throw new IOException("Get reply from the server failed");
            }

            // An out-of-range copy is only logged; the DataBuffer is still returned with its
            // length set to the result code.
            try {
                retBuf.setData(buffer, replyLength); 
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "To copy reply data, but exceed the boundary of an array!");
            }
        }
        
        // Every earlier failure path has already disconnected, and closing here before the result
        // check releases the connection whether or not the check throws.
        disconnect();
        // length on the returned buffer carries the server's result code, not the data length.
        retBuf.length = resultCode;

        ErrorCheck.checkResult(resultCode);
        
        return retBuf;
    }

    private DataBuffer exchange(String command, boolean isReturnData) throws IOException {
        return exchange(command.getBytes(), isReturnData);
    }

    /**
     * Copies the first 4 bytes of the command string as the opcode, then len in little-endian
     * order, then len bytes of data. The string must encode to at least 4 bytes and data must hold
     * len bytes, or arraycopy throws. For example, len 300 gives header bytes 2C 01 00 00.
     */
    private static byte[] buildCommand(String command, int len, byte[] data) {
        byte[] cmd = new byte[8 + len];
        System.arraycopy(command.getBytes(), 0, cmd, 0, 4);

        /*
         * encode data length, little endian 
         */
        cmd[4] = (byte)len;
        cmd[5] = (byte)(len>>8);
        cmd[6] = (byte)(len>>16);
        cmd[7] = (byte)(len>>>24);
        System.arraycopy(data, 0, cmd, 8, len);
        return cmd;
    }

    /*
     * Send request to the socket.
     */
    public final DataBuffer transfer(byte[] cmd, boolean isReturnData) throws IOException {
        // Sends raw bytes as given, for example the output of encode; request instead sends the
        // string's default-charset bytes, which writeCommand frames by their own length field when
        // they are 8 bytes or longer.
        return exchange(cmd, isReturnData);
    }
    
    public final DataBuffer request(String command, boolean isReturnData) throws IOException {
        return exchange(command.getBytes(), isReturnData);
    }

    public final byte[] encode(String command, int len, byte[] data) {
        return buildCommand(command, len, data);
    }
}
