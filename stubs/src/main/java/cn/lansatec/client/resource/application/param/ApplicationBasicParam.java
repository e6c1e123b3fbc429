package cn.lansatec.client.resource.application.param;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the resource service's application lookup by ids.
 */
@Data
public class ApplicationBasicParam {

    private List<String> ids;
}
