/*
 * Flat node; a tree follows from linking each parentId to another node's id.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 组织树节点：id、名称与上级 id
 */
@Data
public class OrgTreeDTO {

    private String id;

    private String name;

    private String parentId;
}
