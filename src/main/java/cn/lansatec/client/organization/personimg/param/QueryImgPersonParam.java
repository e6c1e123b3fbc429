/*
 * Shared filter for page, listPerson, listByPage, gets, delete, getByUniqueCondition and
 * syncAccountCheck; it matches by ids, by unique attributes and by the visitor and elevator flags.
 */
package cn.lansatec.client.organization.personimg.param;

import java.util.List;

import lombok.Data;

/**
 * 人员查询参数；isVisitor 不为空时分页结果带电梯楼层并去掉访客标签的人员；isElevator 1-只查设置了默认楼层的人员 0-只查未设置的
 */
@Data
public class QueryImgPersonParam {

    private String businessId;

    private List<String> ids;

    private String userName;

    private String phone;

    private String email;

    private String personCode;

    private Integer isVisitor;

    private Integer isElevator;
}
