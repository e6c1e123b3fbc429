/*
 * Engine base result extended with the image store, image and person ids, plus age and gender.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 添加/删除人脸结果
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HandleFaceResult extends PineappleBaseResult {

    private String imageStoreId;

    private String imageId;

    private String personId;

    private Integer age;

    /**
     * Gender is a Short, while age is an Integer.
     */
    private Short gender;
}
