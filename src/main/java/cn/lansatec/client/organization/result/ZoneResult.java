package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 区域信息
 */
@Data
public class ZoneResult {

    private String name;
}
