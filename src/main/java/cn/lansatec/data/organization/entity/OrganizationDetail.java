/*
 * Adds the extension DTO to an Organization. Because callSuper is true, equality and hashing also
 * include every inherited field.
 */
package cn.lansatec.data.organization.entity;

import cn.lansatec.data.organization.dto.OrganizationExtendDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 组织及其扩展信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OrganizationDetail extends Organization {

    private OrganizationExtendDTO extend;
}
