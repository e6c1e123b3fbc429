/*
 * Implements DistrictService by forwarding the district tree query to DistrictFeignClient and
 * returning its result unchanged, with no local transformation.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.device.mgn.atomic.param.CoreDistrictQueryParam;
import cn.lansatec.client.device.mgn.atomic.result.CoreDistrictTreeResult;
import cn.lansatec.client.organization.personimg.service.DistrictService;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.service.organization.service.feign.DistrictFeignClient;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DistrictServiceImpl  implements DistrictService {

    @Resource
    private DistrictFeignClient districtFeignClient;
    /**
     * 查询所有区域树形关系
     */
    @Override
    public LansatecResult<List<CoreDistrictTreeResult>> getAllTree( CoreDistrictQueryParam param) throws ServiceException {

        // The param is passed through as given; any success flag, error code or exception comes
        // from the Feign client.
        return districtFeignClient.getAllTree(param);
    }
}
