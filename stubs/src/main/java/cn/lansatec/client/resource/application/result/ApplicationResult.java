package cn.lansatec.client.resource.application.result;

import lombok.Data;

/**
 * Stand-in for the resource service's application: id and name.
 */
@Data
public class ApplicationResult {

    private String id;

    private String name;
}
