package cn.lansatec.intelligent.davinci.storage.bean.part.dto;

import lombok.Data;

/**
 * Stand-in for the file storage's part-upload finish request.
 */
@Data
public class PartFinishDTO {

    private String filePath;

    private String uploadId;

    private Long fileSize;

    private Integer returnType;
}
