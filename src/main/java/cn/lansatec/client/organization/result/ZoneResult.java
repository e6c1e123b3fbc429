/*
 * Minimal zone record with an id, a name and a parent id that links zones into a hierarchy.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 区域信息
 */
@Data
public class ZoneResult {

    private String id;

    private String name;

    /** 上级区域 id，顶层区域为空 */
    private String parentId;
}
