/*
 * Boots the organization service with Spring Boot. It scans beans under cn.lansatec and enables
 * Feign clients and scheduled tasks. It registers MyBatis mappers from the mapper package.
 * exposeProxy lets a bean reach its own advised proxy through AopContext.currentProxy().
 */
package cn.lansatec.service.organization;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 组织服务启动类
 */
@SpringBootApplication(scanBasePackages = "cn.lansatec")
@EnableFeignClients
@EnableScheduling
@EnableAspectJAutoProxy(exposeProxy = true)
@MapperScan("cn.lansatec.data.organization.mapper")
public class OrganizationApplication {

    public static void main(String[] args) {
        SpringApplication.run(OrganizationApplication.class, args);
    }
}
