/*
 * Single-call service that returns the administrative district tree for a CoreDistrictQueryParam,
 * with no call context.
 */
package cn.lansatec.client.organization.personimg.service;

import cn.lansatec.client.device.mgn.atomic.param.CoreDistrictQueryParam;
import cn.lansatec.client.device.mgn.atomic.result.CoreDistrictTreeResult;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * 行政区域查询
 */
public interface DistrictService {

    /**
     * Returns a list, so more than one root district can come back.
     */
    LansatecResult<List<CoreDistrictTreeResult>> getAllTree(CoreDistrictQueryParam param) throws ServiceException;
}
