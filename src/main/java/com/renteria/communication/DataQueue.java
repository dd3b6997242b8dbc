package com.renteria.communication;

/**
 * <p>数据队列</p>
 */
public class DataQueue {
    private DataItem mFirst;
    private DataItem mLast;

    /**
     * A list node. The queue always holds at least one, so mFirst and mLast are never null.
     */
    private final class DataItem {
        public byte[] data;
        public DataItem next;

        public DataItem(byte[] data) {
            this.data = data;
        }

        public void clear() {
            data = null;
            next = null;
        }

        public boolean isEmpty() {
            // A node with null data and no successor counts as empty.
            return data == null && next == null;
        }
    }

    public DataQueue() {
        clear();
    }

    /**
     * <p>这个队列是否是空对列</p>
     *
     * @return true 空队列,否则false
     */
    public boolean isEmpty() {
        return mFirst.isEmpty();
    }

    /**
     * <p>获取对列内的第一项数据,并从队列中移除已获取的数据</p>
     *
     * @return 若队列不空，返回该队列中的第一项数据，否则返回null。
     */
    public byte[] dequeue() {
        if (isEmpty()) {
            return null;
        }
        byte[] ret = mFirst.data;
        DataItem second = mFirst.next;
        mFirst.clear();
        // Without a successor, the cleared node stays as head, so mFirst and mLast remain on one
        // node and enqueue fills it again.
        if (second != null)
            mFirst = second;
        return ret;
    }

    /**
     * <p>向对列中添加一项数据</p>
     *
     * @param data 要添加的对列数据
     */
    public void enqueue(byte[] data) {
        if (mFirst.isEmpty()) {
            mFirst.data = data;
            return;
        }
        mLast.next = new DataItem(data);
        mLast = mLast.next;
    }

    /**
     * <p>清空并重置对列</p>
     */
    public void clear() {
        // Starts with a null-data node; enqueue fills it while the queue is empty.
        mFirst = new DataItem(null);
        mLast = mFirst;
    }
}
