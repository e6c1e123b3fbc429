/*
 * Turns successful card-comparison events into person audit records, running asynchronously. The
 * handler drops null or unsuccessful events and checks that the event's application id matches the
 * one registered for its business id. It then builds a call context with a "default" caller and
 * loads the cert-registry property bindings for the event's device. reflectParam copies each bound
 * card-data field onto the same-named audit field. When no binding supplies the comparison
 * picture, it replaces it with a compressed re-upload of the spot image, and the finished
 * parameter is submitted to the audit service.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.common.enums.CertPropertyEnum;
import cn.lansatec.client.organization.common.enums.CpPersonSourceEnum;
import cn.lansatec.client.organization.common.enums.RegistryTypeEnum;
import cn.lansatec.client.organization.personaudit.param.AddPersonAuditParam;
import cn.lansatec.client.organization.personaudit.service.IPersonAuditServcie;
import cn.lansatec.client.organization.service.PersonFileService;
import cn.lansatec.client.organization.service.store.param.QueryPersonRegistryParam;
import cn.lansatec.client.organization.service.store.result.PersonPropertiesResult;
import cn.lansatec.client.organization.service.store.service.PersonRegistryService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.session.company.CompanyContext;
import cn.lansatec.cloud.session.user.UserContext;
import cn.lansatec.cwos.client.event.event.PersonCardCompareEvent;
import cn.lansatec.intelligent.davinci.storage.manager.FileStorageManager;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springside.modules.utils.Collections3;

@Component
public class PersonCardCompareEventHandler {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    // 比对成功状态
    private static final int COMPARE_RESULT_SUCCESS = 1;
    
    @Resource
    private PersonRegistryService personRegistryService;

    @Resource
    private IPersonAuditServcie personAuditServcie;

    @Resource
    private CommonPersonRegistryService commonPersonRegistryService;
    
    @Resource
    private FileStorageManager fileStorageManager;
    
    @Resource
    private PersonFileService personFileService;

    /**
     * Runs on the named executor, so the publisher returns at once and any failure stays inside
     * this method.
     */
    @Async("personRegistryExecutor")
    public void handler(PersonCardCompareEvent personCardCompareEvent) {
        if (personCardCompareEvent == null) {
            return;
        }
        //只处理比对成功的
        if (COMPARE_RESULT_SUCCESS != personCardCompareEvent.getCompareResult()) {
            return;
        }

        try {

            // A blank registered id, or one that differs from the event's id, stops processing
            // before any registry or audit call.
            String applicationId = commonPersonRegistryService.getApplicationId(personCardCompareEvent.getBusinessId());
            if (StringUtils.isBlank(applicationId) || !Objects.equals(applicationId, personCardCompareEvent.getApplicationId())) {
                logger.warn("PersonCardCompareEventHandler handler 应用id不匹配:[{}]", JSON.toJSONString(personCardCompareEvent));
                return;
            }

            CompanyContext company = new CompanyContext();
            company.setCompanyId(personCardCompareEvent.getBusinessId());
            UserContext userContext = new UserContext();
            // No real user exists for device events, so the context carries a fixed placeholder
            // caller for the downstream services.
            userContext.setCaller("default");
            userContext.setCallerName("default");
            LansatecCallContext context = new LansatecCallContext();
            context.setCompany(company);
            context.setUser(userContext);
            QueryPersonRegistryParam registryParam = new QueryPersonRegistryParam();
            registryParam.setType(RegistryTypeEnum.CERT_REGISTRY.getValue());
            registryParam.setDeviceCode(personCardCompareEvent.getDeviceId());
            registryParam.setBusinessId(personCardCompareEvent.getBusinessId());
            LansatecResult<List<PersonPropertiesResult>> personPropertiesListResult = personRegistryService.getRegistryPropertyList(registryParam, context);

            // A failed lookup or an empty binding list means the device has no cert mapping, so no
            // audit is created.
            if (personPropertiesListResult.isSuccess() && Collections3.isNotEmpty(personPropertiesListResult.getData())) {
                AddPersonAuditParam auditParam = reflectParam(personCardCompareEvent, personPropertiesListResult.getData());
                auditParam.setBusinessId(personCardCompareEvent.getBusinessId());
                
                personAuditServcie.add(auditParam, context);
            }

        } catch (Exception e) {
            // Only the exception class and message are logged, without a stack trace, and the
            // event is dropped.
            logger.error("执行报错 {}: {}", e.getClass().getName(), e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private AddPersonAuditParam reflectParam(final PersonCardCompareEvent eventParam, final List<PersonPropertiesResult> personPropertiesList) {
        logger.info("PersonCardCompareEventHandler reflectParam eventParam:{}; personPropertiesList:{}", eventParam, personPropertiesList);
        AddPersonAuditParam auditParam = new AddPersonAuditParam();
        auditParam.setDeviceCode(eventParam.getDeviceId());
        auditParam.setIsBase64(0);
        auditParam.setSource(CpPersonSourceEnum.CERT.getCode());
        auditParam.setComparePicture(eventParam.getSpotImagePath()); //默认使用现场照片
        
        // This becomes true only when a binding maps the card image path to comparePicture, and it
        // decides whether the spot image is re-uploaded afterwards.
        boolean comparePictureBindCard = false; //比对照为绑定证件图片
        for (PersonPropertiesResult personProperties : personPropertiesList) {
            try {
                if (eventParam.getCardData() != null) {
                    // If either field name is absent, findField yields null and the next call
                    // throws; the per-binding catch then skips only that binding.
                    Field eventParamField = ReflectionUtils.findField(eventParam.getCardData().getClass(), personProperties.getBindProp());
                    eventParamField.setAccessible(true);
                    Object value = ReflectionUtils.getField(eventParamField, eventParam.getCardData());
                    if (CertPropertyEnum.CARD_IMAGE_PATH.getValue().equals(personProperties.getBindProp())
                            && personProperties.getCode().equals("comparePicture")) {
                        comparePictureBindCard = true;
                    }
                    if (CertPropertyEnum.SEX.getValue().equals(personProperties.getBindProp())) {
                        // Sex codes become text: a null value becomes "0", which gives "未知"; 1
                        // gives "男" and 2 gives "女". A non-numeric value throws and skips the
                        // binding.
                        int sexValue = Integer.valueOf(Optional.ofNullable(value).orElse("0").toString());
                        if (1 == sexValue) {
                            value = "男";
                        } else if (2 == sexValue) {
                            value = "女";
                        } else {
                            value = "未知";
                        }
                    }
                    if (CertPropertyEnum.BIRTHDAY.getValue().equals(personProperties.getBindProp())) {
                        String birthdayValue = Optional.ofNullable(value).orElse("").toString();
                        SimpleDateFormat birthdayFormat = new SimpleDateFormat("yyyyMMdd");
                        if (StringUtils.isNotBlank(birthdayValue)) {
                            // Birthdays arrive as yyyyMMdd and are stored as epoch milliseconds in
                            // text, parsed in the JVM default time zone. For example, "19900101"
                            // becomes midnight local time on that date, as a millisecond string.
                            Date birthdayDate = birthdayFormat.parse(birthdayValue);
                            value = String.valueOf(birthdayDate.getTime());
                        }
                    }
                    Field auditParamField = ReflectionUtils.findField(auditParam.getClass(), personProperties.getCode());
                    auditParamField.setAccessible(true);
                    // The value must fit the target field's type; a mismatch throws and is logged
                    // below, and the other bindings still run.
                    ReflectionUtils.setField(auditParamField, auditParam, value);
                }
            } catch (Exception e) {
                logger.warn("PersonCardCompareEventHandler setValueByFieldName ", e);
            }
        }
        
        // The comparison picture still holds the spot-image path here, so it is downloaded and
        // re-uploaded through the compressing upload.
        if(!comparePictureBindCard) {
            try {
              byte[] downloadByte = fileStorageManager.fileDownload(eventParam.getSpotImagePath());
              // The upload name is the current millisecond timestamp plus ".jpg", for example
              // "1700000000000.jpg".
              MultipartFile multipartFile = personFileService.buildMultipartFile(System.currentTimeMillis() + ".jpg", downloadByte); 
              LansatecResult<String> uploadResult = personFileService.uploadCompressImage2(multipartFile);
              // A failed upload, or any exception in this block, leaves the original spot-image
              // path as the comparison picture.
              if (uploadResult.isSuccess()) {
                  auditParam.setComparePicture(uploadResult.getData());
              }
            } catch (Exception e) {
                logger.error("PersonCardCompareEventHandler handler spot image error:{}", e.getMessage());
            }
        }
        return auditParam;
    }
}
