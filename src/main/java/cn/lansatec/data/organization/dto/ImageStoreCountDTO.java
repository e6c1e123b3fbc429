/*
 * One image store id with its person count.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 图库下的人员数
 */
@Data
public class ImageStoreCountDTO {

    private String id;

    private Integer count;
}
