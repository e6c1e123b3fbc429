/*
 * Picks the IPersonRegistryHandler bean for a registry type value. The matching RegistryTypeEnum
 * entry supplies a bean name, which is looked up in the injected map of handler beans keyed by
 * bean name.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.common.enums.RegistryTypeEnum;
import cn.lansatec.client.organization.service.store.service.IPersonRegistryHandler;
import cn.lansatec.cloud.exception.ServiceException;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 人员注册处理器工厂类
 */
@Service
public class ServiceFactory {

    @Resource
    Map<String, IPersonRegistryHandler> registryHandlerMap = new ConcurrentHashMap<>(10);

    public IPersonRegistryHandler getPersonRegistryHandler(Integer component) throws ServiceException {
        // Starts with the self-registry handler name, so a null or unmatched component falls back
        // to it.
        AtomicReference<String> handler = new AtomicReference<>(RegistryTypeEnum.SELF_REGISTRY.getHandler());
        Arrays.asList(RegistryTypeEnum.values()).stream()
                .filter(type -> Objects.equals(component, type.getValue())).findFirst()
                .ifPresent(type -> handler.set(type.getHandler()));

        IPersonRegistryHandler personRegistryHandler = registryHandlerMap.get(handler.get());
        if (null == personRegistryHandler) {
            // Thrown when the chosen bean name has no entry in the map.
            throw new ServiceException("No PersonRegistryHandler Defined");
        }
        return personRegistryHandler;
    }
}
