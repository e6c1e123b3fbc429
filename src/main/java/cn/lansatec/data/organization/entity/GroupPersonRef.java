/*
 * Membership of one person in one image store. It holds the validity window and time-slot rule,
 * flags for expiry task creation, the face modelling outcome, and transient copies of the previous
 * window and rule for change handling.
 */
package cn.lansatec.data.organization.entity;

import java.util.Objects;

import lombok.Data;

/**
 * 图库人员关联。status 0-有效期内 1-有效期外 -1-已移出图库；isDel 0-正常 1-删除；
 * groupStatus 为人脸入库（建模）状态；oldExpiryBeginDate、oldExpiryEndDate、oldValidDateCron 不入库，只记变更前的值
 */
@Data
public class GroupPersonRef {

    private String id;

    private String imageStoreId;

    private String personId;

    private Short status;

    private Short isDel;

    private Long expiryBeginDate;

    private Long expiryEndDate;

    private String validDateCron;

    /** 0-尚未为开始时间建校验任务 1-已处理 */
    private Integer expiryBeginDateStatus;

    /** 0-尚未为结束时间建校验任务 1-已处理 */
    private Integer expiryEndDateStatus;

    private Short groupStatus;

    private Long groupTime;

    private String errorMessage;

    private Short gender;

    private Integer age;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;

    private Long oldExpiryBeginDate;

    private Long oldExpiryEndDate;

    private String oldValidDateCron;

    /**
     * 有效期、有效时段及状态都相同时为 true，即关联无需更新
     */
    public boolean compare(GroupPersonRef other) {
        // Fields are compared with Objects.equals, so two nulls match. groupStatus, isDel and the
        // old values are ignored, and other must not be null.
        return Objects.equals(expiryBeginDate, other.getExpiryBeginDate())
                && Objects.equals(expiryEndDate, other.getExpiryEndDate())
                && Objects.equals(validDateCron, other.getValidDateCron())
                && Objects.equals(status, other.getStatus());
    }

    /**
     * 重置入库状态，清空上次入库的时间和结果信息
     */
    public void resetGroupStatus(Short groupStatus) {
        this.groupStatus = groupStatus;
        // Clearing the time and message keeps a fresh status from showing the previous attempt's
        // result.
        this.groupTime = null;
        this.errorMessage = null;
    }
}
