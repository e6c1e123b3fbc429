package cn.lansatec.service.organization.common;

import java.util.List;

/**
 * 批量刷新接口类.
 *
 *
 * @param <E>
 */
public interface FlushHandler<E> {

    /**
     * 刷新事件.
     *
     * @param subList
     */
    public void onFlush(List<E> subList);


}
