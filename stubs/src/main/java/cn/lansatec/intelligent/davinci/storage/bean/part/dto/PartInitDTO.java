package cn.lansatec.intelligent.davinci.storage.bean.part.dto;

import lombok.Data;

/**
 * Stand-in for the file storage's part-upload init request: the name of the file to build.
 */
@Data
public class PartInitDTO {

    private String fileName;
}
