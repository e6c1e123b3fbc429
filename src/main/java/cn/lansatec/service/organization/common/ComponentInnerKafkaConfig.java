/*
 * Binds the serviceCode property under lansatec.component-organization.kafka into a Spring bean,
 * and Lombok @Data supplies its accessor.
 */
package cn.lansatec.service.organization.common;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 本组件的业务编码：其应用按此编码查询，下载任务也以此编码登记
 */
@Data
@Component
@ConfigurationProperties(prefix = "lansatec.component-organization.kafka")
public class ComponentInnerKafkaConfig {

    private String serviceCode;
}
