package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 修图结果
 */
@Data
public class PictureRevisionResult {
}
