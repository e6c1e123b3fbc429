/*
 * Wraps the person property list with a flag that tells callers whether the list is the
 * enterprise's own or the platform template.
 */
package cn.lansatec.client.organization.result;

import cn.lansatec.client.organization.personimg.result.ImgPersonProGetResult;

import java.util.List;

import lombok.Data;

/**
 * 企业人员属性列表；hasAccount 为 false 时企业尚未配置，properties 为平台预置属性模板
 */
@Data
public class PersonProListResult {

    private List<ImgPersonProGetResult> properties;

    private Boolean hasAccount;
}
