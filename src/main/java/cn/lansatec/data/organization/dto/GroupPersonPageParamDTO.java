/*
 * Paging filter holding only the image store whose members are listed.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 图库人员分页查询条件
 */
@Data
public class GroupPersonPageParamDTO {

    private String imageStoreId;
}
