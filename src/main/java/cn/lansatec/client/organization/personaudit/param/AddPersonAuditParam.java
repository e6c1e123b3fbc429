package cn.lansatec.client.organization.personaudit.param;

import cn.lansatec.client.organization.personimg.param.AddImgPersonParam;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 人员注册审核参数，审核通过后按其中的人员信息新增人员
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AddPersonAuditParam extends AddImgPersonParam {
}
