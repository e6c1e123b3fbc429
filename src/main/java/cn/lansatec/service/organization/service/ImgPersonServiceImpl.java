/*
 * Manages the person records of an image store: creating, editing, paging, exporting, deleting and
 * account binding, plus building and zipping the batch-import Excel template. Each write first
 * validates the request and, except editSync, saves an operation log row through saveSysLog. It
 * then hands the database work to imgPersonHandler, which returns image ids; those ids are pushed
 * one by one to cpImageStorePersonSynManager after the handler call returns. Read paths load
 * person rows through imgStorePersonMapper and turn them into results with
 * getImgStorePersonResults, which attaches organisation and label ids and names. Some of them then
 * add data from remote clients, where a result code of "00000000" counts as success.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.common.enums.DelStatusEnum;
import cn.lansatec.client.aggregate.group.param.AgFeatureExtractParam;
import cn.lansatec.client.aggregate.group.result.AgFeatureExtractResult;
import cn.lansatec.client.organization.common.enums.OperationLogEnum;
import cn.lansatec.client.organization.common.exception.ImageStoreException;
import cn.lansatec.client.organization.param.AcsDeviceRestructureConditionForm;
import cn.lansatec.client.organization.param.AcsPassRuleImageForm;
import cn.lansatec.client.organization.param.AddVehiclePersonForm;
import cn.lansatec.client.organization.param.QueryZoneForm;
import cn.lansatec.client.organization.personimg.param.AddImgPersonParam;
import cn.lansatec.client.organization.personimg.param.BatchImportParam;
import cn.lansatec.client.organization.personimg.param.DetailImgPersonParam;
import cn.lansatec.client.organization.personimg.param.EditImgPersonParam;
import cn.lansatec.client.organization.personimg.param.QueryImgPersonParam;
import cn.lansatec.client.organization.personimg.param.SyncAccountParam;
import cn.lansatec.client.organization.personimg.result.ImgStorePersonGetResult;
import cn.lansatec.client.organization.personimg.result.ImgStorePersonResult;
import cn.lansatec.client.organization.personimg.result.UserAccountCheckResult;
import cn.lansatec.client.organization.personimg.service.ImgStorePersonService;
import cn.lansatec.client.organization.result.AcsDeviceNewResult;
import cn.lansatec.client.organization.result.AcsPassRuleImageResultDto;
import cn.lansatec.client.organization.result.ZoneResult;
import cn.lansatec.client.organization.service.IOperationLogService;
import cn.lansatec.client.organization.service.OrganizationService;
import cn.lansatec.client.organization.service.store.service.CpImageStoreToolService;
import cn.lansatec.client.resource.common.en.CommonStatusEnum;
import cn.lansatec.client.resource.user.result.UserQueryResult;
import cn.lansatec.cloud.annotation.LansatecParamsValidate;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.serial.UUIDSerial;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.data.organization.dto.GetsLabelDTO;
import cn.lansatec.data.organization.dto.ImgStorePersonQueryDto;
import cn.lansatec.data.organization.entity.BatchImport;
import cn.lansatec.data.organization.entity.GroupPersonRef;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.entity.ImgStorePersonProperties;
import cn.lansatec.data.organization.entity.Label;
import cn.lansatec.data.organization.entity.OrgFloor;
import cn.lansatec.data.organization.entity.Organization;
import cn.lansatec.data.organization.entity.PersonAccountCheckResult;
import cn.lansatec.data.organization.entity.SysLog;
import cn.lansatec.data.organization.mapper.GroupPersonRefMapper;
import cn.lansatec.data.organization.mapper.ImgStoreLabelMapper;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonLabelMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonOrganizationMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonPropertiesMapper;
import cn.lansatec.data.organization.mapper.OrgFloorMapper;
import cn.lansatec.data.organization.mapper.PersonBatchImportMapper;
import cn.lansatec.data.organization.mapper.SysLogMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.ToolUtil;
import cn.lansatec.service.organization.common.ZipUtil;
import cn.lansatec.service.organization.service.feign.CrkAccessFeignClient;
import cn.lansatec.service.organization.service.feign.ElevatorFeignClient;
import cn.lansatec.service.organization.service.feign.VehicleFeignClient;
import cn.lansatec.service.organization.service.feign.ZoneFeignClient;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springside.modules.utils.Collections3;

@Service
public class ImgPersonServiceImpl extends AbstractImagStoreService implements ImgStorePersonService {


    /**
     * Main person table. The page, list and export queries set the business id and the normal
     * delete status on the query dto before calling gets, so deleted rows and other businesses'
     * rows stay out of their results.
     */
    @Autowired
    private ImgStorePersonMapper imgStorePersonMapper;

    /**
     * Organisation-to-floor rows. In visitor paging, an empty result for a person's organisations
     * marks that person as across-day and keeps the floor list that came from the elevator
     * service.
     */
    @Autowired
    private OrgFloorMapper orgFloorMapper;

    /**
     * groupByPerson returns one map per person, with keys "personId" and "orgIds", where the ids
     * are joined with commas; getImgStorePersonResults splits them.
     */
    @Autowired
    private ImgStorePersonOrganizationMapper imgStorePersonOrganizationMapper;

    /**
     * Same shape as the organisation grouping, with the joined ids under the key "labelIds".
     */
    @Autowired
    private ImgStorePersonLabelMapper imgStorePersonLabelMapper;

    /**
     * getAllOrg loads every organisation of a business at once, so each result build does one
     * lookup instead of one per person.
     */
    @Autowired
    private ImgStoreOrganizationMapper imgStoreOrganizationMapper;

    /**
     * getAllLabels loads every label of a business so label ids can be mapped to names in memory.
     */
    @Autowired
    private ImgStoreLabelMapper imgStoreLabelMapper;
    /**
     * The person property configuration of a business. edit validates and copies fields by walking
     * this list, and the import template gets one column per entry.
     */
    @Autowired
    private ImgStorePersonPropertiesMapper propertiesMapper;

    /**
     * Stores the import job rows that batchPerson registers.
     */
    @Autowired
    private PersonBatchImportMapper batchImportMapper;

    /**
     * Performs the transactional inserts, updates and deletes. It returns the image ids whose
     * group membership must be pushed afterwards, and every write method here pushes them outside
     * the handler call.
     */
    @Autowired
    private ImgPersonHandler imgPersonHandler;

    @Autowired
    private IOperationLogService operationLogService;

    /**
     * Target of saveSysLog. An insert failure there is logged and swallowed.
     */
    @Autowired
    private SysLogMapper sysLogMapper;

    /**
     * The qualifier selects the core organisation service bean. getOrg maps each organisation id
     * to a list of strings, which page and listByPage store as organizationComplete.
     */
    @Autowired
    @Qualifier("coreOrganizationServiceImpl")
    private OrganizationService organizationService;

    /**
     * handleGroupPersonSynTask is called once per returned image id from a parallel stream, so the
     * calls for one request can run concurrently and in any order.
     */
    @Autowired
    private CpImageStorePersonSynManager cpImageStorePersonSynManager;

    /**
     * delete uses it to read each person's image store group references before the handler removes
     * the person.
     */
    @Resource
    private CpImageStorePersonManager cpImageStorePersonManager;

    /**
     * Turns creator and last-updater user ids into display names for page and detail.
     */
    @Resource
    private PortalUserServiceImpl portalUserService;

    @Resource
    private GroupPersonRefMapper groupPersonRefMapper;

    /**
     * The lowest recognition quality score an uploaded picture may have in edit. A score equal to
     * it is accepted, and only a strictly lower score is rejected.
     */
    @Value("${imageQualityScore}")
    private Double imgQualityScore;

    /**
     * An organisation id. Visitors in paging whose organisations contain it are offered the zone
     * in xhwDefaultFloorId; other visitors with floor rows are offered xhwSixFloorId.
     */
    @Value("${xhwId}")
    private String xhwId;

    /**
     * Zone id offered as the only floor, under the name "40F", to visitors of the xhwId
     * organisation. It also becomes their defaultChooseFloor.
     */
    @Value("${xhwDefaultFloorId}")
    private String xhwDefaultFloorId;

    /**
     * Zone id offered as the only floor, under the name "6F", to visitors outside xhwId whose
     * organisations have floor rows.
     */
    @Value("${xhwSixFloorId}")
    private String xhwSixFloorId;

    /**
     * Base64 text that downloadPersonTemplate decodes and writes once as the template's sample
     * image file. Nothing else in this class reads it.
     */
    private static final String imageBase64 = "iVBORw0KGgoAAAANSUhEUgAAAMgAAADICAYAAACtWK6eAAAR3UlEQVR4Xu2djZXWthKGZRq4UEF2KwAqACogqYCkATLbwA1U8IkKIBWwNJC7VBCogKWCQAPX97yLtFcI+fv8I9uS5vU5nE12bdkezeP50UjqDA9KgBIYlEBH2VAClMCwBAgItYMSOCIBAkL1oAQICHWAEpgnAVqQeXLjVUokQECUdDRfc54ECMg8ufEqJRLIDoiI9BvI7r219vEG9+EtFkpARNBP/1nYzJjLV9EJAjJG9DxntgQISCQ6WpDZutTkhQSEgDSp2LleioAQkFy61GQ7BISANKnYuV6KgIwH5LMx5k0mwV9ba3O1lemR2ExKAiJyZoz5NaN0/hhoq/os1iovkFHwbKoCCRxJAq2iX1umeVd5gQr6lI+YUQIEJKMw2VR7EiAg7fUp3yijBAhIRmGyqfYkQEAK7VMRedB13b+MMXf7vn+QeMy7xpjU778YYz7487uuw39/6fv+q7X29veFvnZxj0VACuoSQGGM+d0Y8zPAWPHRrgANQOq67toYc933/UdrLX7HI5AAASlEHRwcqEJdE4xTbwtYYGUAzhWhMYaAnFKZjf4uIpfGmKdHbvfRffWnPBEsEty0JUcIDFLngEjNQUAK6eqoI94ZY6y1Fq7Q4kNEwngF0OD/MW8CP+9PvAGAueq67vJwOLyfeG11pxOQQros7AhrbfYB1WOv6cozAA7+ARyUa/w0QjSIWS4dLIC6uYOAFNKlIgLXxSvlL9ZauFy7HQE0AAb/TlkawIJ6tVctuWEEZDcV/P7GIvLCGOML4/601uYsuFv8ls5NQ3YNsODnsdgGQb49HA5/Lr7xzg0QkJ07wN/efbE/+f/f2s2aKgaXdQPEgGXIHbsGKH3fA/gqU8gEZKpmrHh+1BkPaxnYc3MwPCwpywI4rHO/qgKFgKyo8FOajlwspLA2DdSnPOvQuYEbBncxZVVgUV7U5HoRkByasbAN5678HTRTfam+iMD1EmPMo4R4kL6+qMFCEpCFyr308oER9Grcq1Pv79wvWJQfQOm6Tg6Hw6tTbez5dwKyo/TdV/Z1VF7yW4vTe927Ig6JXS9YE6S1i4xNWgBkaMXDLyWbcBFBUAs4wgNjCHBLmjxcjAJrgoLM8MAYECAprtrYWcBUf6yiX9UFnmto6gAcxY19rPHuaNO5lRgIDa0JLMiTEiFZSw6pdtUDMrAszUtrLb6sag5nTTDyHhZofrDWPlQjhMSLqgZkICBvMuYYq+QiAkieBec37WaekotaQNwXE/M9wlmA6ixHSkFEBLFHWOsFVytLJfMphSzt75oBQQYnDE7VxBynlNCV2QASPwqv1tVSCUgi7sDkp8elpjZPKfQafxcRZO8OQdsqXU+tgGCUPHStzlsqCc8FTFTyj+Vez3O1XUs76gBJpHQZdwxoa0JW6mIRjYCghB0z9HB8ttb6/67lo7bpc0ZW5J21FjVdag5VgLjyirfa/eop2h1XNRtj7mmK1bQBEub4aT1GkBJPHDPGqArWtQHyT1CIiPJupHp5nJBANC6iys1SA0gitcvM1chPQ5zyrXHy2MhX/eE0TYCEeX0s65laR3euHJu+LjGBrJn5Mac6ThMg4Sol1c8QPNWxuf8uIqju9SPrauIQTYCglsjPolNdgDcHHhEJ5adm7EgTIOHouZoOngND6hoRCWvX1ATqmgDpg45XNyK8FJRoPESNi6oCEFfajhSvP9QEmUvB8NfHWUAtmSwtgGCePOZ+3BxaOjcXHGgnzmRpkSEByalFjbdV60qTS7pFCyDhiiUcA5mpMREgKuI4LYBwDGQmFOFlBCSDEEtsQmsGJndfRDVZtCC5BbxXewQkj+SjwUIVxZ50sfLojopWNI6mExAVqp3nJQlIHjkW10rkYrHMZGYPEZCZgiv9MgKSp4cISB45FtdK6RtyFiewgQciILX01MTnZBZrosDGAbL71th53up4KwzSt5ByI/eILAjHQRrpVxTacSQ9Q2eKSLjoBQHJINMimiAgebqBpSZ55FhcK9FcBjWTfXJ3BAHJLdFC2osAwV529wp5tKoeIwJExQqLWoJ0TphaiGK8wiInTC0UaEmXJ6bcqvj65eyDyAp/tdbezdl+qW2psCAQvkb/OafSaY3jNAGCvb/9NscqBrkyAxKmyrnsT07hltCWxjKJnHLXWs+myYKEC59xw86J9GicLAURaQIkXLhB7a6tE7m4PV1jmYk2QJjqnUvHtyRHuDavijITbYCEFkRNmnIBE99dqjWGU+FiuVUBsbKiz92rycJkBCTeN13F8q3NA5KAAzqjonNzweHGkfBx+RCkyrFfCFwt/K7ZQwMg4bYH6Eg1m7/k1lr3sUEs4jfSubLWPsl9n5LaaxqQxLbPKtZyWlPBEjJt2hq3DggnSq1AS7TCYtNVCa0DonLbsBWYiDNa4Yen6WWUCMja2tRg+yLyxhjzzL1a025r64CwvGQFQDUNGrYOCGOQdQAJF284t9aiUrrJo3VAWF6SWW3jyWetzyxsHRAMboWbd6qpIcrMxW1zUZq3+QUwmgbEjQBjpPe+6+GmMy5rQRG2G+2X3rw8NQASBuosc19IkYh8MsacuWaat8gaAPnZGPM20Iumg8qF+n/08mhlExUV0c0D4twsFNb5+qHm3YK1IIncKxWzMrUAEg5sXVtrz9dSopbb1eZeoS+1APLAGIOqXn+wonciySISTjj7bK31ccjEluo6XQUgzs0K67JoRSbqaWQ91HxgNAHy3aChMabpKtSJ+n8qOFc7XVkNIIkxEQTuyGjhJ48BCbiRc6R2/XRlVUkObYDEVuSVtRZzrXkMAxImONTEHl4cqgBxViTscPyKrtYwHKFrhbOaHxiMRaERELgKqD714yJwsTBttNmK1DnmMbHYhYpxD/WAOCsSu1qo18LXkfHIt0Xi8BHBMklIj+P4aIx5rFE+6iyI/0KISLzO06W19pc5X9vWrhERwIGPCI6vAEWrhVULyEA88sZa+1trCj/lfUTktTEGsYc/VMdo2gGBK4EBRF8OD6VQMwgWg5OwqmploTaLlVAKQvIt7ogzVkyBa6nFOuViJFYMVLGsZhCPxbVqKjNWKT1R7WKFAnGQhAWNKkba3RwPvLcfKVebsSIgJ0xJws1oOv2bSOd+dhkrprudrtCCRNBEk4Lw12YzW1HGCulcjHU0vVr7KXc7/jsBSUhMRC6NMU+DPzWXzWHGahwqBCQNSJzZaipoT8Rbqip0x6Hx7SwCMiCthBI1sSJKqozEWutLSqbojopzCciRbk64IdV/aaP9zlWXkYwhnICczmzF8Ui1ywYlrKLqMpJdABGRPwZu3FlrsZh0VYcbJ0Bmp/ptx0Qk3I6uxmVDOxH595ACWWtf5lau7BZERPqBh6zWPWkh4xON8dTqWgGQ/w7o1yr7JRKQkZ+caE+M6lZFiVYlqfVjRUBG6uvmp4lIPMmqmrGRhta0IiCba/6EG9ZoRRKrklQDdqJrCMgEfd381IQVKT4L1JD1uBm3YwyyudpPu2FkRd5Za7F6fLFHlLmq2XoQkGK1LHiwRMVvseMi0bgHMldnlS+8QAtSCSThdgrFboPc4HYFBKQSQKrYtUpEwt1osfZX7aXsBKQSQOIpqvdKc10i96qVJUMJSA2A4BlFBCsx/uSet7jgNxr9b2UBBgJSESDhGr/FLXIQTfoqPh09st8JyEhB7X5alM0qrvQkqokrzgWc2YEEZKbgNr/MjVAjCL45rLXZ69rmvlQ0oFlj1e7QqxOQuUqxx3UiEqZ7i9kaQETCra+Lc/8W9BUBWSC8zS+NRtWL8fOjWYO1Vu6m+pOAbK7lC24oImGgXowiRs9VjGVbIGp/KQHJIMTNmoi+1MW4MpFla2GAkIBsptUZb1RqMByOoJeUPMgg+qYtCLYZyHZYa59ka2xmQwUDcjvteW9Anj9//uTOnTuD88hniN5v7BNfWv2U2xmyGLxkFWFMfcB4fsjeyuifPxgD+bj3mlcOkL+mynbG+avoRPbc/ZFFG2a8c9mA4OnC9y0BELcKC/Y1x7H7GAgBiXSYgOT8DkxvqzS3j4AQkGL8fWfRwsUlaEGmf2O+u4Iu1kIBFuhiEZCFfRpevgYg2EJ49aOELFahMUg4V6UUC5IzizWoW2voRHZAViejoBtE/n4xk5ICq/bFWnuvIJFV9ygEZEGXRXO+i1nhpPTJXAtEvvmlBGSmyN2UVriTfvPLYmYVRrMJm95ncWb3jb6MgIwW1f9PTMBRjHvl4iJAiynBfkV6QIJqY/yOxwQJEJAJwnKTpLC9gwSXFbn5ZWL9ri9d1704HA6vJryy+lMJyAgVcKPTzxwY3qXClUXC4V8pAQn+dN11ne37HtXH3O75RP8TkCMCuri4eNr3PWbn/Zo47T1+X7rb4txB7JLlV2DxrwI48HuseFL7elkjPnPzTiEgkdwCKABGaC38mZ+NMS+stZgsVc3h5q7ANfRxSfjsiE0AC6wKYQkkox4QuE9d18FSYAQa/1JQQGRVghFS4GIoQDIECk6/sSxd1131fY+BRtWBvTpA4HJ0Xfeo73uMOAOIsxNm4N23RUts1vkse5seF5/AdXx04lkAyJUDBuXzqixM04A4GO73fQ8IvIUYo5uAAi7HZeuBrEtA+Djr/hjhABhjzIeu6wDL9eFwQDzW5NEEIHAdAqsAywAg8HPs8dF1OibdAAyVh3PBAIv/mMSB/TG5wNLg3w04fd83YW2qBGSGmxR37C0Q6FDtfvaQ1jvr4mHBB2eshQmbhHt26eKZ6tyzagAZkV0a6meY/5svm4OhqVhiS1PnLEwYu02FxicAPDDFj8MUDcjFxcUzNw5xLLvkdQRW4cYndu4S1stVnYHZCh431oLsn0964Ocp9+wWlsPhgJivyKM4QI6MWocCxAj2TaDof7YeTBepPUceyvWjtzb4eSxbhg8ZxpUwaFmUVSkGEPcV+n1g1BpdgXEIn1mim1QZMVECAImA1IAl3gqgYJXKIqz/7oC4L83BGJPaLdZD8UZb/r0y/Z/8uG6BbfT5ECwABfs/7mpRdgPEfVFgMTCqG49eI7AGFFWVc0zWEl6AZZPQ9xiwhB6k6sUwSPtyL1HtAoibqvo6MYqNYA11TtWlA/fqwJbu66wKQInjFegDrMnmrvXmgIgI5lO8iDoWFgNgbC6AlhSslXdxZTDQkdiiQEc2tSabAeJM6VuXCvR9iWyU0JVqRbXzvsdABfKmU4g3ASQxRRWShDuF+RS7BmF5u5St5ZaAS+IgFg3dLugM9j1Z3RVfHZABOOBP2tzCZHvtSiDaiwUvugkkqwKSgKPoKartqlcbb+b0CXGqH0NZHZLVACEcbShlaW+xNSSrAOICcqwZ5UvOUSf1mPFGaepW5/M4/YIl8dXFsCTYai776PtagAAOvxMQ3ao69bDop05YEkxbeJj7obMDEq3qh+dtaRPJ3PJnewskkIAk+07DWQFxKbm/g9IRZqsWKAAvPS2BxAc567bXuQEJXavdl94/LV6e0YIERARV3k/du2R1tbIBEm0FgLjjwRpBUwsdynfIKwEXtIdrEWdbSDwnIKH1yO4L5hUpW2tNAtFAImaTnud4xyyAJKzHGVO6ObqHbYyVgLMiKD3xBY5YzX7xCjW5AEGtDBZ3xkHrMbZXeV5WCUQBe5YNjRYD4sj9J3jTc8YeWfudjY2UQEIX7y31ZHIAgtlgmPyEIwu1I+XB0yiBHyQQZbQWB+s5AAndK457UGl3lUC0JwpWq09tXTH6GXMAAvfKzymnezVa9DxxDQlEbtbibNYiQNzI+Sf3okXt07eG8NlmHRKIdvldFIcsBQRLtmAaLQ6OnNehP80/pYig0tfPQFxUerIUEEysxyIMOJjebV716njBaP/6RYE6Aamjz/mUEyQQjaov+nAvBSQ0ZYseZML781RK4KgECAgVhBI4IoEIkF1dLFoQqmpxEogA2TVIJyDFqQcfqFRAAAuXDqV+liCBcMPWYixICYLhM1ACsQR2BSQcB2HXUAIlSmDRoiFL07yowcISoth2mQclUJoEsK13vJPApGdcBMikO/FkSqBCCRCQCjuNj7ydBAjIdrLmnSqUAAGpsNP4yNtJgIBsJ2veqUIJ/A9cCnhQSLBa/AAAAABJRU5ErkJggg==";

    /**
     * Resolves the numeric error codes below into messages for the current request locale.
     */
    @Autowired
    private MessageSource messageSource;

    /**
     * detail calls findZonelist to turn a person's default floor id into a zone name.
     */
    @Resource
    private ZoneFeignClient zoneFeignClient;


    /**
     * listByImageId returns the elevator zones a person may reach, given the person's id,
     * organisations, labels and business. page, detail and listByPage call it once per person.
     */
    @Resource
    private ElevatorFeignClient elevatorFeignClient;

    /**
     * listByPage calls listCondition once per exported person to list the access devices and their
     * online status.
     */
    @Resource
    private CrkAccessFeignClient crkAccessFeignClient;

    /**
     * detail reads the ids of the vehicles bound to a person through it.
     */
    @Resource
    private VehicleFeignClient vehicleFeignClient;

    /**
     * extractFeature scores an uploaded picture, and edit rejects it when the score is below
     * imgQualityScore.
     */
    @Autowired
    private CpImageStoreToolService cpImageStoreToolService;

    /**
     * Source of new person ids in add and addExt.
     */
    @Autowired
    private UUIDSerial uuidSerial;

    /**
     * Root directory for generated templates. Each company gets a subdirectory named after its
     * company name, and the shared sample image and the zip archives sit directly in the root.
     */
    @Value("${download.templatePath:/data/template}")
    private String templatePath;

    /**
     * Page size for the export loop in listByPage, and also the divisor used to derive its page
     * count.
     */
    @Value("${download.rows.of.page:5000}")
    private int   rowsOfPage;

    /**
     * Instruction text for row two of a full template. It says required fields must be filled,
     * that the account id column is optional and creates a system account when filled, that dates
     * use yyyy-MM-dd, that several labels or organisations are separated by English semicolons,
     * and that at least one of organisation or label is needed.
     */
    private String reminder = "注：此表中的属性字段由用户在人员属性管理中配置按序生成" +
            "\n1、标记为必填字段为必填项，如果需要对人员同步创建账号，请在“同步创建系统账号ID”列输入系统账号ID，" +
            "建议匹配用户名/邮箱/手机号/工号对应的属性内容，请保证系统账号ID唯一，不填则不创建系统账号；" +
            "\n2、日期时间格式：yyyy-MM-dd ，例如：2020-03-02；\n" +
            "3、多个标签/多个机构直接用英文;隔开；\n" +
            "4、机构/标签至少二选一。\n";

    /**
     * Written into row two instead of the instructions, with no header or sample row, when fewer
     * than ten template columns exist. It asks the user to configure person properties and
     * download the template again.
     */
    private String NO_PROPERTIES_REMINDER = "当前企业没有配置人员属性，无法生成正确有效的导入模板\n请在人员属性管理页面配置完成后，重新下载人员导入模板";


    /**
     * Creates a person and returns the person's id: the visitor id when one is given, otherwise a
     * new UUID. The type 5 operation log is saved before the handler's insert, so a log row exists
     * even when the insert fails. ServiceException passes through unchanged, ImageStoreException
     * is rethrown as a ServiceException with the same code and message, and any other error
     * becomes 53014008.
     */
    @Override
    @LansatecParamsValidate
    public LansatecResult<String> add(AddImgPersonParam param, LansatecCallContext context) throws ServiceException {

       String personId = param.getVisitorId();
        // ObjectUtils.isEmpty treats both null and an empty string as missing, so either one gets
        // a generated id.
        if(ObjectUtils.isEmpty(personId)){
            personId=uuidSerial.uuid();
        }
        try {

            SysLog logParam = new SysLog();
            logParam.setLogType(5);
            logParam.setRemark(OperationLogEnum.PERSON_ADD.getName() + "-" + param.getName());
            saveSysLog(logParam, context);

            // The handler receives the already chosen id, so the value returned below always
            // matches the stored person.
            List<String> imageIdResultList=imgPersonHandler.addTransactional(param, context,personId);

            //判断是否有同步至ag数据，有则进行同步ag
            if (Collections3.isNotEmpty(imageIdResultList)) {
                // The push runs only after the handler call has returned. A failure in one push
                // lands in the generic catch and becomes 53014008, even though the person is
                // already stored.
                imageIdResultList.parallelStream().forEach(imageId -> cpImageStorePersonSynManager.handleGroupPersonSynTask(imageId));
            }
        } catch (ServiceException e) {
            logger.error("人员信息新增失败，原因：{}", e);
            throw e;
        } catch (ImageStoreException e) {
            logger.error("人员信息新增失败，原因：{}", e);
            throw new ServiceException(e.getCode(), e.getMessage());
        } catch (Exception e) {
            logger.error("人员信息新增失败，原因：{}", e);
            String errorMessage = messageSource.getMessage("53014008", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014008", errorMessage);
        }
        return LansatecResult.success(personId);
    }


    /**
     * Creates a person for an explicit business and user instead of the caller's company. It
     * fetches a context and overwrites its company id with businessId, then checks three things in
     * order. An account flag of 1 without an account id is thrown as 53014027. Neither labels nor
     * organisations is returned as failure 53014020. A failed unique-property check is returned as
     * the handler gives it. Unlike add, the id is always a fresh UUID.
     */
    @LansatecParamsValidate
    public LansatecResult<String> addExt(AddImgPersonParam param, String businessId, String userId) throws ServiceException {
        // Passed empty to addExtTransactional, which fills it from the param.
        ImgStorePerson personDto = new ImgStorePerson();
        LansatecCallContext context = getLansatecContext();
        context.getCompany().setCompanyId(businessId);
        // Only a value of exactly 1 asks for an account; null, 0 or any other number does not.
        boolean syncAccount = param.getCreateSysAccount() != null && param.getCreateSysAccount().intValue() == 1;
        if (syncAccount && StringUtils.isBlank(param.getSysAccountId())) {
            String errorMessage = messageSource.getMessage("53014027", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014027", errorMessage);
        }

        //生成人员id
        String personId = uuidSerial.uuid();

        try {

            if (CollectionUtils.isEmpty(param.getLabelIds())
                    && CollectionUtils.isEmpty(param.getOrganizationIds())) {
                String errorMessage = messageSource.getMessage("53014020", null, LocaleContextHolder.getLocale());
                // Returned as a failed result instead of thrown, so callers must check isSuccess.
                return LansatecResult.fail("53014020", errorMessage);
            }

            LansatecResult<String> checkUniqueResult = imgPersonHandler.checkUniqueProperty(param, context);
            if (!checkUniqueResult.isSuccess()) {
                return checkUniqueResult;
            }

            // Runs only after every check passes; no operation log is written on this path.
            List<String> imageIdResultList= imgPersonHandler.addExtTransactional(param, personDto, context, businessId, userId, syncAccount,personId);

            //判断是否有同步至ag数据，有则进行同步ag
            if (Collections3.isNotEmpty(imageIdResultList)) {
                imageIdResultList.parallelStream().forEach(imageId -> cpImageStorePersonSynManager.handleGroupPersonSynTask(imageId));
            }
        } catch (ImageStoreException e) {
            // Catch order matters: ImageStoreException is converted to a ServiceException with its
            // own code and message, and only the remaining exceptions fall to the generic
            // 53014008.
            throw new ServiceException(e.getCode(), e.getMessage());
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            logger.error("人员信息新增失败，原因：{}", e);
            String errorMessage = messageSource.getMessage("53014008", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014008", errorMessage);
        }
        return LansatecResult.success(personId);
    }

    /**
     * Returns one page of persons, newest update first, enriched with organisation and label
     * names, full organisation data and creator and updater names. In visitor mode each person
     * also gets elevator floors, a default chosen floor and an across-day flag, and anyone
     * labelled "访客" is then removed from the page. Any error becomes 53014011.
     */
    public LansatecResult<LansatecPageAble<ImgStorePersonGetResult>> page(QueryImgPersonParam param, LansatecPageInfo page,
                                                                            LansatecCallContext context) throws ServiceException {
        // A business id in the param takes precedence; an empty one falls back to the caller's
        // company.
        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        ImgStorePersonQueryDto dto = BeanCopyUtils.copyProperties(param, new ImgStorePersonQueryDto());
        dto.setIsDel(DelStatusEnum.NORAML.getCode());
        dto.setBusinessId(businessId);
        // Any non-empty isVisitor value turns visitor mode on; the value itself is never read.
        if (!ObjectUtils.isEmpty(param.getIsVisitor())) {
            // Visitors are left out before paging, so that the pages and the total agree.
            dto.setExcludeLabelName("访客");
        }
        LansatecPageAble<ImgStorePersonGetResult> pageAble;

        try {
            // PageHelper binds these paging settings to the next mapper query on this thread, so
            // gets must be the first query after these two calls.
            PageHelper.startPage(page.getCurrentPage(), page.getPageSize());
            // The id breaks ties between equal update times, which keeps the row order, and so the
            // page boundaries, the same between requests.
            PageHelper.orderBy("LAST_UPDATE_TIME DESC, ID DESC");
            //gets全信息查询
            Page<ImgStorePerson> gets = (Page<ImgStorePerson>) imgStorePersonMapper.gets(dto);
            List<ImgStorePerson> result = gets.getResult();


            List<ImgStorePersonGetResult> imgStorePersonResults = getImgStorePersonResults(result, businessId);
            //设置机构完整信息
            Set<String> orgSet = getOrgSet(imgStorePersonResults);
            if (orgSet != null) {
                // Each person keeps only the organisation ids the service resolved; ids missing
                // from orgMap are left out of organizationComplete. If the call fails,
                // organizationComplete stays unset for everyone on the page.
                LansatecResult<Map<String, List<String>>> orgResult = organizationService.getOrg(new ArrayList<>(orgSet), businessId, context);
                if (orgResult.isSuccess()) {
                    Map<String, List<String>> orgMap = orgResult.getData();
                    imgStorePersonResults.stream().
                            filter(item -> !CollectionUtils.isEmpty(item.getOrganizationIds()))
                            .forEach(item -> {
                                Map<String, List<String>> orgCompleteMap = new HashMap<>();
                                List<String> organizationIds = item.getOrganizationIds();
                                organizationIds.forEach(org -> {
                                    List<String> orgComplete = orgMap.get(org);
                                    if (orgComplete != null) {
                                        orgCompleteMap.put(org, orgComplete);
                                    }
                                });
                                item.setOrganizationComplete(orgCompleteMap);
                            });
                }
            }

            // 根据用户主键查询用户名称
            List<String> userIdList = result.stream()
                    .flatMap(item -> Stream.of(item.getCreateUserId(), item.getLastUpdateUserId())).distinct().collect(Collectors.toList());
            // toMap throws IllegalStateException on a repeated user id, so the query must return
            // each user once. Ids it does not return give null names below.
            Map<String, String> userNameMap = portalUserService.query(userIdList).stream()
                    .collect(Collectors.toMap(UserQueryResult::getId, UserQueryResult::getName));

            for (ImgStorePersonGetResult item : imgStorePersonResults){
                item.setCreateUserName(userNameMap.get(item.getCreateUserId()));
                item.setLastUpdateUserName(userNameMap.get(item.getLastUpdateUserId()));
            }

            if (!ObjectUtils.isEmpty(param.getIsVisitor())) {
                List<ImgStorePersonGetResult> newPersonResults = new ArrayList<>();
                for (ImgStorePersonGetResult imgStorePersonResult : imgStorePersonResults) {
                    AcsPassRuleImageForm acsPassRuleImageForm = new AcsPassRuleImageForm();
                    acsPassRuleImageForm.setPersonId(imgStorePersonResult.getId());
                    acsPassRuleImageForm.setIncludeOrganizations(imgStorePersonResult.getOrganizationIds());
                    acsPassRuleImageForm.setIncludeLabels(imgStorePersonResult.getLabelIds());
                    acsPassRuleImageForm.setBusinessId(businessId);
                    // One remote call per person on the page. A code other than "00000000" leaves
                    // floorInfoList unset.
                    LansatecResult<List<AcsPassRuleImageResultDto>> images = elevatorFeignClient.listByImageId(acsPassRuleImageForm);
                    if (Objects.equals(images.getCode(), "00000000")) {
                        imgStorePersonResult.setFloorInfoList(images.getData());
                    }
                    // Starts from the stored default floor; the organisation branch below may
                    // replace it.
                    imgStorePersonResult.setDefaultChooseFloor(imgStorePersonResult.getDefaultFloor());
                    if (!CollectionUtils.isEmpty(imgStorePersonResult.getOrganizationIds())) {
                        // Only persons with organisations reach this. No floor rows gives
                        // isAcrossDay 1 and keeps the elevator floors; any floor row gives
                        // isAcrossDay 0 and replaces the list with a single fixed zone.
                        List<OrgFloor> orgFloorList = orgFloorMapper.listByOrgIds(imgStorePersonResult.getOrganizationIds());
                        if (CollectionUtils.isEmpty(orgFloorList)) {
                            imgStorePersonResult.setIsAcrossDay(1);
                        } else {
                            imgStorePersonResult.setIsAcrossDay(0);
                            // For example, organisations [xhwId, o2] get zone xhwDefaultFloorId
                            // named "40F", while [o2] alone gets xhwSixFloorId named "6F".
                            if (imgStorePersonResult.getOrganizationIds().contains(xhwId)) {
                                imgStorePersonResult.setDefaultChooseFloor(xhwDefaultFloorId);
                                List<AcsPassRuleImageResultDto> floorInfoList = new ArrayList<>();
                                AcsPassRuleImageResultDto resultDto = new AcsPassRuleImageResultDto();
                                resultDto.setZoneId(xhwDefaultFloorId);
                                resultDto.setZoneName("40F");
                                floorInfoList.add(resultDto);
                                imgStorePersonResult.setFloorInfoList(floorInfoList);
                            } else {
                                imgStorePersonResult.setDefaultChooseFloor(xhwSixFloorId);
                                List<AcsPassRuleImageResultDto> floorInfoList = new ArrayList<>();
                                AcsPassRuleImageResultDto resultDto = new AcsPassRuleImageResultDto();
                                resultDto.setZoneId(xhwSixFloorId);
                                resultDto.setZoneName("6F");
                                floorInfoList.add(resultDto);
                                imgStorePersonResult.setFloorInfoList(floorInfoList);
                            }
                        }
                    }
                    // A person is kept if they have no label names or no label named "访客". Persons
                    // with no label rows at all are kept.
                    if (CollectionUtils.isEmpty(imgStorePersonResult.getLabelNames()) || !imgStorePersonResult.getLabelNames().contains("访客")) {
                        newPersonResults.add(imgStorePersonResult);
                    }
                }
                // The total still comes from the database count taken before this filter.
                pageAble = new LansatecPageAble<>(newPersonResults, page, gets.getTotal());
            } else {
                pageAble = new LansatecPageAble<>(imgStorePersonResults, page, gets.getTotal());
            }
        } catch (Exception e) {
            logger.error("分页查询人员信息失败，原因：", e);
            String errorMessage = messageSource.getMessage("53014011", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014011", errorMessage);
        }
        return LansatecResult.success(pageAble);
    }


    /**
     * Returns the union of all organisation ids on the given results. For example, [a,b] and [b,c]
     * give {a,b,c}. An empty or null list gives an empty set, and persons without organisations
     * add nothing.
     */
    private Set<String> getOrgSet(List<ImgStorePersonGetResult> result) {
        if (CollectionUtils.isEmpty(result)) {
            return new HashSet<>();
        }
        Set<String> resultSet = new HashSet<>();
        for (ImgStorePersonGetResult item : result) {
            List<String> organizationIds = item.getOrganizationIds();
            if (CollectionUtils.isEmpty(organizationIds)) {
                continue;
            }
            resultSet.addAll(new HashSet<>(organizationIds));

        }

        return resultSet;
    }


    /**
     * Updates a person's stored fields, organisations, labels, vehicles, picture and, when first
     * requested, a system account. The type 3 log is saved before the label, organisation and
     * picture checks, so rejected edits are logged as well. Validation failures come back as
     * failed results; handler errors are thrown as ServiceException, with 53014009 for unexpected
     * ones.
     */
    @LansatecParamsValidate
    public LansatecResult<Boolean> edit(EditImgPersonParam param, LansatecCallContext context) throws ServiceException {
        String personId = param.getId();
        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        // Same rule as addExt: only a value of exactly 1 requests an account.
        boolean syncAccount = param.getCreateSysAccount() != null && param.getCreateSysAccount().intValue() == 1;
        ImgStorePerson imgStorePersonById = imgStorePersonMapper.selectByPrimaryKey(personId);
        // An account id is required only when the stored person has no account yet and the request
        // turns one on. The stored flag is unboxed here and below, so it must be non-null.
        if (imgStorePersonById != null && imgStorePersonById.getCreateSysAccount().intValue() == 0 && syncAccount && StringUtils.isBlank(param.getSysAccountId())) {
            String errorMessage = messageSource.getMessage("53014027", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014027", errorMessage);
        }

        // A missing person is returned as failure 53003819 without writing a log.
        if (imgStorePersonById == null) {
            String errorMessage = messageSource.getMessage("53003819", null, LocaleContextHolder.getLocale());
            return LansatecResult.fail("53003819", errorMessage);
        }
        SysLog logParam = new SysLog();
        logParam.setLogType(3);
        logParam.setRemark(OperationLogEnum.PERSON_EDIT.getName() + "-" + param.getName());
        saveSysLog(logParam, context);

        // Captured before the update so editTransactional can tell the old image from the new one.
        String oldImageId = imgStorePersonById.getImageId();
        // Recorded as the last updater and passed to the handler.
        String caller = context.getUser().getCaller();

        try {

            if (CollectionUtils.isEmpty(param.getLabelIds())
                    && CollectionUtils.isEmpty(param.getOrganizationIds())) {
                String errorMessage = messageSource.getMessage("53014020", null, LocaleContextHolder.getLocale());
                return LansatecResult.fail("53014020", errorMessage);
            }
            ImgStorePerson person = new ImgStorePerson();

            //提交图片base64之前，需先进行基础识别质量分判断
            if (!StringUtils.isEmpty(param.getComparePicture())) {
                AgFeatureExtractParam featureExtractParam = new AgFeatureExtractParam();
                featureExtractParam.setImageUrl(param.getComparePicture());
                LansatecResult<AgFeatureExtractResult> result = cpImageStoreToolService.extractFeature(featureExtractParam);
                logger.info("scoreResult：{}", JSONObject.toJSONString(result));
                if (!result.isSuccess()) {
                    // A failed extraction is returned with the extractor's own code and message.
                    return LansatecResult.fail(result.getCode(), result.getMessage());
                }
                AgFeatureExtractResult featureExtractResult = result.getData();
                // When the extractor succeeds but returns no data, no score check is done.
                if (featureExtractResult != null) {
                    Double score = featureExtractResult.getScore();
                    logger.info("score：{}", score);
                    // For example, with imgQualityScore 0.8, a score of 0.75 is rejected with
                    // 53003820 and a score of 0.8 passes.
                    if (imgQualityScore > score) {
                        String errorMessage = "系统要求识别质量分>=" + imgQualityScore + ",当前识别质量分:" + score + ",请重新上传。";
                        return LansatecResult.fail("53003820", errorMessage);
                    }
                }
            }

            BeanCopyUtils.copyProperties(param, person);
            ImgStorePersonProperties properties = new ImgStorePersonProperties();
            properties.setBusinessId(businessId);
            // The whole property list is checked first. Then each property validates its param
            // value and copies it onto person, in the order the mapper returns them.
            List<ImgStorePersonProperties> personProperties = propertiesMapper.select(properties);
            imgPersonHandler.checkPersonProperties(personProperties);

            for (ImgStorePersonProperties property : personProperties) {
                imgPersonHandler.checkParam(property, param);
                imgPersonHandler.populateBean(property, param, person);
            }

            //用户信息同步
            if ((imgStorePersonById.getCreateSysAccount().intValue() == 0) && syncAccount) {
                imgPersonHandler.addAccount(BeanCopyUtils.copyProperties(param, AddImgPersonParam.class), businessId, personId);
                person.setCreateSysAccount(param.getCreateSysAccount());
                person.setSysAccountId(param.getSysAccountId());
            } else {
                person.setCreateSysAccount(imgStorePersonById.getCreateSysAccount());
                person.setSysAccountId(imgStorePersonById.getSysAccountId());
            }
            // With a picture sent, an unchanged picture keeps the stored image id, and a different
            // one gets the id returned by updateAgImage.
            if(!StringUtils.isEmpty(param.getComparePicture())){
                person.setImageId(imgStorePersonById.getImageId());
                person.setComparePicture(param.getComparePicture());
                if(!param.getComparePicture().equals(imgStorePersonById.getComparePicture())){
                    person.setImageId(imgPersonHandler.updateAgImage(imgStorePersonById, param.getComparePicture(), context));
                }

            }

            // Creation time, creator and status are copied from the stored row, so an edit cannot
            // change them.
            person.setBusinessId(businessId);
            person.setLastUpdateTime(System.currentTimeMillis());
            person.setLastUpdateUserId(caller);
            person.setCreateTime(imgStorePersonById.getCreateTime());
            person.setCreateUserId(imgStorePersonById.getCreateUserId());
            person.setStatus(imgStorePersonById.getStatus());
            // A null isDel in the request keeps the stored delete flag.
            person.setIsDel(param.getIsDel() == null ? imgStorePersonById.getIsDel() : param.getIsDel());

            // These setters run after the property loop, so these fields always take the request's
            // values, including nulls, whatever populateBean wrote.
            person.setWelcome(param.getWelcome());
            person.setExpiryBeginDate(param.getExpiryBeginDate());
            person.setExpiryEndDate(param.getExpiryEndDate());
            person.setIcCardNo(param.getIcCardNo());
            person.setIcCardType(param.getIcCardType());
            person.setReserveInfo(param.getReserveInfo());
            person.setDefaultFloor(param.getDefaultFloor());
            person.setChooseFloor(param.getChooseFloor());
            // The handler receives the organisation, label and vehicle lists straight from the
            // request, together with the old image id.
            List<String> imageIdResultList= imgPersonHandler.editTransactional(person, personId, param.getOrganizationIds(), param.getLabelIds(), caller, oldImageId, param.getVehicleList(), context);

            //判断是否有同步至ag数据，有则进行同步ag
            if (Collections3.isNotEmpty(imageIdResultList)) {
                imageIdResultList.parallelStream().forEach(imageId -> cpImageStorePersonSynManager.handleGroupPersonSynTask(imageId));
            }
        } catch (ImageStoreException e) {
            // ImageStoreException is caught before ServiceException and keeps its code and
            // message.
            throw new ServiceException(e.getCode(), e.getMessage());
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            logger.error("人员信息编辑失败，原因：", e);
            String errorMessage = messageSource.getMessage("53014009", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014009", errorMessage);
        }
        return LansatecResult.success(true);
    }


    /**
     * Updates a person as part of account sync. It checks the request's properties for duplicates
     * within the business, copies the request onto a fresh entity, and always sets the account
     * flag to the enabled code. No picture check or operation log happens, and the stored image id
     * is handed to the handler. Any error is thrown: ServiceException with its own code and
     * message, anything else as 53014009.
     */
    @LansatecParamsValidate
    public LansatecResult<Boolean> editSync(EditImgPersonParam param, LansatecCallContext context) throws ServiceException {
        String personId = param.getId();
        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();

        ImgStorePerson imgStorePersonById = imgStorePersonMapper.selectByPrimaryKey(personId);

        if (imgStorePersonById == null) {
            String errorMessage = messageSource.getMessage("53003819", null, LocaleContextHolder.getLocale());
            return LansatecResult.fail("53003819", errorMessage);
        }

        String caller = context.getUser().getCaller();

        try {

            //校验参数数据是否重复
            imgPersonHandler.checkPropertiesDuplicate(param, businessId);

            ImgStorePerson person = new ImgStorePerson();
            BeanCopyUtils.copyProperties(param, person);

            ImgStorePersonProperties properties = new ImgStorePersonProperties();
            properties.setBusinessId(businessId);
            List<ImgStorePersonProperties> personProperties = propertiesMapper.select(properties);
            // Validates the configured property list for the business.
            imgPersonHandler.checkPersonProperties(personProperties);

            person.setBusinessId(businessId);
            person.setLastUpdateTime(System.currentTimeMillis());
            person.setLastUpdateUserId(caller);
            // An edit through this path always marks the person as having a system account.
            person.setCreateSysAccount(CommonStatusEnum.ENABLE.getCode());
            List<String> imageIdResultList= imgPersonHandler.editSyncTransactional(person, imgStorePersonById.getImageId());

            //判断是否有同步至ag数据，有则进行同步ag
            if (Collections3.isNotEmpty(imageIdResultList)) {
                imageIdResultList.parallelStream().forEach(imageId -> cpImageStorePersonSynManager.handleGroupPersonSynTask(imageId));
            }
        } catch (ServiceException e) {
            // The exception is rebuilt as a new ServiceException that keeps only the code and
            // message.
            throw new ServiceException(e.getCode(), e.getMessage());
        } catch (Exception e) {
            logger.error("人员信息编辑失败，原因：", e);
            String errorMessage = messageSource.getMessage("53014009", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014009", errorMessage);
        }
        return LansatecResult.success(true);
    }


    /**
     * Returns one person with organisation and label names, default floor name, bound vehicle ids,
     * elevator floor names and ids, and creator and updater names. An unknown id returns success
     * with null data rather than a failure. Any error becomes 53014011.
     */
    public LansatecResult<ImgStorePersonGetResult> detail(DetailImgPersonParam param, LansatecCallContext context) throws ServiceException {
        ImgStorePersonGetResult result = null;
        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        try {
            ImgStorePerson personList = imgStorePersonMapper.selectByPrimaryKey(param.getId());
            if (null != personList) {
                // The zone lookup runs only when a default floor is stored, and it sends that
                // single id.
                if (StringUtils.isNotBlank(personList.getDefaultFloor())) {
                    List<String> ids = Arrays.asList(personList.getDefaultFloor());
                    QueryZoneForm queryZoneForm = new QueryZoneForm();
                    queryZoneForm.setBusinessId(businessId);
                    queryZoneForm.setIds(ids);
                    LansatecResult<List<ZoneResult>> zoneDetail = zoneFeignClient.findZonelist(queryZoneForm);
                    logger.debug("当前楼层信息{}", JSON.toJSONString(zoneDetail));
                    if (Objects.equals(zoneDetail.getCode(), "00000000")) {
                        String zoneName = "";
                        List<ZoneResult> data = zoneDetail.getData();
                        // The loop keeps the name of the last zone in the returned list. An empty
                        // list leaves the floor name as an empty string.
                        for (int i = 0; i < data.size(); i++) {
                            zoneName = data.get(i).getName();
                        }
                        personList.setFloorName(zoneName);
                    }
                }
                //获取绑定车辆信息
                AddVehiclePersonForm form = new AddVehiclePersonForm();
                form.setPersonId(param.getId());
                // A code other than "00000000" leaves the vehicle list unset. Vehicle ids are put
                // on the entity before conversion so the copy into the result carries them.
                LansatecResult<List<String>> vehcleResult = vehicleFeignClient.getVehicleIds(form);
                if (Objects.equals(vehcleResult.getCode(), "00000000")) {
                    personList.setVehicleList(vehcleResult.getData());
                }
                // The list builder is reused for one person. It returns one result per input, so
                // index 0 is this person.
                List<ImgStorePersonGetResult> imgStorePersonResults = getImgStorePersonResults(Arrays.asList(personList), businessId);
                result = imgStorePersonResults.get(0);
                // 查询电梯楼层权限
                AcsPassRuleImageForm acsPassRuleImageForm = new AcsPassRuleImageForm();
                acsPassRuleImageForm.setPersonId(param.getId());
                acsPassRuleImageForm.setIncludeOrganizations(result.getOrganizationIds());
                acsPassRuleImageForm.setIncludeLabels(result.getLabelIds());
                acsPassRuleImageForm.setBusinessId(businessId);
                LansatecResult<List<AcsPassRuleImageResultDto>> images = elevatorFeignClient.listByImageId(acsPassRuleImageForm);
                if (Objects.equals(images.getCode(), "00000000")) {
                    List<String> floorList = new ArrayList<>();
                    String zoneNames = "";
                    List<AcsPassRuleImageResultDto> acsPassRuleImageResultDtoList = images.getData();
                    // For example, zones named "1F" and "2F" give floorNames "1F,2F" and floorList
                    // with their two zone ids, in the order returned.
                    for (int i = 0; i < acsPassRuleImageResultDtoList.size(); i++) {
                        if (i > 0) {
                            zoneNames += ",";
                        }
                        zoneNames += acsPassRuleImageResultDtoList.get(i).getZoneName();
                        floorList.add(acsPassRuleImageResultDtoList.get(i).getZoneId());
                    }
                    result.setFloorNames(zoneNames);
                    result.setFloorList(floorList);
                }
                // 根据用户主键查询用户名称
                List<String> userIdList = Stream.of(result.getCreateUserId(), result.getLastUpdateUserId()).distinct()
                        .collect(Collectors.toList());
                Map<String, String> userNameMap = portalUserService.query(userIdList).stream()
                        .collect(Collectors.toMap(UserQueryResult::getId, UserQueryResult::getName));
                result.setCreateUserName(userNameMap.get(result.getCreateUserId()));
                result.setLastUpdateUserName(userNameMap.get(result.getLastUpdateUserId()));
            }
        } catch (Exception e) {
            logger.error("查询人员详情失败，原因：", e);
            String errorMessage = messageSource.getMessage("53014011", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014011", errorMessage);
        }
        return LansatecResult.success(result);
    }

    /**
     * Returns every non-deleted person of the business that matches the param, with no paging,
     * using only the name enrichment of getImgStorePersonResults.
     */
    public LansatecResult<List<ImgStorePersonGetResult>> listPerson(QueryImgPersonParam param, LansatecCallContext context) throws ServiceException {
        LansatecResult<List<ImgStorePersonGetResult>> result = null;
        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        try {
            ImgStorePersonQueryDto dto = BeanCopyUtils.copyProperties(param, new ImgStorePersonQueryDto());
            dto.setBusinessId(businessId);
            dto.setIsDel(DelStatusEnum.NORAML.getCode());
            List<ImgStorePerson> personList = imgStorePersonMapper.gets(dto);
            List<ImgStorePersonGetResult> imgStorePersonResults = getImgStorePersonResults(personList, businessId);
            result = LansatecResult.success(imgStorePersonResults);
        } catch (Exception e) {
            logger.error("查询人员详情失败，原因：", e);
            String errorMessage = messageSource.getMessage("53014011", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014011", errorMessage);
        }
        return result;
    }

    /**
     * Export listing. It counts the matching rows, reads them page by page into one list so every
     * row comes back whatever the size, and then enriches them. On top of the page-style
     * organisation data, each person gets two remote calls: access devices split into online and
     * offline names, and elevator floors. Any error becomes 53014011.
     */
    @Override
    public LansatecResult<List<ImgStorePersonGetResult>> listByPage(QueryImgPersonParam param, LansatecCallContext context) throws ServiceException {
        LansatecResult<List<ImgStorePersonGetResult>> result = null;
        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        try {
            ImgStorePersonQueryDto dto = BeanCopyUtils.copyProperties(param, new ImgStorePersonQueryDto());
            dto.setBusinessId(businessId);
            dto.setIsDel(DelStatusEnum.NORAML.getCode());
            long s1 = System.currentTimeMillis();
            int totalCount = imgStorePersonMapper.count(dto);
            long e1 =  System.currentTimeMillis();
            logger.info("人员导出查询总数{},耗时{}毫秒", totalCount, e1-s1);
            int totalPage = 1;
            // Rounds up. For example, 12001 rows with a page size of 5000 give 3 pages, and
            // exactly 10000 give 2. A count of 0 keeps one page, which returns no rows.
            if(totalCount!=0){
                totalPage = totalCount % rowsOfPage == 0 ? totalCount / rowsOfPage: totalCount / rowsOfPage + 1 ;
            }
            // Sized to the counted total, since all pages are collected into this one list.
            List<ImgStorePerson> personList = Lists.newArrayListWithCapacity(totalCount);
            for (int i = 1; i <= totalPage; i++) {
                // Each iteration binds page i to the next gets call only, so the startPage and
                // orderBy calls must run again inside the loop.
                PageHelper.startPage(i, rowsOfPage);
                PageHelper.orderBy("LAST_UPDATE_TIME DESC, ID DESC");
                logger.info("分页查询人员列表,查询参数:[{}]", JSON.toJSONString(dto));
                long s2 = System.currentTimeMillis();
                Page<ImgStorePerson> gets = (Page<ImgStorePerson>) imgStorePersonMapper.gets(dto);
                long e2 =  System.currentTimeMillis();
                logger.info("人员导出第{}次分页查询,耗时{}毫秒", i, e2-s2);
                personList.addAll(gets.getResult());
            }

            long s3 = System.currentTimeMillis();
            List<ImgStorePersonGetResult> imgStorePersonResults = getImgStorePersonResults(personList, businessId);
            long e3 = System.currentTimeMillis();
            logger.info("人员导出设置人员机构信息、标签信息,耗时{}毫秒", e3-s3);
            //设置机构完整信息
            Set<String> orgSet = getOrgSet(imgStorePersonResults);
            if (orgSet != null) {
                LansatecResult<Map<String, List<String>>> orgResult = organizationService.getOrg(new ArrayList<>(orgSet), businessId, context);
                if (orgResult.isSuccess()) {
                    Map<String, List<String>> orgMap = orgResult.getData();
                    imgStorePersonResults.stream().
                            filter(item -> !CollectionUtils.isEmpty(item.getOrganizationIds()))
                            .forEach(item -> {
                                Map<String, List<String>> orgCompleteMap = new HashMap<>();
                                List<String> organizationIds = item.getOrganizationIds();
                                organizationIds.forEach(org -> {
                                    List<String> orgComplete = orgMap.get(org);
                                    if (orgComplete != null) {
                                        orgCompleteMap.put(org, orgComplete);
                                    }
                                });
                                item.setOrganizationComplete(orgCompleteMap);
                            });
                }
            }
            for (ImgStorePersonGetResult personResult:imgStorePersonResults){
                AcsDeviceRestructureConditionForm conditionForm = new AcsDeviceRestructureConditionForm();
                conditionForm.setPersonId(personResult.getId());
                conditionForm.setBusinessId(businessId);
                LansatecResult<List<AcsDeviceNewResult>> deviceList = crkAccessFeignClient.listCondition(conditionForm);
                // A null or empty device list leaves both device strings unset for this person.
                if(!CollectionUtils.isEmpty(deviceList.getData())){
                    String online ="";
                    String offline="";
                    for(int i=0;i<deviceList.getData().size();i++){
                        // Status "2" counts as online, and any other status, null included, as
                        // offline. For example, A with "2", B with "1" and C with "2" give online
                        // "A,C" and offline "B".
                        if("2".equals(deviceList.getData().get(i).getDeviceOnlineStatus())){
                            if("".equals(online)){
                                online += deviceList.getData().get(i).getDeviceName();
                            }else {
                                online = online+","+deviceList.getData().get(i).getDeviceName();
                            }

                        }else{
                            if("".equals(offline)){
                                offline += deviceList.getData().get(i).getDeviceName();
                            }else {
                                // Concatenating the char ',' onto the String yields the same
                                // separator as ",".
                                offline = offline+','+deviceList.getData().get(i).getDeviceName();
                            }
                        }
                    }
                    personResult.setOnlineDevices(online);
                    personResult.setOfflineDevices(offline);
                }
                AcsPassRuleImageForm acsPassRuleImageForm = new AcsPassRuleImageForm();
                acsPassRuleImageForm.setPersonId(personResult.getId());
                acsPassRuleImageForm.setIncludeOrganizations(personResult.getOrganizationIds());
                acsPassRuleImageForm.setIncludeLabels(personResult.getLabelIds());
                acsPassRuleImageForm.setBusinessId(businessId);
                LansatecResult<List<AcsPassRuleImageResultDto>> images = elevatorFeignClient.listByImageId(acsPassRuleImageForm);
                // Same floor joining as in detail, applied to each exported person.
                if (Objects.equals(images.getCode(), "00000000")) {
                    List<String> floorList = new ArrayList<>();
                    String zoneNames = "";
                    List<AcsPassRuleImageResultDto> acsPassRuleImageResultDtoList = images.getData();
                    for (int i = 0; i < acsPassRuleImageResultDtoList.size(); i++) {
                        if (i > 0) {
                            zoneNames += ",";
                        }
                        zoneNames += acsPassRuleImageResultDtoList.get(i).getZoneName();
                        floorList.add(acsPassRuleImageResultDtoList.get(i).getZoneId());
                    }
                    personResult.setFloorNames(zoneNames);
                    personResult.setFloorList(floorList);
                }
            }
            result = LansatecResult.success(imgStorePersonResults);
        } catch (Exception e) {
            // Only the exception's class and message are logged, not its stack trace.
            logger.error("执行报错 {}: {}", e.getClass().getName(), e.getMessage());
            String errorMessage = messageSource.getMessage("53014011", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014011", errorMessage);
        }
        return result;
    }

    /**
     * Unpaged query of non-deleted persons in the business. Any non-empty isElevator value
     * switches to getsByIsElevator; its value decides nothing else here.
     */
    public LansatecResult<List<ImgStorePersonGetResult>> gets(QueryImgPersonParam param, LansatecCallContext context) throws ServiceException {
        LansatecResult<List<ImgStorePersonGetResult>> result = null;
        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        ImgStorePersonQueryDto dto = BeanCopyUtils.copyProperties(param, new ImgStorePersonQueryDto());
        dto.setBusinessId(businessId);
        dto.setIsDel(DelStatusEnum.NORAML.getCode());
        try {
            List<ImgStorePerson> gets;
            if (!ObjectUtils.isEmpty(param.getIsElevator())) {
                gets = imgStorePersonMapper.getsByIsElevator(dto);
            } else {
                gets = imgStorePersonMapper.gets(dto);
            }
            List<ImgStorePersonGetResult> imgStorePersonResults = getImgStorePersonResults(gets, businessId);
            result = LansatecResult.success(imgStorePersonResults);
        } catch (Exception e) {
            logger.error("查询人员信息失败，原因：", e);
            String errorMessage = messageSource.getMessage("53014011", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014011", errorMessage);
        }
        return result;
    }

    /**
     * Deletes the persons whose ids are given. It builds a log text from their names, collects
     * each person's image store ids while the group references still exist, passes them to the
     * handler, and pushes the returned image ids. Every failure, including a lookup that finds no
     * persons, becomes 53014010.
     */
    @LansatecParamsValidate
    public LansatecResult<Boolean> delete(QueryImgPersonParam param, LansatecCallContext context) throws ServiceException {
        try {
            // The lookup dto carries only the ids, with no business or delete-status filter.
            ImgStorePersonQueryDto dto = new ImgStorePersonQueryDto();
            dto.setIds(param.getIds());
            List<ImgStorePerson> persons = imgStorePersonMapper.gets(dto);
            // Names are joined with "、" in the order the query returns them.
            String delName = persons.get(0).getName();
            if (persons.size() > 1) {
                for (int i = 1; i < persons.size(); i++) {
                    delName += "、" + persons.get(i).getName();
                }
            }
            // Keeps log remarks bounded. For example, a 300-character list becomes its first 250
            // characters plus "等", 251 characters in all; 255 or fewer are kept whole.
            if (delName.length() > 255) {
                delName = delName.substring(0, 250) + "等";
            }
            SysLog logParam = new SysLog();
            logParam.setLogType(6);
            logParam.setRemark(OperationLogEnum.PERSON_DELETE.getName() + "-" + delName);
            saveSysLog(logParam, context);
            // A concurrent map, because the parallel stream below writes to it from several
            // threads.
            Map<String, List<String>> delMap = Maps.newConcurrentMap();
            if (Collections3.isNotEmpty(param.getIds())) {
                param.getIds().parallelStream().forEach(personId -> {
                    // Only the keys of the returned map, the image store ids, are kept for each
                    // person.
                    Map<String, GroupPersonRef> imageStoreIdsMap = cpImageStorePersonManager.getImageStoreIdsByPerson(personId);
                    delMap.put(personId, Lists.newArrayList(imageStoreIdsMap.keySet()));
                });
            }

            // Gets the collected ids together with the request; the map was filled before this
            // call, so the handler can use ids it is about to remove.
            List<String> imageIdResultList= imgPersonHandler.deleteTransactional(param, context, delMap);
            //判断是否有同步至ag数据，有则进行同步ag
            if (Collections3.isNotEmpty(imageIdResultList)) {
                imageIdResultList.parallelStream().forEach(imageId -> {
                    cpImageStorePersonSynManager.handleGroupPersonSynTask(imageId);
                });
            }
        } catch (Exception e) {
            logger.error("人员信息删除失败，原因：", e);
            String errorMessage = messageSource.getMessage("53014010", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014010", errorMessage);
        }
        return LansatecResult.success(true);
    }


    /**
     * Copies each entity into a result and attaches organisation and label ids and names. For
     * example, a person with orgIds "o1,o2" where only o1 is a known organisation gets ids [o1,o2]
     * and names [o1's name]. An empty input returns an empty list without querying anything.
     */
    private List<ImgStorePersonGetResult> getImgStorePersonResults(List<ImgStorePerson> storePersonList, String businessId) {
        if (CollectionUtil.isEmpty(storePersonList)) {
            logger.warn("人员列表为空");
            return new ArrayList<>();
        }

        List<ImgStorePersonGetResult> imgStorePersonGetResults = new ArrayList<>(storePersonList.size());

        for (ImgStorePerson item : storePersonList) {
            ImgStorePersonGetResult personResult = new ImgStorePersonGetResult();
            BeanCopyUtils.copyProperties(item, personResult);
            imgStorePersonGetResults.add(personResult);
        }

        Map<String, String> orgMap = null;

        // All organisations of the business go into one id-to-name map; any organisation id not in
        // it is skipped when names are built.
        List<Organization> organizations = imgStoreOrganizationMapper.getAllOrg(businessId);
        if (!CollectionUtils.isEmpty(organizations)) {
            orgMap = new HashMap<>(organizations.size());
            for (int i = 0; i < organizations.size(); i++) {
                //组织id - 组织名称
                orgMap.put(organizations.get(i).getId(), organizations.get(i).getName());
            }
        } else {
            orgMap = new HashMap<>();
        }

        GetsLabelDTO pageLabelDTO = new GetsLabelDTO();
        pageLabelDTO.setBusinessId(businessId);
        List<Label> labels = imgStoreLabelMapper.getAllLabels(pageLabelDTO);
        Map<String, String> labelMap = null;
        if (!CollectionUtils.isEmpty(labels)) {
            labelMap = new HashMap<>(labels.size());
            for (int i = 0; i < labels.size(); i++) {
                //标签id - 标签名称
                labelMap.put(labels.get(i).getId(), labels.get(i).getName());
            }
        } else {
            labelMap = new HashMap<>();
        }
        // When the business has no organisations at all, persons still get their organisation ids
        // but their names are set to null instead of an empty list; labels behave the same.
        boolean orgMapEmpty = orgMap.isEmpty();
        boolean labelMapEmpty = labelMap.isEmpty();

        // Reads the id property of each entity, keeping the list order.
        List<String> personIds = Collections3.extractToList(storePersonList, "id");
        List<Map<String, String>> personOrgMapList = imgStorePersonOrganizationMapper.groupByPerson(personIds);
        // toMap requires one row per person and throws IllegalStateException on a repeated
        // personId. Persons without organisation rows are absent from the map and keep their
        // copied values.
        Map<String, String> personOrgMap = personOrgMapList.stream().collect(Collectors.toMap(map -> map.get("personId"), map -> map.get("orgIds")));

        List<Map<String, String>> personLabelMapList = imgStorePersonLabelMapper.groupByPerson(personIds);
        Map<String, String> personLabelMap = personLabelMapList.stream().collect(Collectors.toMap(map -> map.get("personId"), map -> map.get("labelIds")));

        for (int i = 0; i < imgStorePersonGetResults.size(); i++) {
            String id = imgStorePersonGetResults.get(i).getId();
            ImgStorePersonGetResult imgStorePersonGetResult = imgStorePersonGetResults.get(i);
            if (!StringUtils.isBlank(personOrgMap.get(id))) {
                // Arrays.asList over the split gives a fixed-size list, so later code cannot add
                // to or remove from organizationIds.
                List<String> orgIds = Arrays.asList(personOrgMap.get(id).split(","));
                imgStorePersonGetResult.setOrganizationIds(orgIds);
                if (!orgMapEmpty) {
                    if (!CollectionUtils.isEmpty(orgIds)) {
                        List<String> orgNames = new ArrayList<>(orgIds.size());
                        for (int j = 0; j < orgIds.size(); j++) {
                            String orgName = orgMap.get(orgIds.get(j));
                            if (StringUtils.isNotEmpty(orgName)) {
                                orgNames.add(orgName);
                            }
                        }
                        imgStorePersonGetResult.setOrganizationNames(orgNames);
                    }
                } else {
                    imgStorePersonGetResult.setOrganizationNames(null);
                }
            }

            // Labels follow the same steps as organisations, using the label grouping and the
            // label name map.
            if (!StringUtils.isBlank(personLabelMap.get(id))) {
                List<String> labelIds = Arrays.asList(personLabelMap.get(id).split(","));
                imgStorePersonGetResult.setLabelIds(labelIds);
                if (!labelMapEmpty) {
                    if (!CollectionUtils.isEmpty(labelIds)) {
                        List<String> labelNames = new ArrayList<>(labelIds.size());
                        for (int j = 0; j < labelIds.size(); j++) {
                            String labelName = labelMap.get(labelIds.get(j));
                            if (StringUtils.isNotEmpty(labelName)) {
                                labelNames.add(labelName);
                            }
                        }
                        imgStorePersonGetResult.setLabelNames(labelNames);
                    }
                } else {
                    imgStorePersonGetResult.setLabelNames(null);
                }
            }
        }
        return imgStorePersonGetResults;
    }


    /**
     * 人员信息批量导入模板下载
     *
     * @param outputStream
     * @param context
     * @return
     */
    public String downloadPersonTemplate(OutputStream outputStream, LansatecCallContext context) {

        // Builds the import template for the caller's company and streams it as a zip to
        // outputStream. The steps are: build columns from the property configuration, make the
        // company directory and workbook file, write the shared sample image once, fill the
        // workbook, copy the image beside it, zip the company directory, and copy the zip out. It
        // closes outputStream itself and returns the zip's file name.
        Map<String, ImgStorePersonProperties> titlePropertiesMap = new HashMap<>();


        // Also fills titlePropertiesMap; exportExcel looks up each column's property there, so
        // this must run first.
        List<String> cellTitles = createTemplate(context.getCompany().getCompanyId(), titlePropertiesMap);

        //缓存目录
        File templateDir = new File(templatePath + File.separator + context.getCompany().getCompanyName());
        // A failed mkdirs is only logged. Writing the workbook later then fails and surfaces as
        // IllegalStateException.
        if (!templateDir.exists()) {
            if (templateDir.mkdirs()) {
                logger.debug("缓存目录不存在，创建缓存目录成功。目录：{}", templateDir.getAbsolutePath());
            } else {
                logger.warn("缓存目录不存在,创建缓存目录失败");
            }
        }

        //创建excel
        File file = new File(templatePath + File.separator + context.getCompany().getCompanyName() +
                File.separator + context.getCompany().getCompanyName() + "-人员批量导入模板.xls");
        try {

            // An existing file is reused; the FileOutputStream in exportExcel truncates it before
            // writing.
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    logger.info("创建人员导入模板失败,文件名：{}", file.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            logger.error("创建人员导入模板失败", e);
        }

        // The sample image sits at the template root and is shared by all companies. It is written
        // only when absent, and a failure there is only logged.
        File imageFile = new File(templatePath + File.separator + "人脸.png");
        if (!imageFile.exists()) {
            try {
                storage(imageFile.getPath(), Base64Utils.decodeFromString(imageBase64));
            } catch (Exception e) {
                logger.warn(e.getMessage());
            }
        }

        exportExcel(cellTitles, file, context.getCompany().getCompanyName(), imageFile, titlePropertiesMap);

        // The archive is created in the template root, not inside the company directory that is
        // zipped below, so it never ends up inside itself.
        File zipFile = new File(templatePath + File.separator + context.getCompany().getCompanyName() + "-人员批量导入模板.zip");

        if (!zipFile.exists()) {
            try {
                boolean newFile = zipFile.createNewFile();
                logger.debug("zip file:{}", newFile);
            } catch (IOException e) {
                logger.warn(e.getMessage());
            }
        }

        // Zips everything in the company directory, which holds the workbook and the copied sample
        // image.
        ZipUtil.zipMultiFile(templateDir.getAbsolutePath(), zipFile.getAbsolutePath(), false, "UTF-8");
        FileInputStream fis = null;
        try {
            // If the zip cannot be read, the method throws IllegalStateException and nothing is
            // copied to the caller.
            fis = new FileInputStream(zipFile);
            IOUtils.copy(fis, outputStream);
        } catch (IOException e) {
            logger.warn("模板压缩包未生成:{}", e.getMessage());
            throw new IllegalStateException("模板压缩包未生成", e);
        } finally {
            // Both streams are closed in finally, including the caller's outputStream, so the
            // caller must not write to it afterwards.
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(outputStream);
        }
        return context.getCompany().getCompanyName() + "-人员批量导入模板.zip";
    }

    /**
     * 创建excel文件
     *
     * @param cellTitles
     * @param excelFile
     */
    private void exportExcel(List<String> cellTitles,
                             File excelFile, String companyName, File imageFile, Map<String, ImgStorePersonProperties> titlePropertiesMap) {
        // Lays out the sheet with a merged title in row 0, instructions in row 1, headers in row 2
        // and one sample row in row 3, each sample chosen by the column's property. It writes the
        // workbook to excelFile and copies the sample image next to it. Any failure is thrown as
        // IllegalStateException.
        HSSFWorkbook workbook;
        HSSFSheet sheet;
        //创建输出文件对象
        try (FileOutputStream outputStream = new FileOutputStream(excelFile)) {
            int columnWidht = 0;
            for (String cellTitle : cellTitles) {
                if (cellTitle.length() > columnWidht) {
                    columnWidht = cellTitle.length();
                }
            }
            workbook = new HSSFWorkbook();// 创建Excel对象
            sheet = workbook.createSheet("导入模板");
            // The title cell is merged across all columns, so cellTitles must not be empty.
            setTitleStyle(sheet, workbook, cellTitles.size(), companyName + "-人员批量导入模板");

            // The map holds one entry per distinct title plus the account column. For example,
            // eight configured properties give nine entries and only the reminder row; nine give
            // ten entries and the full template.
            if (titlePropertiesMap.size() < 10) {
                setReminderStyle(sheet, workbook, cellTitles.size(), NO_PROPERTIES_REMINDER);
            } else {
                //常规基础属性和自定义属性写入模板
                setReminderStyle(sheet, workbook, cellTitles.size(), reminder);
                // Text format keeps values such as phone numbers and dates exactly as typed
                // instead of letting Excel convert them.
                setColumnToTextFormat(workbook, sheet, 0, cellTitles.size(), cellTitles);
                HSSFRow rowTitle = sheet.createRow(2);
                rowTitle.setHeight((short) 320);
                for (int i = 0; i < cellTitles.size(); i++) {
                    String cellTitle = cellTitles.get(i);
                    HSSFCell cell = rowTitle.createCell(i);
                    cell.setCellValue(cellTitle);
                }
                // Each sample cell finds its property by the header title, so every title must be
                // a key in titlePropertiesMap.
                HSSFRow rowData = sheet.createRow(3);
                rowData.setHeight((short) 320);
                for (int i = 0; i < cellTitles.size(); i++) {
                    String cellTitle = cellTitles.get(i);
                    HSSFCell cell = rowData.createCell(i);
                    ImgStorePersonProperties properties = titlePropertiesMap.get(cellTitle);
                    // The checks run in order: type 4 (the image column) wins over the phone and
                    // email codes, type 3 gets a date in the reminder's format, and
                    // createSysAccount gets 1.
                    if (properties.getType().intValue() == 4) {
                        cell.setCellValue(imageFile == null ? "系统未配置默认模板图片" : imageFile.getName());
                    } else if (properties.getCode().equals("phone")) {
                        cell.setCellValue("18888888888");
                    } else if (properties.getCode().equals("email")) {
                        cell.setCellValue("user@mail.com");
                    } else if (properties.getType().intValue() == 3) {
                        cell.setCellValue("2020-03-02");
                    } else if ("createSysAccount".equals(properties.getCode())) {
                        cell.setCellValue(1);
                    } else {
                        cell.setCellValue(properties.getName() + "test");
                    }
                }
            }
            // Freezes the top three rows (title, instructions, headers) so they stay visible while
            // scrolling; no columns are frozen.
            sheet.createFreezePane(0, 3, 0, 3);
            workbook.write(outputStream);  // 将文档对象写入文件输出流
            outputStream.flush();
            outputStream.close();
            if (imageFile != null) {
                // The image is copied into the workbook's directory so the zip of that directory
                // includes it next to the sheet.
                File file = new File(excelFile.getParent() + File.separator + imageFile.getName());
                FileCopyUtils.copy(imageFile, file);
            }
        } catch (Exception e) {
            //打印异常信息
            logger.error("模板插入示例数据异常", e);
            throw new IllegalStateException("模板插入示例数据异常", e);
        }

    }

    /**
     * 创建第一行的标题样式
     *
     * @param sheet
     * @param workbook
     */
    private void setTitleStyle(HSSFSheet sheet, HSSFWorkbook workbook, int columnNum, String title) {
        //合并单元格，第一个参数：第一个单元格的行数，第二个参数：第二个单元格的行数，设置都是从0开始的，第三个参数：第一个单元格的列数，第四个参数：第二个单元格的列数
        CellRangeAddress rangeAddress = new CellRangeAddress(0, 0, 0, columnNum - 1);
        //创建第一行
        HSSFRow rowTitle0 = sheet.createRow(0);
        // Row heights are in twentieths of a point, so 720 gives a 36-point title row.
        rowTitle0.setHeight((short) 720);
        HSSFCell cell0 = rowTitle0.createCell(0);
        HSSFCellStyle style = workbook.createCellStyle();
        //设置字体
        HSSFFont font = workbook.createFont();
        font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD); //加粗
        font.setFontHeight((short) 480); //字体大小为24
        style.setFont(font);
        //设置居中
        style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        //将样式应用到单元格
        cell0.setCellStyle(style);
        cell0.setCellValue(title);
        // The merged region is added after the cell is filled; only cell 0 holds the title.
        sheet.addMergedRegion(rangeAddress);
    }

    /**
     * 设置批量导入说明
     *
     * @param sheet
     * @param workbook
     */
    private void setReminderStyle(HSSFSheet sheet, HSSFWorkbook workbook, int columnNum, String reminder) {
        //合并单元格，第一个参数：第一个单元格的行数，第二个参数：第二个单元格的行数，设置都是从0开始的，第三个参数：第一个单元格的列数，第四个参数：第二个单元格的列数
        CellRangeAddress rangeAddress = new CellRangeAddress(1, 1, 0, columnNum - 1);
        //创建第二行
        HSSFRow rowTitle0 = sheet.createRow(1);
        // 960 twentieths of a point make a 48-point row, high enough for several lines of
        // instructions.
        rowTitle0.setHeight((short) 960);
        HSSFCell cell0 = rowTitle0.createCell(0);
        HSSFCellStyle style = workbook.createCellStyle();
        //设置字体
        HSSFFont font = workbook.createFont();
        font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD); //加粗
        font.setFontHeight((short) 240); //字体大小为12
        font.setColor((short) 10); //红色
        style.setFont(font);
        style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        //将样式应用到单元格
        cell0.setCellStyle(style);
        // The text keeps its embedded line breaks; this style does not set wrap text.
        cell0.setCellValue(reminder);
        sheet.addMergedRegion(rangeAddress);
    }

    /**
     * 将指定列设置为文本格式
     *
     * @param targetWorkbook
     * @param targetSheet
     * @param startColumn
     * @param endColumn
     */
    private void setColumnToTextFormat(HSSFWorkbook targetWorkbook,
                                       HSSFSheet targetSheet, int startColumn,
                                       int endColumn, List<String> cellTitles) throws Exception {
        //设置样式
        HSSFCellStyle cellStyle = targetWorkbook.createCellStyle();
        HSSFFont font = targetWorkbook.createFont();
        font.setFontHeight((short) 240); //字体大小为12
        HSSFDataFormat format = targetWorkbook.createDataFormat();
        cellStyle.setDataFormat(format.getFormat("@")); //设置单元格格式为文本
        cellStyle.setFont(font);
        //设置居中
        cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
        // Wrapping lets long values span several lines instead of spilling into the next cell.
        cellStyle.setWrapText(true);
        //将样式应用到导出的列中
        for (int i = startColumn; i < endColumn; i++) {
            // A default column style applies to cells the user later types into, not only to cells
            // already created.
            targetSheet.setDefaultColumnStyle(i, cellStyle);
            // Widths are in 1/256 of a character, so each title character gets three character
            // widths. For example, a 6-character title gives 6*256*3 = 4608, about 18 characters.
            targetSheet.setColumnWidth(i, cellTitles.get(i).length()*256*3);
        }
    }


    /**
     * Returns the column titles in the order the mapper lists the properties. Each title is the
     * property name plus （必填） when hasRequired is 1 and （选填） otherwise; for example, a required
     * "手机号" becomes "手机号（必填）". The floorNames property gets no column. An optional account id
     * column with a built-in property of type 1 and code sysAccountId always comes last.
     */
    private List<String> createTemplate(String businessId, Map<String, ImgStorePersonProperties> titlePropertiesMap) {
        ImgStorePersonProperties condition = new ImgStorePersonProperties();
        condition.setBusinessId(businessId);
        List<ImgStorePersonProperties> personProperties = propertiesMapper.select(condition);
        List<String> cellTitles = new ArrayList<>();

        for (ImgStorePersonProperties properties : personProperties) {
            if (StringUtils.equals("floorNames", properties.getCode())) {
                continue;
            }
            // hasRequired is unboxed, so it must be non-null; any value other than 1 counts as
            // optional.
            String required = (properties.getHasRequired().intValue() == 1) ? "必填" : "选填";
            cellTitles.add(properties.getName() + "（" + required + "）");
            // Two properties that produce the same title each add a column, but the map keeps only
            // the later property, and both sample cells use it.
            titlePropertiesMap.put(properties.getName() + "（" + required + "）", properties);
        }

        cellTitles.add("同步创建账号系统ID（选填）");

        ImgStorePersonProperties storePersonProperties = new ImgStorePersonProperties();
        storePersonProperties.setType((short) 1);
        storePersonProperties.setHasRequired(0);
        storePersonProperties.setCode("sysAccountId");
        storePersonProperties.setName("同步创建账号系统ID");
        titlePropertiesMap.put("同步创建账号系统ID（选填）", storePersonProperties);
        return cellTitles;
    }

    /**
     * Finds persons in the business matching the email, person code, phone or user name from the
     * param; how the four are combined is decided by the mapper. No delete-status filter is set.
     * Errors are returned as failure 53014011, not thrown.
     */
    public LansatecResult<List<ImgStorePersonResult>> getByUniqueCondition(QueryImgPersonParam param, LansatecCallContext context) {
        try {
            ImgStorePersonQueryDto dto = new ImgStorePersonQueryDto();
            dto.setBusinessId(StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId());
            dto.setEmail(param.getEmail());
            dto.setPersonCode(param.getPersonCode());
            dto.setPhone(param.getPhone());
            dto.setUserName(param.getUserName());
            List<ImgStorePerson> imgStorePeople = imgStorePersonMapper.getByUniqueCondition(dto);
            return LansatecResult.success(BeanCopyUtils.copy(imgStorePeople, ImgStorePersonResult.class));
        } catch (Exception e) {
            return LansatecResult.fail("53014011", messageSource.getMessage("53014011", null, LocaleContextHolder.getLocale()));
        }
    }


    /**
     * Only registers an import job row built from the file path; the file itself is not read here.
     * The row's status is 1, its type 2 and its operation "1". An insert count below 1 is returned
     * as failure 53014035.
     */
    public LansatecResult<Boolean> batchPerson(BatchImportParam param, LansatecCallContext context) {

        BatchImport batchImport = new BatchImport();
        // A 17-digit date-time number down to the millisecond, so two imports in the same
        // millisecond get the same batch number.
        batchImport.setBatchNo(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
        batchImport.setBusinessId(StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId());
        batchImport.setId(LansatecDateUtils.getUUID());
        batchImport.setCreateTime(System.currentTimeMillis());
        batchImport.setCreateUserId(context.getUser().getCaller());
        batchImport.setStatus(1);
        batchImport.setType(2);
        batchImport.setOperation("1");
        batchImport.setFilePath(param.getFilePath());
        // Keeps the part after the last system path separator. For example, "a/b/c.xlsx" gives
        // "c.xlsx" where the separator is "/". A path with no separator is kept whole, because
        // lastIndexOf returns -1 and the substring starts at 0.
        batchImport.setFileName(param.getFilePath().substring(param.getFilePath().lastIndexOf(File.separator) + 1));
        batchImport.setLoginName(context.getUser().getCallerName());
        int count = batchImportMapper.insert(batchImport);

        if (count < 1) {
            return LansatecResult.fail("53014035", messageSource.getMessage("53014035", null, LocaleContextHolder.getLocale()));
        }
        return LansatecResult.success(true);
    }

    /**
     * Copies the request into a query dto and returns the mapper's account check rows as client
     * results. Only BeansException from the copies is turned into failure 53014011; mapper errors
     * propagate to the caller.
     */
    public LansatecResult<List<UserAccountCheckResult>> syncAccountCheck(QueryImgPersonParam param, LansatecCallContext context) {
        try {
            ImgStorePersonQueryDto dto = new ImgStorePersonQueryDto();
            BeanUtils.copyProperties(param, dto);

            List<PersonAccountCheckResult> personAccountResult = imgStorePersonMapper.SyncAccountCheck(dto);
            List<UserAccountCheckResult> userAccountCheckResults = BeanCopyUtils.copy(personAccountResult, UserAccountCheckResult.class);

            return LansatecResult.success(userAccountCheckResults);
        } catch (BeansException e) {
            return LansatecResult.fail("53014011", messageSource.getMessage("53014011", null, LocaleContextHolder.getLocale()));
        }
    }

    /**
     * Binds a system account to a person. The person must exist and belong to the requested or
     * caller's business, otherwise failure 53003819 is returned. The full loaded row is written
     * back with the flag set to 1 and the given account id.
     */
    public LansatecResult<Boolean> syncAccountBind(SyncAccountParam param, LansatecCallContext context) {
        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        ImgStorePerson imgStorePerson = imgStorePersonMapper.selectByPrimaryKey(param.getPersonId());
        if (imgStorePerson == null || !imgStorePerson.getBusinessId().equals(businessId)) {
            String errorMessage = messageSource.getMessage("53003819", null, LocaleContextHolder.getLocale());
            return LansatecResult.fail("53003819", errorMessage);
        }
        imgStorePerson.setCreateSysAccount((short) 1);
        imgStorePerson.setSysAccountId(param.getSysAccountId());
        imgStorePersonMapper.updateByPrimaryKey(imgStorePerson);
        return LansatecResult.success(true);
    }

    /**
     * Undoes a binding for a person in the same business: the flag is set to 0 and the account id
     * to null, and the full loaded row is written back so the null is stored.
     */
    public LansatecResult<Boolean> syncAccountUnbind(SyncAccountParam param, LansatecCallContext context) {
        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        ImgStorePerson imgStorePerson = imgStorePersonMapper.selectByPrimaryKey(param.getPersonId());
        if (imgStorePerson == null || !imgStorePerson.getBusinessId().equals(businessId)) {
            String errorMessage = messageSource.getMessage("53003819", null, LocaleContextHolder.getLocale());
            return LansatecResult.fail("53003819", errorMessage);
        }
        imgStorePerson.setCreateSysAccount((short) 0);
        imgStorePerson.setSysAccountId(null);
        imgStorePersonMapper.updateByPrimaryKey(imgStorePerson);
        return LansatecResult.success(true);
    }


    /**
     * Fills audit fields, module "person", status 1 and the client IP before inserting the log
     * row. Insert failures are logged and swallowed, so a failed log never stops the calling
     * operation.
     */
    private void saveSysLog(SysLog param, LansatecCallContext context) {
        param.setId(getPrimaryId());
        param.setBusinessId(context.getCompany().getCompanyId());
        param.setServiceCode("imgstoreApp");
        param.setModule("person");
        param.setStatus(1);
        param.setLoginName(context.getUser().getCallerName());
        // The contact person is copied from the login name set just above, so this order of
        // setters must stay.
        param.setContactPerson(param.getLoginName());
        param.setCreateUserId(context.getUser().getCaller());
        param.setCreateTime(System.currentTimeMillis());
        // Creation and last-update fields get the same time and user.
        param.setLastUpdateTime(param.getCreateTime());
        param.setLastUpdateUserId(param.getCreateUserId());
        // RequestContextHolder returns null when the current thread is not bound to a web request;
        // then the IP is left unset.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (requestAttributes != null) {
            HttpServletRequest request = requestAttributes.getRequest();
            param.setIp(ToolUtil.getClientIp(request));
        }
        try {
            sysLogMapper.addLog(param);
        } catch (Exception e) {
            logger.error("新增系统操作日志失败,失败原因是：{}", e);
        }
    }

}
