package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.OrgFloor;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 组织楼层表 ORG_FLOOR
 */
public interface OrgFloorMapper {

    /** 这些组织的楼层 */
    List<OrgFloor> listByOrgIds(@Param("orgIds") List<String> orgIds);
}
