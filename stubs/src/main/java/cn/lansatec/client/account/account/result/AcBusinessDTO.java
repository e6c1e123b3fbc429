package cn.lansatec.client.account.account.result;

import lombok.Data;

/**
 * Stand-in for the account service's business (company): id and name.
 */
@Data
public class AcBusinessDTO {

    private String id;

    private String name;
}
