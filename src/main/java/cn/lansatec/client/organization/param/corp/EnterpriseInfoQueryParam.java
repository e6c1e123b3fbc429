/*
 * Single-field filter for enterprise info by type, held as a String.
 */
package cn.lansatec.client.organization.param.corp;

import lombok.Data;

/**
 * 企业信息查询参数；corpType 为企业类型，0 超级企业
 */
@Data
public class EnterpriseInfoQueryParam {

    private String corpType;
}
