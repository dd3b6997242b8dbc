/*
 * Holds the address, port and timeout of one connection. It can be built by chained setters, by
 * the three-argument constructor, or from a login message bag whose property 1 is the address and
 * property 2 is the port.
 */
package com.renteria.communication;

import com.renteria.communication.linkage.LBMsg0x00010001;

/**
 * <p>连接信息类</p>
 */
public class ConnectInfo {
    private String mAddress;
    private int mPort;
    private int mTimeout;

    public String getAddress() {
        return mAddress;
    }

    public ConnectInfo setAddress(String address) {
        mAddress = address;
        return this;
    }

    public int getPort() {
        return mPort;
    }

    public ConnectInfo setPort(int port) {
        mPort = port;
        return this;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public ConnectInfo setTimeout(int timeout) {
        this.mTimeout = timeout;
        return this;
    }

    public ConnectInfo() {
    }

    public ConnectInfo(String address, int port, int timeout) {
        this();
        mAddress = address;
        mPort = port;
        mTimeout = timeout;
    }

    @Override
    public String toString() {
        // The timeout is left out, so an address of "host" with port 8080 prints as "host:8080".
        return String.format("%s:%d", mAddress, mPort);
    }

    /**
     * <p>创建连接信息类</p>
     *
     * @param lbMsg10001 通讯大包的登录信息
     * @param timeout 超时时间
     * @return 创建的连接信息类，创建失败时返回null
     */
    public static final ConnectInfo createFromMessageBag(MessageBag lbMsg10001, int timeout) {
        // Returns null for any other bag. The check passes when LBMsg0x00010001 is the bag's own
        // class or a subclass of it.
        if (lbMsg10001.isAnyFrom(LBMsg0x00010001.class)) {
            String address = lbMsg10001.getValue(1);
            // The value is unboxed, so a property 2 that comes back as null throws
            // NullPointerException.
            int port = lbMsg10001.<Integer>getValue(2);
            return new ConnectInfo(address, port, timeout);
        }
        return null;
    }
}
