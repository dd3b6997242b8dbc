/*
 * Sends message bags over a TcpConnect and matches each reply to the bag it answers by order id.
 * sendMessage gives every outgoing bag a process-wide order id and a send time, stores it in
 * mSendBags under that id, then writes its bytes. A receive thread started by connect collects
 * incoming bytes, cuts them into message bags through MessageHelper, attaches the stored send bag
 * to each reply and hands the batch to the receive listener. A timeout thread fails expired
 * pending bags once a second, and a local or peer disconnect fails all of them with a
 * ConnectErrorBag. mSendBags is shared by the caller's thread and both background threads, so each
 * change to it is made under its own lock.
 */
package com.renteria.communication;

import android.util.SparseArray;

import com.renteria.communication.data.DBMsg0x00000001;
import com.renteria.communication.data.DBMsg0x00010001;
import com.renteria.communication.phone.MAMessageHead;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;
import com.renteria.unit.MaxRunnable;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

public class MsgConnect {

    private static final String TAG = MsgConnect.class.getSimpleName();

    public interface OnReceiveListener
    {
        void receiveData(List<MessageBag> receiveBags);
    }

    /**
     * Static, so all MsgConnect instances draw from one counter; sendMessage reads and increments
     * it under the MsgConnect.class lock, so the first bag sent gets 1, the next 2, and so on.
     */
    private static int mNextMsgOrderId = 1;                 // 消息包ID

    private TcpConnect mConnect;
    private ConnectInfo mConInfo;
    private OnReceiveListener mRecListener;
    private TcpConnect.OnDisconListener mDisListener;

    /**
     * Pending bags keyed by order id; an entry leaves when a reply marked as end arrives, when it
     * times out, when its write fails, or when the connection is cleared.
     */
    private SparseArray<MessageBag> mSendBags = new SparseArray<>();
    private MaxRunnable mReceiveRunnable;
    private MaxRunnable mTimeoutRunnable;

    public MsgConnect()
    {
        mConnect = new TcpConnect();
        // Called from TcpConnect.readChannelData on the receive thread when the peer closes the
        // stream; pending bags are failed with the disconnect text before the outer listener hears
        // of it.
        mConnect.setOnDisconListener(new TcpConnect.OnDisconListener()
        {
            @Override
            public void disconnect(String disError)
            {
                try
                {
                    // 等待50毫秒
                    Thread.sleep(50);
                } catch (InterruptedException ignore)
                {
                }
                clearSendBags(disError);
                if (mDisListener != null)
                    mDisListener.disconnect(disError);
            }
        });
    }

    public ConnectInfo getConnectInfo()
    {
        return mConInfo;
    }

    public void setConnectInfo(ConnectInfo conInfo)
    {
        mConInfo = conInfo;
    }

    public boolean hasConnectInfo()
    {
        return mConInfo != null;
    }

    public boolean isConnected()
    {
        // A live socket is not enough: the receive runnable must also exist, so during reconnect
        // (after abortAllRunnable, before startReceiveThread) and after disConect this is false
        // and sendMessage sends nothing.
        return mConnect != null && mConnect.isConnected() && mReceiveRunnable != null;
    }

    public MsgConnect setOnReceiveListener(OnReceiveListener onReceiveListener)
    {
        mRecListener = onReceiveListener;
        return this;
    }

    public MsgConnect setOnDisconListener(TcpConnect.OnDisconListener onDisconListener)
    {
        mDisListener = onDisconListener;
        return this;
    }

