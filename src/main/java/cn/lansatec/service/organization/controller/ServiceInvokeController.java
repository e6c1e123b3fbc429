/*
 * Exposes the client API interfaces of Spring beans as POST endpoints and dispatches calls to them
 * by reflection. Both mappings hand invoke the raw argument text and any uploaded files. Invoke
 * resolves the target, lets findMethod pick an overload and fills each parameter by its declared
 * type. It then calls the method and maps the outcome to a JSON body, a raw byte stream or a
 * failed result.
 */
package cn.lansatec.service.organization.controller;

import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.context.LansatecCallContextBuilder;
import cn.lansatec.cloud.context.LansatecSessionContextHolder;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * 服务接口的 HTTP 入口：POST /{target}/{method}，target 为 API 接口的简单类名或实现它的 bean 名，
 * 请求体为按顺序排列的参数 JSON 数组（不含 LansatecCallContext，它由请求头的会话生成）。
 * 同名方法按参数个数区分，个数相同时由查询参数 type 指定第一个参数的简单类型名（第一个参数相同时为区分它们的参数的简单类型名）。
 * multipart 请求中 args 部分为参数数组，文件部分依次填入 MultipartFile、InputStream、byte[] 参数；
 * OutputStream 参数即响应体，InputStream、byte[] 结果（及数据为 InputStream 的结果）原样写出，其它结果以 JSON 返回。
 */
@RestController
public class ServiceInvokeController {

    /**
     * Only interfaces whose full name starts with this prefix, subpackages included, are
     * reachable.
     */
    private static final String API_PACKAGE = "cn.lansatec.client.";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Resource
    private ApplicationContext applicationContext;

    @Resource
    private LansatecSessionContextHolder lansatecSessionContextHolder;

    @Resource
    private ObjectMapper objectMapper;

    @PostMapping(value = "/{target}/{method}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public Object invokeMultipart(@PathVariable String target, @PathVariable String method,
            @RequestParam(required = false) String type, MultipartHttpServletRequest request,
            HttpServletResponse response) throws Throwable {
        List<MultipartFile> files = new ArrayList<>();
        // Files from every part name go into one list and are later consumed by parameter
        // position, so part names do not matter.
        request.getMultiFileMap().values().forEach(files::addAll);
        return invoke(target, method, type, request.getParameter("args"), files, response);
    }

    @PostMapping(value = "/{target}/{method}")
    public Object invokeJson(@PathVariable String target, @PathVariable String method,
            @RequestParam(required = false) String type, @RequestBody(required = false) String body,
            HttpServletResponse response) throws Throwable {
        return invoke(target, method, type, body, Collections.emptyList(), response);
    }

    private Object invoke(String target, String methodName, String type, String body, List<MultipartFile> files,
            HttpServletResponse response) throws Throwable {
        // A missing or blank body counts as an empty array, so methods taking only context, stream
        // or file parameters need no body.
        JsonNode args = objectMapper.readTree(body == null || body.trim().isEmpty() ? "[]" : body);
        Object bean = null;
        List<Class<?>> apis = new ArrayList<>();
        // A bean name is tried before an interface simple name; if neither matches, apis stays
        // empty, findMethod returns null and the caller gets 404.
        if (applicationContext.containsBean(target)) {
            bean = applicationContext.getBean(target);
            apis.addAll(apiInterfaces(bean.getClass()));
        } else {
            Class<?> api = findApi(target);
            if (api != null) {
                // Fails with NoUniqueBeanDefinitionException when several beans implement the
                // found interface.
                bean = applicationContext.getBean(api);
                apis.add(api);
            }
        }
        Method method = findMethod(apis, methodName, type, args.size());
        if (method == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no method " + methodName + " on " + target);
            return null;
        }
        Iterator<JsonNode> jsonArgs = args.iterator();
        Iterator<MultipartFile> fileArgs = files.iterator();
        // Unfilled slots stay null; with only one candidate the argument count is never checked,
        // so body [] for a single add(LansatecCallContext, Dto) passes a null Dto, and surplus
        // elements are ignored.
        Object[] values = new Object[method.getParameterCount()];
        boolean streamed = false;
        for (int i = 0; i < values.length; i++) {
            Class<?> parameterType = method.getParameterTypes()[i];
            if (parameterType == LansatecCallContext.class) {
                values[i] = LansatecCallContextBuilder.buildContext(lansatecSessionContextHolder);
            } else if (parameterType == OutputStream.class) {
                values[i] = response.getOutputStream();
                // The method writes the body itself, so its return value must not be serialized
                // afterwards.
                streamed = true;
            } else if (isFileParameter(parameterType)) {
                // Files are handed out in list order; once they run out, later file parameters get
                // null.
                values[i] = fileArgs.hasNext() ? fileValue(fileArgs.next(), parameterType) : null;
            } else if (jsonArgs.hasNext()) {
                // Converting to the generic type keeps element types, so a List<Dto> parameter
                // receives Dto objects rather than maps.
                values[i] = objectMapper.convertValue(jsonArgs.next(),
                        objectMapper.constructType(method.getGenericParameterTypes()[i]));
            }
        }
        Object result;
        try {
            // Reflection rejects null for a primitive parameter, so a missing element for an int
            // parameter throws IllegalArgumentException here, which the catch below does not
            // handle.
            result = method.invoke(bean, values);
        } catch (InvocationTargetException e) {
            // A ServiceException becomes a failed LansatecResult with its code and message,
            // returned as a normal body; any other cause is rethrown unwrapped so Spring's error
            // handling sees the original.
            if (e.getCause() instanceof ServiceException) {
                ServiceException se = (ServiceException) e.getCause();
                logger.warn("{}.{} failed: {} {}", target, methodName, se.getCode(), se.getMessage());
                return LansatecResult.fail(se.getCode(), se.getMessage());
            }
            throw e.getCause();
        }
        if (result instanceof LansatecResult && ((LansatecResult<?>) result).getData() instanceof InputStream) {
            result = ((LansatecResult<?>) result).getData();
        }
        if (result instanceof InputStream || result instanceof byte[]) {
            try (InputStream in = result instanceof InputStream ? (InputStream) result
                    : new java.io.ByteArrayInputStream((byte[]) result)) {
                // Set before copying because the first written bytes commit the response and
                // headers can no longer change; the try block closes the method's stream.
                response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
                IOUtils.copy(in, response.getOutputStream());
            }
            return null;
        }
        // 字符串结果也以 JSON 字符串返回
        return streamed ? null : result instanceof String ? new TextNode((String) result) : result;
    }

