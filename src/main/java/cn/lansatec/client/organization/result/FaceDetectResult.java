/*
 * Engine base result listing every detected face box.
 */
package cn.lansatec.client.organization.result;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 引擎人脸检测结果
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FaceDetectResult extends PineappleBaseResult {

    private List<FaceData> faces;

    /**
     * 检测到的人脸，x、y 为人脸中心点坐标
     */
    @Data
    public static class FaceData {

        /**
         * Because x and y mark the center, the left edge is x - width / 2. For example, x 100 with
         * width 40 gives 80.
         */
        private Integer x;

        private Integer y;

        private Integer width;

        private Integer height;
    }
}