    private void startReceiveThread()
    {
        // Aborting the previous runnable lets its loop end at its next isAbort check, so only one
        // thread keeps feeding mReceiveData.
        if (mReceiveRunnable != null)
        {
            mReceiveRunnable.abort();
            mReceiveRunnable = null;
        }

        mReceiveRunnable = new MaxRunnable()
        {
            // 缓存接收到的数据
            private byte[] mReceiveData = new byte[0];

            // Returns a new array holding the leftover bytes followed by the new ones, e.g. 3
            // leftover plus 10 new gives 13; it does not assign mReceiveData, which run replaces
            // after parsing.
            private byte[] appendReceiveData(byte[] appendData)
            {
                int oldLength = mReceiveData.length;
                int addLength = appendData.length;
                byte[] newDataBuf = new byte[oldLength + addLength];
                if (oldLength > 0)
                    System.arraycopy(mReceiveData, 0, newDataBuf, 0, oldLength);
                if (addLength > 0)
                    System.arraycopy(appendData, 0, newDataBuf, oldLength, addLength);
                L.i(TAG, "【%s】缓存从【%d】增大到【%d】！", mConInfo, oldLength, newDataBuf.length);
                return newDataBuf;
            }

            private List<MessageBag> tryParseMessage(ByteBuffer newBuffer)
            {
                List<MessageBag> receiveBags = new ArrayList<>();
                // Parsing stops once 4 or fewer bytes remain; those bytes are kept for the next
                // read.
                for (int remaining = newBuffer.remaining(); !isAbort() && remaining > 4; remaining = newBuffer.remaining())
                {
                    // Saved so that an incomplete message can be rewound and kept whole for the
                    // next read.
                    int position = newBuffer.position();
                    try
                    {
                        // 如果可以生成消息包，即为消息包
                        MessageBag receiveBag = MessageHelper.tryParseMessage(newBuffer);
                        // 不能生成消息包时继续尝试
                        if (receiveBag == null) continue;
                        // 得到原始发送消息包
                        MessageBag sendBag = getSendMessageBag(receiveBag);
                        // 收到数据与发送数据需要特殊处理时
                        if (receiveBag.isAnyFrom(DBMsg0x00000001.class, DBMsg0x00010001.class))
                        {
                            // 收到消息正式消息包
                            MessageBag subBag = (MessageBag) receiveBag.getValue(-2);
                            // 填装了正式消息包的时候，返回正式消息包
                            if (subBag != null)
                            {
                                // When the wrapper carries an inner bag, the inner bag is
                                // delivered in place of the wrapper; getSendMessageBag likewise
                                // unwraps the stored send bag, so both sides are inner bags.
                                subBag.setSendBag(sendBag);
                                receiveBags.add(subBag);
                            } else
                            {
                                receiveBag.setSendBag(sendBag);
                                receiveBags.add(receiveBag);
                            }
                        } else
                        {
                            receiveBag.setSendBag(sendBag);
                            receiveBags.add(receiveBag);
                        }
                    } catch (IndexOutOfBoundsException ioobe)
                    {
                        // Running out of bytes means the message is not complete yet; rewinding
                        // keeps its start in the buffer so run saves it as leftover.
                        newBuffer.position(position);
                        break;
                    } catch (DataFormatException dfe)
                    {
                        L.e(TAG, "【%s】生成消息包出错，丢弃所有缓存数据。", mConInfo);
                        L.e(TAG, dfe);
                        // Moving to capacity leaves zero remaining, so run stores an empty
                        // leftover and every buffered byte is dropped.
                        newBuffer.position(newBuffer.capacity());
                        break;
                    } catch (ParseException pe)
                    {
                        L.e(TAG, pe);
                        // Position is left wherever the parser stopped, and everything from there
                        // on becomes leftover.
                        break;
                    }
                }
                return receiveBags;
            }

            @Override
            public void run()
            {
                L.i(TAG, "【%s】开始解析消息包！", mConInfo);
                while (!isAbort())
                {
                    try
                    {
                        // 从连接管道读取数据
                        byte[] receiveData = mConnect.receiveData();
                        // receiveData returns null when the selector is closed or nothing was
                        // selected; such passes only sleep.
                        if (receiveData != null && receiveData.length > 0)
                        {
                            //收到的数据全部填充上次没有处理完的数据缓存中
                            byte[] bufData = appendReceiveData(receiveData);

                            // 把收到的数据填装成缓存
                            ByteBuffer newBuffer = SerializeHelper.createBuffer(bufData);
                            // 生成消息包
                            List<MessageBag> receiveMsgBags = tryParseMessage(newBuffer);
                            // 剩下的字节数
                            int remaining = newBuffer.remaining();
                            // 处理完成之后的剩余数据拷贝
                            mReceiveData = new byte[remaining];
                            // Copies the unconsumed tail into the new leftover; with 13 buffered
                            // bytes of which parsing took 10, the next read is appended after the
                            // remaining 3.
                            newBuffer.get(mReceiveData);
                            L.i(TAG, "【%s】缓存剩余大小【%d】。", mConInfo, mReceiveData.length);
                            newBuffer.clear();

                            // The listener is called even when parsing produced an empty list.
                            if (!isAbort() && mRecListener != null)
                            {
                                // 回调接收监听
                                try
                                {
                                    // Listener exceptions are logged here so that they cannot end
                                    // the receive loop.
                                    mRecListener.receiveData(receiveMsgBags);
                                } catch (Exception e)
                                {
                                    L.e(TAG, e);
                                }
                            }
                        }

                        try
                        {
                            // 循环线程每10ms执行
                            Thread.sleep(10);
                        } catch (InterruptedException ignore)
                        {
                        }
                    } catch (Exception e)
                    {
                        // Any other failure, including a read IOException, is logged and the loop
                        // goes on until aborted.
                        L.e(TAG, e);
                    }
                }
                abort();
                L.i(TAG, "【%s】终止解析消息包！", mConInfo);
            }
        };
        (new Thread(mReceiveRunnable)).start();
    }

