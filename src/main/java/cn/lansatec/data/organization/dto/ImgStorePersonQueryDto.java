package cn.lansatec.data.organization.dto;

import java.util.Collection;
import java.util.List;

import lombok.Data;

/**
 * 人员查询条件
 */
@Data
public class ImgStorePersonQueryDto {

    private List<String> ids;

    private String businessId;

    private String imageId;

    private Collection<String> imageIds;

    private Short isDel;
}
