package cn.lansatec.client.aggregate.group.param;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's image upload: the stored file's path and the image
 * type (e.g. "person").
 */
@Data
public class AgImageUploadParam {

    private String type;

    private String path;
}