    private void startTimeoutThread()
    {
        if (mTimeoutRunnable != null)
        {
            mTimeoutRunnable.abort();
            mTimeoutRunnable = null;
        }

        mTimeoutRunnable = new MaxRunnable()
        {
            @Override
            public void run()
            {
                L.i(TAG, "【%s】开始超时检查！", mConInfo);
                while (!isAbort())
                {
                    try
                    {
                        // One time is taken per pass and used for every pending bag in that pass.
                        long curTime = System.currentTimeMillis();
                        if (mConInfo != null)
                        {
                            // 超时的毫秒数
                            int timeout = mConInfo.getTimeout();
                            int sendCount = mSendBags.size();
                            if (sendCount > 0)
                            {
                                // 逆序遍历(因为删除了)
                                for (int i = sendCount - 1; i >= 0; i--)
                                {
                                    if (isAbort()) return;
                                    int key;
                                    MessageBag sendBag;
                                    synchronized (mSendBags)
                                    {
                                        // Other threads may have shrunk the map since its size was
                                        // read, so the index is checked again under the lock.
                                        if (i >= mSendBags.size()) continue;
                                        key = mSendBags.keyAt(i);
                                        sendBag = mSendBags.get(key);
                                    }
                                    L.i(TAG, "检查包是否超时[%s]！", sendBag);
                                    L.i(TAG, "sendBag.getSendTime():%s", sendBag.getSendTime());
                                    L.i(TAG, "timeout:%s", timeout);
                                    L.i(TAG, "curTime:%s", curTime);
                                    // 可能返回包，但取到的超时包，判断一下时间
                                    if (sendBag.getSendTime() + timeout <= curTime)
                                    {
                                        synchronized (mSendBags)
                                        {
                                            // Removed before the callback so a late reply for this
                                            // id finds no send bag.
                                            mSendBags.delete(key);
                                        }
                                        // 执行超时
                                        try
                                        {
                                            sendBag.onCallbackByMsg(new ConnectErrorBag("执行超时，请重试"));
                                        } catch (Exception e)
                                        {
                                            L.e(TAG, e);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e)
                    {
                        L.e(TAG, e);
                    }

                    // With a one-second pass, a bag may be reported up to about a second after its
                    // deadline.
                    try
                    {
                        // 循环线程每1000ms执行
                        Thread.sleep(1000);
                    } catch (Exception ignore)
                    {
                    }
                }
                abort();
                L.i(TAG, "【%s】终止超时检查！", mConInfo);
            }
        };
        (new Thread(mTimeoutRunnable)).start();
    }

    // 停止所有Runnable
    private void abortAllRunnable()
    {
        if (mReceiveRunnable != null)
        {
            mReceiveRunnable.abort();
            mReceiveRunnable = null;
        }
        if (mTimeoutRunnable != null)
        {
            mTimeoutRunnable.abort();
            mTimeoutRunnable = null;
        }
    }

    // 清空发送的数据包
    private void clearSendBags(final String message)
    {
        // Bags are copied under the lock and called back on a new thread, so callbacks run outside
        // the lock and off the caller's thread; a null message clears without any callback.
        synchronized (mSendBags)
        {
            if (mSendBags.size() > 0 && message != null)
            {
                final List<MessageBag> sendBags = new ArrayList<>(mSendBags.size());
                for (int i = 0; i < mSendBags.size(); i++)
                    sendBags.add(mSendBags.valueAt(i));

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            MessageBag errorBag = new ConnectErrorBag(message);
                            for (int i = 0; i < sendBags.size(); i++)
                            {
                                MessageBag sendBag = sendBags.get(i);
                                try
                                {
                                    sendBag.onCallbackByMsg(errorBag);
                                } catch (Exception e)
                                {
                                    L.e(TAG, e);
                                }
                            }
                        } catch (Exception e)
                        {
                            L.e(TAG, e);
                        }
                    }
                }).start();
            }
            mSendBags.clear();
        }
    }

    /**
     * Throws when no ConnectInfo was set; TcpConnect.connect throws on connection failure, so the
     * threads start only on a live socket.
     */
    public void connect() throws IOException
    {
        if (mConInfo == null)
            throw new IOException("未设置连接信息");
        L.i(TAG, "【%s】开始连接！", mConInfo);

        // Old threads are stopped first so they do not read from the socket being replaced.
        abortAllRunnable();
        mConnect.connect(mConInfo);

        if (mConnect.isConnected())
        {
            L.i(TAG, "【%s】连接成功！", mConInfo);
            startReceiveThread();
            startTimeoutThread();
        } else
        {
            L.i(TAG, "【%s】连接失败！", mConInfo);
        }
    }

    public void disConect()
    {
        // Threads stop first, then pending bags are failed, then the socket is closed.
        abortAllRunnable();
        clearSendBags("连接已断开");
        mConnect.disConect();
    }

    /**
     * Sends nothing and returns false when not connected; returns true once sendData returns
     * without throwing. Each failure after a send bag exists is reported to that bag's
     * onCallbackByMsg with a ConnectErrorBag.
     */
    public boolean sendMessage(MessageBag messageBag, int loginFlag)
    {
        messageBag.setLoginFlag(loginFlag);
        boolean result = false;
        if (isConnected())
        {
            MessageBag sendBag = null;
            try
            {
                // Bags with an MAMessageHead head go out inside a DBMsg0x00000001 whose callback
                // forwards to mSubBag.
                if (messageBag.isFromHead(MAMessageHead.class))
                {
                    sendBag = new DBMsg0x00000001(messageBag)
                    {
                        @Override
                        public boolean onCallbackByMsg(MessageBag backBag)
                        {
                            // 主动写回数据时调用这个方法
                            return mSubBag.onCallbackByMsg(backBag);
                        }
                    };
                } else
                {
                    sendBag = messageBag;
                }
                sendBag.setLoginFlag(loginFlag);

                // The counter is static, so the class lock keeps two connections from taking the
                // same id.
                synchronized (MsgConnect.class)
                {
                    // 增加消息包ID
                    int nextMsgOrderId = mNextMsgOrderId++;
                    sendBag.setOrderId(nextMsgOrderId);
                }

                // 把消息包转换成字节
                byte[] sendBuffer = MessageHelper.toBytes(sendBag);

                // 记录发送时间
                sendBag.setSendTime(System.currentTimeMillis());
                // 添加到将要发送列表
                synchronized (mSendBags)
                {
                    // Stored before writing so that a reply arriving during the write can already
                    // be matched.
                    mSendBags.put(sendBag.getOrderId(), sendBag);
                }

                // 发送消息包
                try
                {
                    if (mConnect.sendData(sendBuffer))
                        L.i(TAG, "【%s】已发送消息包，%s。", mConInfo, sendBag);
                    result = true;
                } catch (Exception e)
                {
                    // A failed write drops the pending entry so the timeout thread does not report
                    // it a second time.
                    synchronized (mSendBags)
                    {
                        mSendBags.remove(sendBag.getOrderId());
                    }
                    L.e(TAG, e);

                    try
                    {
                        sendBag.onCallbackByMsg(new ConnectErrorBag("网络故障，请检查一下网络设置"));
                    } catch (Exception e2)
                    {
                        L.e(TAG, e2);
                    }
                }
            } catch (Exception e)
            {
                L.e(TAG, e);

                // sendBag is still null only when building the wrapper failed, and then no one is
                // called back.
                if (sendBag != null)
                {
                    try
                    {
                        sendBag.onCallbackByMsg(new ConnectErrorBag("发送消息包失败，请重试"));
                    } catch (Exception e2)
                    {
                        L.e(TAG, e2);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null when nothing is pending or the id is unknown. A reply marked as end removes the
     * entry; any other reply refreshes the stored bag's send time, which restarts its timeout.
     */
    private MessageBag getSendMessageBag(MessageBag receiveBag)
    {
        // 获取原包
        MessageBag sendBag = null;
        // 从消息包中获取包号
        int orderId = receiveBag.getOrderId();
        boolean isEnd = receiveBag.isEnd();
        synchronized (mSendBags)
        {
            if (mSendBags.size() > 0)
            {
                sendBag = mSendBags.get(orderId);
                MessageBag storedBag = sendBag;
                // 外层包装包时取出内部消息包
                if (sendBag != null && sendBag.isAnyFrom(DBMsg0x00000001.class, DBMsg0x00010001.class))
                    sendBag = (MessageBag) sendBag.getValue(-2);
                if (isEnd)
                {
                    mSendBags.delete(orderId);
                    L.i(TAG, "【%s】移除发送包【%d】", mConInfo, orderId);
                } else if (storedBag != null)
                {
                    storedBag.setSendTime(System.currentTimeMillis());
                }
            }
        }
        return sendBag;
    }
}
