/*
 * Output of CpImageStorePersonService.batchBind; the all-argument constructor takes the success
 * list first and the fail list second.
 */
package cn.lansatec.client.organization.service.store.result;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 人员批量绑定图库结果：绑定成功与失败的人员ID
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BatchBindImageStorePersonResult {

    private List<String> successIds;

    private List<String> failIds;
}
