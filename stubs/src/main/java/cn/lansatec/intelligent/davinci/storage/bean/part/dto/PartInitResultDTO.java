package cn.lansatec.intelligent.davinci.storage.bean.part.dto;

import lombok.Data;

/**
 * Stand-in for the file storage's part-upload init answer: the path the file will have and the
 * upload id its parts go to.
 */
@Data
public class PartInitResultDTO {

    private String filePath;

    private String uploadId;
}
