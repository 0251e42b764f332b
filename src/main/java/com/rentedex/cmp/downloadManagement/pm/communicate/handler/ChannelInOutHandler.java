/*
 * Frames messages on a SocketChannel for SocketClient. receive gathers bytes into one buffer,
 * grown as needed, and cuts out complete frames; send writes one encoded frame. Between calls the
 * buffer stays in write mode: receive flips it to parse, then compacts it so a partial frame waits
 * for the next read.
 */
package com.rentedex.cmp.downloadManagement.pm.communicate.handler;

import android.text.TextUtils;

import com.rentedex.cmp.common.utils.LogUtils;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.MessageDown;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.MessageUp;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.SocketClient;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

/**
 * 消息的编码与解码。每帧：int 帧体长度，int 类型，long 消息id，short 地址长度 + 地址（UTF-8；
 * 上行为以逗号分隔的接收方，下行为发送方），其余为数据。
 */
public class ChannelInOutHandler {

    private static final String TAG = "ChannelInOutHandler";
    private static final Charset UTF8 = Charset.forName("utf8");
    /** A frame body larger than this is taken as a broken stream. */
    private static final int MAX_FRAME = 16 * 1024 * 1024;

    private final SocketClient mSocketClient;
    private ByteBuffer mInBuffer = ByteBuffer.allocate(64 * 1024);

    public ChannelInOutHandler(SocketClient socketClient) {
        this.mSocketClient = socketClient;
    }

    /**
     * Reads what the channel has and hands every whole frame to the client. The end of the stream
     * closes the channel, which ends the client's read loop.
     */
    public synchronized void receive(SocketChannel channel) throws IOException {
        int read;
        // Reads until the channel gives 0 or the stream ends (-1). A full buffer doubles, so one
        // call can take in more than the starting 64 KiB.
        while ((read = channel.read(mInBuffer)) > 0) {
            if (!mInBuffer.hasRemaining()) {
                ByteBuffer bigger = ByteBuffer.allocate(mInBuffer.capacity() * 2);
                mInBuffer.flip();
                bigger.put(mInBuffer);
                mInBuffer = bigger;
            }
        }
        mInBuffer.flip();
        while (mInBuffer.remaining() >= 4 && channel.isOpen()) {
            mInBuffer.mark();
            int length = mInBuffer.getInt();
            // 14 is the fixed header after the length field: 4 type + 8 id + 2 address length. The
            // length counts from the type on, so a 20-byte body is 24 bytes on the wire.
            if (length < 14 || length > MAX_FRAME) {
                channel.close();
                throw new IOException("bad frame length " + length);
            }
            // Incomplete frame: the position goes back to before the length field, so the whole
            // frame is parsed again once more bytes arrive.
            if (mInBuffer.remaining() < length) {
                mInBuffer.reset();
                // Only a frame larger than the buffer gets a new buffer, sized exactly length + 4.
                if (mInBuffer.capacity() < length + 4) {
                    ByteBuffer bigger = ByteBuffer.allocate(length + 4);
                    // Copies from the frame start onward, dropping bytes already consumed; the
                    // flip leaves them readable so the compact below puts the buffer back in write
                    // mode with them kept.
                    bigger.put(mInBuffer);
                    mInBuffer = bigger;
                    mInBuffer.flip();
                }
                break;
            }
            int type = mInBuffer.getInt();
            long msgId = mInBuffer.getLong();
            // The address length is read unsigned, 0 to 65535.
            byte[] address = new byte[mInBuffer.getShort() & 0xFFFF];
            mInBuffer.get(address);
            // The body is what remains of the frame, e.g. length 30 with an 8-byte address gives
            // 30 - 14 - 8 = 8 bytes.
            byte[] data = new byte[length - 14 - address.length];
            mInBuffer.get(data);
            // Delivered while this handler's lock is held, before the next frame is parsed.
            mSocketClient.receive(new MessageDown(type, msgId, new String(address, UTF8), data));
        }
        // Moves unparsed bytes to the front and returns the buffer to write mode for the next
        // read.
        mInBuffer.compact();
        // End of stream is checked after parsing, so frames that arrived with it are still
        // delivered.
        if (read < 0) {
            channel.close();
            throw new EOFException("closed by the server");
        }
    }

    /** Writes one frame; answers the message id, or -1 when the channel failed. */
    public long send(SocketChannel channel, MessageUp message) {
        // Receivers are joined by commas, e.g. ["t:a","t:b"] becomes "t:a,t:b"; a null list gives
        // an empty address.
        byte[] address = (message.getTo() == null ? "" : TextUtils.join(",", message.getTo())).getBytes(UTF8);
        byte[] data = message.getData() == null ? new byte[0] : message.getData();
        ByteBuffer frame = ByteBuffer.allocate(4 + 14 + address.length + data.length);
        // The length field counts everything after itself.
        frame.putInt(14 + address.length + data.length);
        frame.putInt(message.getMessageType());
        frame.putLong(message.getMsgId());
        // The cast keeps the low 16 bits, which the reader takes as unsigned.
        frame.putShort((short) address.length);
        frame.put(address);
        frame.put(data);
        frame.flip();
        try {
            // Frames from different threads, such as heartbeat and binder sends, cannot
            // interleave; this is the same lock receive holds.
            synchronized (this) {
                while (frame.hasRemaining()) {
                    // write may write only part of the frame, so it repeats until all bytes are
                    // out.
                    channel.write(frame);
                }
            }
            return message.getMsgId();
        } catch (Exception e) {
            LogUtils.e(TAG, "send failed: " + e.getMessage(), e);
            return -1;
        }
    }

    public void destroy() {
        // Drops any partial frame; a grown buffer keeps its size.
        mInBuffer.clear();
    }
}
