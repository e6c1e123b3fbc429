/*
 * Photo revision request with a Lombok builder and no-arg and all-arg constructors, built the same
 * way as CropParam and ChangeBackgroundParam.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 修图参数，img 为图片Base64，customType 为所选修图项编码之和
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RevisionParam {

    private String img;

    private Integer customType;
}
