package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 修改背景参数
 */
@Data
public class PicChangeBackgroundParam {
}
