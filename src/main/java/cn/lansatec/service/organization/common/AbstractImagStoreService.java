/*
 * Shared base for services: it looks up localized messages, makes random ids and date-prefixed
 * codes, builds the platform call context from the session holder, writes bytes to files, checks
 * validity windows and builds a key-based de-duplication predicate. Only getMessage and
 * getLansatecContext use the injected fields, and only getLansatecContext changes the session held
 * in the holder.
 */
package cn.lansatec.service.organization.common;

import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.context.LansatecCallContextBuilder;
import cn.lansatec.cloud.context.LansatecSessionContextHolder;
import cn.lansatec.cloud.context.LansatecSessionObject;
import cn.hutool.core.date.DateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

@SuppressWarnings("ALL")

public abstract class AbstractImagStoreService {
	/** 日期格式 **/
	private static final String DATE_FORMAT = "yyyyMMdd";
	/** 通用编码长度 **/
	private static final int GENGRAL_CODE_LENGTH=6;

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * 注入异常信息配置对象
	 */
	@Autowired private MessageSource messageSource;

	@Autowired
	private LansatecSessionContextHolder lansatecSessionContextHolder;

	public String getMessage(String code) {
		// Passing an empty default means an unknown code yields that default instead of an
		// exception.
		return messageSource.getMessage(code, null, "", LocaleContextHolder.getLocale());
	}
	/**
	 * 获取id
	 * @return
	 */
	public String getPrimaryId() {
		// A random UUID without its hyphens, which leaves 32 hex characters.
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		return uuid;
	}

	/**
	 * 创建通用编码
	 * @return
	 */
	public String createGeneralCode() {
		String dataStr = new DateTime().toString(DATE_FORMAT);
		// randomNum is called with 5 (GENGRAL_CODE_LENGTH - 1), and its result is appended to
		// today's eight-character yyyyMMdd date.
		String randomNum = ToolUtil.randomNum(GENGRAL_CODE_LENGTH-1);
		return dataStr + randomNum;
	}

	/**
	 *
	 * 获取平台上下文
	 * @return
	 */
	public LansatecCallContext getLansatecContext() {
		LansatecSessionObject session = lansatecSessionContextHolder.getSession();
		// A missing session is replaced by a default one and stored in the holder, so later
		// lookups reuse it.
		if (session == null) {
			//无参数，默认设置kernel以及单元，给定default company以及default app
			session = new LansatecSessionObject(new String[]{"system","lansatec","system","default"});
			lansatecSessionContextHolder.putSession(session);
		}
        // This also runs for sessions that already existed, so the company name is always default
        // when the context is built.
        session.getCompany().setCompanyName("default");//默认
		LansatecCallContext context = LansatecCallContextBuilder.buildContext(lansatecSessionContextHolder);
		return context;
	}

	public boolean storage(String path, byte[] content) {
		boolean isSuccess = true;
		File f = new File(path);
		f.getParentFile().mkdirs();
		ByteBuffer buffer = ByteBuffer.wrap(content);
		try (
				FileOutputStream out = new FileOutputStream(f);
		){
			FileChannel channel = out.getChannel();
			channel.write(buffer);
		} catch (IOException ioe) {
			// IO failures are reported only through the false result; FileOutputStream overwrites
			// any existing file at the path.
			isSuccess = false;
		}
		return isSuccess;
	}
	/**
	 * 检查群组人员有效期 0-有效 1-无效
	 *
	 * @param expiryBeginDate
	 * @param expiryEndDate
	 * @return
	 */
	public short checkGroupPersonStatus(Long expiryBeginDate, Long expiryEndDate) {
		long time = System.currentTimeMillis();
		if (expiryBeginDate != null && expiryEndDate != null) {
			// Bounds are inclusive. For begin=100, end=200 and now=250 this test fails, now is not
			// before begin, but 250 > 200 gives 1; a null bound imposes no limit, so both null
			// gives 0.
			if (time >= expiryBeginDate && time <= expiryEndDate)
				return 0;
		}
		if (expiryBeginDate != null && time < expiryBeginDate)
			return 1;
		if (expiryEndDate != null && time > expiryEndDate)
			return 1;
		return 0;
	}

	/**
	 * 参数过滤
	 * 示例：
	 * List<T> funcT = objects.stream() .filter(distinctByKey(T::getT)).collect(Collectors.toList());
	 * @param keyExtractor
	 * @param <T>
	 * @return
	 */
	public <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
		// Each call makes a fresh set, so the predicate keeps the first element per key within one
		// stream; the set rejects null, so keyExtractor must not return null.
		Set<Object> seen = ConcurrentHashMap.newKeySet();
		return t -> seen.add(keyExtractor.apply(t));
	}
}
