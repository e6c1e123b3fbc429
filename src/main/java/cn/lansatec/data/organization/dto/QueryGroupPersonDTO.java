package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 图库人员关联查询条件；startTime、endTime 为待建有效期校验任务的时间范围
 */
@Data
public class QueryGroupPersonDTO {

    private String imageStoreId;

    private String personId;

    private List<String> personIds;

    private Short isDel;

    private Long startTime;

    private Long endTime;

    private Integer expiryBeginDateStatus;

    private Integer expiryEndDateStatus;
}
