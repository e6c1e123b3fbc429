/*
 * Registration submission that extends the person creation fields with an audit id, organization
 * and label names, a device code and identity card images; add, edit and auditAgree all take it as
 * their argument.
 */
package cn.lansatec.client.organization.personaudit.param;

import cn.lansatec.client.organization.common.enums.CpPersonSourceEnum;
import cn.lansatec.client.organization.personimg.param.AddImgPersonParam;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 人员注册审核参数，审核通过后按其中的人员信息新增人员；isBase64 为 1 时图片为 Base64，
 * 上传后 frontIdentityPicture、reverseIdentityPicture 为证件正反面照的存储路径
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AddPersonAuditParam extends AddImgPersonParam {

    private String id;

    private List<String> organizationNames;

    private List<String> labelNames;

    private String deviceCode;

    private Integer isBase64;

    private String frontIdentityImage;

    private String reverseIdentityImage;

    private String frontIdentityPicture;

    private String reverseIdentityPicture;

    /** 注册来源：页面（扫码）、设备或人证注册 */
    public boolean isValidSource() {
        // The source is compared through Objects.equals, so a null source does not throw; the
        // method is true only when the source matches one of the three listed codes.
        return Objects.equals(getSource(), CpPersonSourceEnum.PAGE.getCode())
                || Objects.equals(getSource(), CpPersonSourceEnum.DEVICE.getCode())
                || Objects.equals(getSource(), CpPersonSourceEnum.CERT.getCode());
    }
}
