/*
 * Buffers added elements and hands them to a FlushHandler in batches of flushSize; flush()
 * delivers whatever is left, so callers call it after the last add. Elements live in the private
 * subList buffer, not in the inherited ArrayList storage. With flushSize 3, adding 1, 2 and 3
 * calls onFlush([1, 2, 3]), and adding 4 then calling flush() calls onFlush([4]).
 */
package cn.lansatec.service.organization.common;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * 批量刷新. 通过监听 add，并触发FlushHandler事件.
 *
 *
 * @param <E>
 * @see {@link FlushHandler}
 */
public class FlushList<E> extends ArrayList<E> {
    private FlushHandler<E> handler;
    private ArrayList<E> subList = null;
    private int flushSize;

    public FlushList(FlushHandler<E> handler, int flushSize) {
        this.handler = handler;
        this.flushSize = flushSize;
        subList = new ArrayList<E>(flushSize);
    }


    public FlushHandler<E> getHandler() {
        return handler;
    }

    public void setHandler(FlushHandler<E> handler) {
        this.handler = handler;
    }

    public int getFlushSize() {
        return flushSize;
    }

    public void setFlushSize(int flushSize) {
        this.flushSize = flushSize;
    }

    @Override
    public boolean add(E e) {
        boolean result = subList.add(e);

        if (subList.size() == getFlushSize()) {
            List<E> dest = null;
            // The handler gets a copy, taken and cleared under the lock, and runs outside the
            // lock.
            synchronized (this) {
                dest = Lists.newArrayList(subList);
                subList.clear();
            }
            handler.onFlush(dest);

        }

        return result;
    }

    public void flush() {

        if (!CollectionUtils.isEmpty(subList)) {
            List<E> dest = null;
            synchronized (this) {
                dest = Lists.newArrayList(subList);
                subList.clear();
            }
           
            handler.onFlush(dest);
        }
    }
}