    /**
     * ClassUtils includes interfaces declared on superclasses, so a proxy subclassing the bean
     * class still yields the API interfaces.
     */
    private List<Class<?>> apiInterfaces(Class<?> beanClass) {
        return ClassUtils.getAllInterfacesForClassAsSet(beanClass).stream()
                .filter(api -> api.getName().startsWith(API_PACKAGE)).collect(Collectors.toList());
    }

    /**
     * Scans every bean definition and returns the first API interface with this simple name,
     * skipping beans whose type cannot be determined.
     */
    private Class<?> findApi(String simpleName) {
        for (String name : applicationContext.getBeanDefinitionNames()) {
            Class<?> beanType = applicationContext.getType(name);
            if (beanType != null) {
                for (Class<?> api : apiInterfaces(beanType)) {
                    if (api.getSimpleName().equals(simpleName)) {
                        return api;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Narrowing runs only while several candidates remain, first by JSON-filled parameter count
     * and then by type. For example, with f(LansatecCallContext, A) and f(LansatecCallContext, B)
     * and type=B, no first parameter is B, so the fallback keeps methods having any B parameter,
     * leaving f(..., B).
     */
    private Method findMethod(List<Class<?>> apis, String methodName, String type, int argCount) {
        List<Method> candidates = apis.stream().flatMap(api -> Arrays.stream(api.getMethods()))
                .filter(m -> m.getName().equals(methodName)).collect(Collectors.toList());
        if (candidates.size() > 1) {
            candidates = candidates.stream().filter(m -> jsonParameterCount(m) == argCount).collect(Collectors.toList());
        }
        if (candidates.size() > 1 && type != null) {
            List<Method> byFirst = candidates.stream().filter(m -> m.getParameterCount() > 0
                    && m.getParameterTypes()[0].getSimpleName().equals(type)).collect(Collectors.toList());
            candidates = !byFirst.isEmpty() ? byFirst : candidates.stream().filter(m -> Arrays.stream(m.getParameterTypes())
                    .anyMatch(t -> t.getSimpleName().equals(type))).collect(Collectors.toList());
        }
        // A type that matches nothing leaves no candidate and thus 404; if several remain, the
        // first wins, and Class.getMethods has no fixed order.
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * For example, add(LansatecCallContext, MultipartFile, Dto) counts 1, matching a one-element
     * body.
     */
    private long jsonParameterCount(Method method) {
        return Arrays.stream(method.getParameterTypes()).filter(t -> t != LansatecCallContext.class
                && t != OutputStream.class && !isFileParameter(t)).count();
    }

    /**
     * These are exact class checks, so a parameter declared as a subclass of InputStream is filled
     * from JSON instead.
     */
    private boolean isFileParameter(Class<?> parameterType) {
        return parameterType == MultipartFile.class || parameterType == InputStream.class || parameterType == byte[].class;
    }

    private Object fileValue(MultipartFile file, Class<?> parameterType) throws IOException {
        if (parameterType == InputStream.class) {
            return file.getInputStream();
        }
        return parameterType == byte[].class ? file.getBytes() : file;
    }
}
