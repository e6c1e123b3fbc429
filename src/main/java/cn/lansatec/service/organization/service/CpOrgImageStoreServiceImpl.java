/*
 * Keeps organization-to-image-store links in the organization table and mirrors each one to the
 * application-level association service. `add` inserts the link row and then registers the
 * application association; an existing association is accepted, and any other failure becomes a
 * `ServiceException` that rolls the insert back. `delete` removes the link and drops the
 * application association only when no other organization still links that application and image
 * store. `query` and `page` run the same mapper query, and `page` wraps it in a `PageHelper` page.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.application.param.ApplicationImageStoreAddParam;
import cn.lansatec.client.aggregate.application.param.ApplicationImageStoreDeleteParam;
import cn.lansatec.client.aggregate.application.service.ApplicationImageStoreService;
import cn.lansatec.client.organization.service.store.param.BaseOrgImageStoreParam;
import cn.lansatec.client.organization.service.store.param.QueryOrgImageStoreParam;
import cn.lansatec.client.organization.service.store.result.OrgImageStoreResult;
import cn.lansatec.client.organization.service.store.service.CpOrgImageStoreService;
import cn.lansatec.cloud.annotation.LansatecParamsValidate;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.data.organization.dto.OrganizationImageStoreQueryDTO;
import cn.lansatec.data.organization.entity.OrganizationImageStore;
import cn.lansatec.data.organization.mapper.OrganizationImageStoreMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class CpOrgImageStoreServiceImpl extends AbstractImagStoreService implements CpOrgImageStoreService {

    @Autowired
    private OrganizationImageStoreMapper organizationImageStoreMapper;

    @Autowired
    private ApplicationImageStoreService applicationImageStoreService;

    @Override
    @LansatecParamsValidate
    @Transactional(rollbackFor = Exception.class)
    public LansatecResult<Boolean> add(BaseOrgImageStoreParam addParam, LansatecCallContext context) throws ServiceException {
        // The row is written first. The method is transactional with rollback on any exception, so
        // the `ServiceException` thrown below undoes this insert.
        organizationImageStoreMapper.insert(BeanCopyUtils.copyProperties(addParam, OrganizationImageStore.class));
        try{
            applicationImageStoreService.add(BeanCopyUtils.copyProperties(addParam, ApplicationImageStoreAddParam.class),context);
        }catch(DuplicateKeyException e){
            logger.warn("已关联应用");
        }catch(Exception e){
            logger.error("新增图库应用关联异常",e);
            // The same code is used both as the error code and as the key for its message, so both
            // must change together.
            throw new ServiceException("53013522",getMessage("53013522"));
        }
        return LansatecResult.success(true);
    }

    @Override
    @LansatecParamsValidate
    @Transactional(rollbackFor = Exception.class)
    public LansatecResult<Boolean> delete(BaseOrgImageStoreParam deleteParam, LansatecCallContext context) {
        // Only this organization's row is deleted; the application association is handled
        // separately below.
        organizationImageStoreMapper.deleteByPrimaryKey(BeanCopyUtils.copyProperties(deleteParam, OrganizationImageStore.class));

        // The lookup is narrowed only by application and image store, so links held by other
        // organizations also count.
        OrganizationImageStoreQueryDTO queryDTO = new OrganizationImageStoreQueryDTO();
        queryDTO.setApplicationId(deleteParam.getApplicationId());
        queryDTO.setImageStoreId(deleteParam.getImageStoreId());
        List<OrganizationImageStore> queryResult = organizationImageStoreMapper.query(queryDTO);
        // For example, if two organizations link application A to store S, deleting one leaves a
        // row and the association stays. Deleting the second leaves none and the association is
        // removed.
        if (CollectionUtils.isEmpty(queryResult)){
            applicationImageStoreService.delete(BeanCopyUtils.copyProperties(deleteParam, ApplicationImageStoreDeleteParam.class), context);
        }
        return LansatecResult.success(true);
    }

    @Override
    @LansatecParamsValidate
    public LansatecResult<List<OrgImageStoreResult>> query(QueryOrgImageStoreParam queryParam, LansatecCallContext context) {
        List<OrganizationImageStore> queryResult = organizationImageStoreMapper.query(BeanCopyUtils.copyProperties(queryParam, OrganizationImageStoreQueryDTO.class));
        return LansatecResult.success(BeanCopyUtils.copy(queryResult, OrgImageStoreResult.class));
    }

    @Override
    @LansatecParamsValidate
    public LansatecResult<LansatecPageAble<OrgImageStoreResult>> page(QueryOrgImageStoreParam queryParam, LansatecCallContext context) {
        // `startPage` affects the next mapper query on this thread and fills in its total, so no
        // other query may run between this call and the one below.
        Page<Object> pageInfo = PageHelper.startPage(queryParam.getCurrentPage(), queryParam.getRowsOfPage());
        List<OrganizationImageStore> queryResult = organizationImageStoreMapper.query(BeanCopyUtils.copyProperties(queryParam, OrganizationImageStoreQueryDTO.class));

        List<OrgImageStoreResult> resultList = BeanCopyUtils.copy(queryResult, OrgImageStoreResult.class);
        // Page number and size are echoed from the request, while the total comes from the `Page`
        // that `PageHelper` filled in.
        return LansatecResult.success(new LansatecPageAble<>(resultList,new LansatecPageInfo(queryParam.getCurrentPage(), queryParam.getRowsOfPage()), pageInfo.getTotal()));
    }
}
