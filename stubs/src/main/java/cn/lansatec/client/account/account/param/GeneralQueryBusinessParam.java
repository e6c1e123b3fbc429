package cn.lansatec.client.account.account.param;

import lombok.Data;

/**
 * Stand-in for the account service's business query: by id, or all businesses when none.
 */
@Data
public class GeneralQueryBusinessParam {

    private String id;
}
