/*
 * Background change request; Lombok adds a builder and no-arg and all-arg constructors, so it can
 * be built fluently or created empty and filled through setters.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 换背景参数，img 为图片Base64，imgType 为背景类型
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChangeBackgroundParam {

    private String img;

    private String imgType;
}
