/*
 * Routes each incoming event to a handler chosen by the event's concrete type: person-card
 * comparison, picture result, device-group reference change and enterprise change each go to their
 * own handler bean. The handler is fetched from the Spring application context on every message,
 * so this listener holds no injected state. Each matched event is logged at debug before handling.
 * An event of any other type is logged at info and dropped without raising an error. Exceptions
 * thrown by a handler are not caught here and reach whoever delivered the event.
 */
package cn.lansatec.service.organization.listener;

import cn.lansatec.cloud.utils.ApplicationContextUtils;
import cn.lansatec.cwos.client.event.event.BaseEvent;
import cn.lansatec.cwos.client.event.event.DeviceGroupRefChangeEvent;
import cn.lansatec.cwos.client.event.event.PersonCardCompareEvent;
import cn.lansatec.cwos.client.event.event.PictureResultEvent;
import cn.lansatec.cwos.client.event.event.resource.EnterpriseChangeEvent;
import cn.lansatec.cwos.client.event.handler.EventListener;
import cn.lansatec.service.organization.service.DeviceGroupRefChangeEventHandler;
import cn.lansatec.service.organization.service.PersonCardCompareEventHandler;
import cn.lansatec.service.organization.service.PictureResultEventHandler;
import cn.lansatec.service.organization.service.corp.handler.EnterpriseChangeHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentOrganizationEventListener implements EventListener {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void messageListener(BaseEvent baseEvent) throws RuntimeException {
    	if(baseEvent instanceof PersonCardCompareEvent) {
    		PersonCardCompareEvent personCardCompareEvent = (PersonCardCompareEvent) baseEvent;
    		logger.debug("receive personCardCompareEvent kafka message {}", personCardCompareEvent);
    		// The bean is looked up per message rather than injected, so the listener works even
    		// when it is not itself a Spring-managed bean.
    		ApplicationContextUtils.getBean(PersonCardCompareEventHandler.class).handler(personCardCompareEvent);
    	} else if (baseEvent instanceof PictureResultEvent) {
    		PictureResultEvent pictureResultEvent = (PictureResultEvent) baseEvent;
    		logger.debug("receive pictureResultEvent kafka message {}", pictureResultEvent);
    		ApplicationContextUtils.getBean(PictureResultEventHandler.class).handler(pictureResultEvent);
    	} else if (baseEvent instanceof DeviceGroupRefChangeEvent) {
    		DeviceGroupRefChangeEvent deviceGroupRefChangeEvent = (DeviceGroupRefChangeEvent) baseEvent;
    	    logger.debug("receive deviceGroupRefChangeEvent kafka message {}", deviceGroupRefChangeEvent);
            ApplicationContextUtils.getBean(DeviceGroupRefChangeEventHandler.class).handler(deviceGroupRefChangeEvent);
    	} else if(baseEvent instanceof EnterpriseChangeEvent) {
            EnterpriseChangeEvent enterpriseChangeEvent = (EnterpriseChangeEvent) baseEvent;
            logger.debug("receive enterpriseChangeEvent kafka message {}", enterpriseChangeEvent);
            ApplicationContextUtils.getBean(EnterpriseChangeHandler.class).handler(enterpriseChangeEvent);
        } else {
    		// Unrecognised events are only logged; nothing is thrown, so delivery carries on.
    		logger.info("不能识别的baseEvent：{}",baseEvent);
    	}
    }
    
}
