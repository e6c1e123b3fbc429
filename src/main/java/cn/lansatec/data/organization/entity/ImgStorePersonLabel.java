package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 人员与标签的关联
 */
@Data
public class ImgStorePersonLabel {

    private String personId;

    private String labelId;
}
