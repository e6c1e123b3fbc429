/*
 * Adds the target person id and a delete flag to every creation field; Lombok equality also
 * compares the parent's fields.
 */
package cn.lansatec.client.organization.personimg.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 编辑人员参数，isDel 为空时保留人员原删除状态
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EditImgPersonParam extends AddImgPersonParam {

    private String id;

    private Short isDel;
}
