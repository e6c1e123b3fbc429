/*
 * Declares a Feign client for the message center's file endpoints. initFile, finishFile and
 * getFile each POST a parameter object as the JSON body, pass businessId and platformuserid as
 * HTTP headers, and return a LansatecResult. The service name resolves from
 * feign.message-center.name and defaults to ninca-common. Every path is prefixed with
 * /message-center, so initFile posts to /message-center/file/init. When a remote call fails,
 * Spring calls the nested fallback bean instead, so callers receive a failed result with a fixed
 * error code rather than an exception.
 */
package cn.lansatec.service.organization.service.feign;

import cn.lansatec.client.ninca.messagecenter.file.param.FileFinishParam;
import cn.lansatec.client.ninca.messagecenter.file.param.FileGetParam;
import cn.lansatec.client.ninca.messagecenter.file.param.FileInitParam;
import cn.lansatec.client.ninca.messagecenter.file.result.FileResult;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.service.organization.service.common.AbstractFallback;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * 远程调用ninca-common
 *
 */
@FeignClient(name = "${feign.message-center.name:ninca-common}", path = "/message-center" ,fallback = MessageCenterFeignClient.MessageCenterFeignClientFallback.class)
public interface MessageCenterFeignClient {

    /**
     * 初始化文件
     */
    @PostMapping("/file/init")
    LansatecResult<String> initFile(@RequestBody FileInitParam fileInitParam,
                                     @RequestHeader(name = "businessId") String businessId,
                                     @RequestHeader(name = "platformuserid") String userId) throws ServiceException;


    /**
     *文件上传通知完成
     */
    @PostMapping("/file/finish")
    LansatecResult<Boolean> finishFile(@RequestBody FileFinishParam fileFinishParam,
                                        @RequestHeader(name = "businessId") String businessId,
                                        @RequestHeader(name = "platformuserid") String userId) throws ServiceException;



    /**
     * 文件下载
     */
    @PostMapping("/file/get")
    LansatecResult<FileResult> getFile(@RequestBody FileGetParam fileGetParam,
                                        @RequestHeader(name = "businessId") String businessId,
                                        @RequestHeader(name = "platformuserid") String userId) throws ServiceException;


    /**
     * Used in place of the remote call when it fails. Each method returns a failed LansatecResult
     * instead of throwing, so callers must check the result status and cannot rely on catching
     * ServiceException.
     */
    @Component
    class MessageCenterFeignClientFallback extends AbstractFallback implements MessageCenterFeignClient {

        /**
         * Stands in for initFile and ignores all three arguments. The result carries code 53014041
         * and the message that getMessage, inherited from AbstractFallback, returns for that code.
         */
        @Override
        public LansatecResult<String> initFile(@RequestBody FileInitParam fileInitParam, @RequestHeader(name = "businessId") String businessId,
                                                @RequestHeader(name = "platformuserid") String userId) throws ServiceException {
            logger.error("call message center init file failed");
            // The codes 53014041, 53014042 and 53014043 are distinct for init, finish and get, so
            // a caller can tell which file step fell back from the code alone.
            return LansatecResult.fail("53014041",getMessage("53014041"));
        }

        /**
         * Stands in for finishFile: it logs, ignores its arguments and returns code 53014042 with
         * its looked-up message.
         */
        @Override
        public LansatecResult<Boolean> finishFile(@RequestBody FileFinishParam fileFinishParam, @RequestHeader(name = "businessId") String businessId,
                                                   @RequestHeader(name = "platformuserid") String userId) throws ServiceException {
            logger.error("call message center finishi file failed");
            return LansatecResult.fail("53014042",getMessage("53014042"));
        }

        /**
         * Stands in for getFile: it returns code 53014043, and no FileResult is built.
         */
        @Override
        public LansatecResult<FileResult> getFile(@RequestBody FileGetParam fileGetParam, @RequestHeader(name = "businessId") String businessId,
                                                   @RequestHeader(name = "platformuserid") String userId) throws ServiceException {
            logger.error("call message center get file failed");
            return LansatecResult.fail("53014043", getMessage("53014043"));

        }
    }
}
