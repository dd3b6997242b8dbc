/*
 * Keeps one non-blocking TCP SocketChannel together with a selector and a connection state.
 * connect polls finishConnect until the configured timeout runs out, then registers the channel
 * with the selector. sendData writes in 1024-byte chunks under a lock, and receiveData waits on
 * the selector and drains each ready channel into one array. When a read hits end of stream with
 * nothing gathered, the connection closes itself and tells the disconnect listener.
 */
package com.renteria.communication;

import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;

public class TcpConnect
{
    private static final String TAG = TcpConnect.class.getSimpleName();

    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECT = 3;
    public static final int STATE_DISCONNECTING = 4;

    public interface OnDisconListener
    {
        void disconnect(String disError);
    }

    /**
     * Size of each write chunk and of the buffer used for each read.
     */
    private static final int mCacheBufferSize = 1024;

    private final Object mSyncObj = new Object();
    private Selector mSelector;
    private ConnectInfo mConInfo;
    private SocketChannel mSocket = null;
    private OnDisconListener mDisListener;
    private int mState = STATE_DISCONNECT;

    public int getState()
    {
        return mState;
    }

    public boolean isConnected()
    {
        return mState == STATE_CONNECTED;
    }

    public TcpConnect setOnDisconListener(OnDisconListener onDisconListener)
    {
        mDisListener = onDisconListener;
        return this;
    }

    /**
     * 连接服务器
     */
    public void connect(ConnectInfo conInfo) throws IOException
    {
        try
        {
            // Connecting again first closes any connection that is live or still being set up.
            if (mState == STATE_CONNECTED || mState == STATE_CONNECTING)
                disConect();

            // 赋值连接信息
            mConInfo = conInfo;
            mState = STATE_CONNECTING;

            // 通过套接字地址创建连接
            InetSocketAddress socketAddress = new InetSocketAddress(mConInfo.getAddress(), mConInfo.getPort());

            mSelector = Selector.open();
            mSocket = SocketChannel.open();
            mSocket.configureBlocking(false);
            mSocket.connect(socketAddress);

            // 阻塞，直到连接创建或超时
            int remainingTime = mConInfo.getTimeout();
            long oldTime = System.currentTimeMillis();
            while (remainingTime > 0)
            {
                if (!mSocket.finishConnect())
                {
                    L.i(TAG, "【%s】等待连接建立...%d", mConInfo, remainingTime);
                    try
                    {
                        Thread.sleep(10);
                    } catch (InterruptedException e)
                    {
                        // Restores the interrupt flag and stops waiting; the isConnected check
                        // below then fails the connect.
                        Thread.currentThread().interrupt();
                        break;
                    }

                    long newTime = System.currentTimeMillis();
                    remainingTime -= newTime - oldTime;
                    oldTime = newTime;
                } else
                {
                    break;
                }
            }

            if (!mSocket.isConnected())
            {
                mState = STATE_DISCONNECT;
                mSocket.close();
                // Thrown inside the try, so the general catch below closes the selector and
                // replaces this with its own message.
                throw new IOException("无法连接服务器，请稍后再试");
            }

            // receiveData's select wakes for keys registered here.
            mSocket.register(mSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);

            Socket socket = mSocket.socket();
            socket.setSoTimeout(mConInfo.getTimeout());

            mState = STATE_CONNECTED;
        } catch (UnknownHostException e)
        {
            // Both failure paths close the selector and any connected socket, reset the state and
            // throw a new exception with a message for the user.
            if (mSelector != null)
                mSelector.close();
            if (mSocket != null && mSocket.isConnected())
                mSocket.close();
            mState = STATE_DISCONNECT;
            L.e(TAG, "服务器地址【%s】无效，%s", mConInfo, L.getMessage(e));
            throw new UnknownHostException("无效的服务器地址，请重新安装");
        } catch (Exception e)
        {
            if (mSelector != null)
                mSelector.close();
            if (mSocket != null && mSocket.isConnected())
                mSocket.close();
            mState = STATE_DISCONNECT;
            L.e(TAG, "连接服务器失败，%s", L.getMessage(e));
            throw new IOException("连接服务器失败，请检查您的网络设置");
        }
    }

    public void disConect()
    {
        // Closing the selector makes receiveData return null from then on, since it checks isOpen
        // before selecting.
        mState = STATE_DISCONNECTING;
        try
        {
            if (mSelector != null)
                mSelector.close();
            if (mSocket != null && mSocket.isConnected())
                mSocket.close();
        } catch (Exception e)
        {
            L.e(TAG, e);
        }
        mState = STATE_DISCONNECT;
        if (mConInfo != null)
            L.i(TAG, "【%s】已断开！", mConInfo);
    }

    public boolean sendData(byte[] sendData) throws IOException
    {
        synchronized (mSyncObj)
        {
            // A null array returns false without touching the socket; a closed state throws
            // instead.
            if (sendData == null)
                return false;

            if (mState != STATE_CONNECTED)
                throw new IOException("未连接服务器，请重新登录！");

            int dataLength = sendData.length;
            int index = 0;

            while (dataLength > 0)
            {
                // For 2500 bytes the chunks are 1024, 1024 and 452, with a 10 ms pause after each.
                int sendSize = Math.min(dataLength, mCacheBufferSize);
                byte[] blockData = new byte[sendSize];
                System.arraycopy(sendData, index, blockData, 0, sendSize);

                index += sendSize;
                dataLength -= sendSize;

                ByteBuffer blockBuffer = SerializeHelper.createBuffer(blockData);
                // A non-blocking write may take only part of the chunk, so it is repeated until
                // the chunk is drained.
                while (blockBuffer.hasRemaining())
                    mSocket.write(blockBuffer);

                try
                {
                    Thread.sleep(10);
                } catch (Exception ignore)
                {
                }
            }

            return true;
        }
    }

    public byte[] receiveData() throws IOException
    {
        byte[] buffer = null;
        // select blocks until a key is ready; null comes back when the selector is closed or
        // nothing was selected.
        if (mSelector.isOpen() && mSelector.select() > 0)
        {
            Set<SelectionKey> setKeys = mSelector.selectedKeys();
            SelectionKey[] selectionKeys = new SelectionKey[setKeys.size()];
            setKeys.toArray(selectionKeys);
            // Clearing the selected set lets the same keys be reported again on the next select.
            setKeys.clear();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            for (SelectionKey key : selectionKeys)
                readChannelData((SocketChannel) key.channel(), stream);
            buffer = stream.toByteArray();
        }
        return buffer;
    }

    private void readChannelData(SocketChannel channel, ByteArrayOutputStream stream) throws IOException
    {
        if (channel.isConnected() && channel.isOpen())
        {
            ByteBuffer dataBlock = SerializeHelper.createBuffer(mCacheBufferSize);
            int length = channel.read(dataBlock);
            // Reads until read returns 0 (nothing more right now) or -1 (end of stream).
            while (length > 0)
            {
                byte[] receiveData = new byte[length];
                dataBlock.flip();
                dataBlock.get(receiveData);
                stream.write(receiveData);
                dataBlock.clear();
                length = channel.read(dataBlock);
            }
            // End of stream with data already gathered returns that data first; the close is acted
            // on only by a call in which no bytes arrived.
            if (length < 0 && stream.size() == 0)
            {
                disConect();
                if (mDisListener != null)
                    mDisListener.disconnect("服务器已断开连接");
            }
        }
    }
}
