/*
 * Saves a list of person property definitions for one enterprise; addOrUpdate and init take it as
 * their argument.
 */
package cn.lansatec.client.organization.personimg.param;

import java.util.List;

import lombok.Data;

/**
 * 保存企业人员属性参数
 */
@Data
public class AddImgPersonProParam {

    private String businessId;

    private List<ImgPersonProParam> properties;
}
