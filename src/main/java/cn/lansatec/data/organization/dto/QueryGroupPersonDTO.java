/*
 * Image store member filter with single and list forms for store and person, plus device, deletion
 * flag, expiry task flags, a time range and an incremental pull cursor. All fields are nullable
 * wrappers, so any of them can be left unset.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 图库人员关联查询条件；startTime、endTime 为待建有效期校验任务的时间范围；
 * lastUpdateTime、sequenceId 为设备增量拉取的游标（最后更新时间、人员 id），pageSize 为每次拉取条数
 */
@Data
public class QueryGroupPersonDTO {

    private String deviceId;

    private String imageStoreId;

    private List<String> imageStoreIds;

    private String personId;

    private List<String> personIds;

    private Short isDel;

    private Long startTime;

    private Long endTime;

    private Integer expiryBeginDateStatus;

    private Integer expiryEndDateStatus;

    private Long lastUpdateTime;

    private String sequenceId;

    private Integer pageSize;
}
