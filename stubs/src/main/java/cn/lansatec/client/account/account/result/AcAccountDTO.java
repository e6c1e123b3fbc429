package cn.lansatec.client.account.account.result;

import lombok.Data;

/**
 * Stand-in for the account service's login account: its id and the image-store person it belongs to.
 */
@Data
public class AcAccountDTO {

    private String id;

    private String personId;
}
