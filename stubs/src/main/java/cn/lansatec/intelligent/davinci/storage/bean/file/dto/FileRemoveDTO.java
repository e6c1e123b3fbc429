package cn.lansatec.intelligent.davinci.storage.bean.file.dto;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the file storage's removal request: the paths of the files to remove.
 */
@Data
public class FileRemoveDTO {

    private List<String> fileList;
}
