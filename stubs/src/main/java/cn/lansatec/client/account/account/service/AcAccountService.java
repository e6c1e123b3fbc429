package cn.lansatec.client.account.account.service;

import cn.lansatec.client.account.account.result.AcAccountDTO;
import cn.lansatec.cloud.result.LansatecResult;

/**
 * Stand-in for the account service's login account queries.
 */
public interface AcAccountService {

    /** The account with this id, or a success with no data when there is none. */
    LansatecResult<AcAccountDTO> getAcAccountById(String id);
}
