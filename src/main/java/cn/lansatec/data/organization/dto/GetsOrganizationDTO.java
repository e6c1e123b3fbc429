package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 组织查询条件
 */
@Data
public class GetsOrganizationDTO {

    private List<String> ids;

    private String businessId;

    private Short isDel;
}
