package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 修图参数
 */
@Data
public class PicRevisionParam {
}
