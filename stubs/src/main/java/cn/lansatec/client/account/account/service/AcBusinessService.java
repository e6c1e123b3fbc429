package cn.lansatec.client.account.account.service;

import cn.lansatec.client.account.account.param.GeneralQueryBusinessParam;
import cn.lansatec.client.account.account.result.AcBusinessDTO;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * Stand-in for the account service's business (company) queries.
 */
public interface AcBusinessService {

    LansatecResult<List<AcBusinessDTO>> generalQuery(GeneralQueryBusinessParam param);
}
