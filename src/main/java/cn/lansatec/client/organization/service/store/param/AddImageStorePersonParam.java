/*
 * Input to CpImageStorePersonService.save, which returns an ImageStorePersonResult; it names the
 * target store, the person and where the picture comes from.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;

/**
 * 图库人员新增或更新参数：personId 为空时新增；底图取 imageBase64，为空时取 comparePicture（含 ?path= 的文件地址）
 */
@Data
public class AddImageStorePersonParam {

    private String imageStoreId;

    private String personId;

    private String personCode;

    private String name;

    private String businessId;

    private String imageBase64;

    private String comparePicture;

    /**
     * The validity window is held as Long values, the same shape as every other expiry field in
     * this package.
     */
    private Long expiryBeginDate;

    private Long expiryEndDate;
}
