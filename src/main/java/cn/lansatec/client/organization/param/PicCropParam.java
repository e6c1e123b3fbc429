package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 人脸截图参数
 */
@Data
public class PicCropParam {
}
