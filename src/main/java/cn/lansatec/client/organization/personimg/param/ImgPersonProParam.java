package cn.lansatec.client.organization.personimg.param;

import lombok.Data;

/**
 * 人员属性：id 为空即新增，code 为空时由系统分配；type 1-文本 2-选择 3-日期 4-图片，各 has* 标志 1-是 0-否
 */
@Data
public class ImgPersonProParam {

    private String id;

    private String code;

    private String name;

    private Short type;

    private Integer hasDefault;

    private Short hasRequired;

    private Integer hasSysAccount;

    private Integer hasSysAccountAvailable;

    private Integer orderNum;

    private String reminder;
}
