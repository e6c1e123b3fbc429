/*
 * Runs as a scheduled job that takes one pending person-import record per run, downloads its zip
 * from file storage, extracts it and imports the first sheet of every Excel file found inside.
 * Rows are grouped into batches and handed to ImgPersonBatchService on a thread pool, while the
 * record's status moves from NONE to PROCESSING and then to COMPLETE or EXCEPTION. A
 * BatchImportContext carries the state that every step and every worker shares: the record, unzip
 * folder, file list, lookup maps, counters and timings. The calls must run in order: unzipFile
 * sets the folder, checkFileExists lists the files, and only then can calculateRecordSize and
 * process read them.
 */
package cn.lansatec.service.organization.schedule;

import cn.lansatec.client.organization.batch.service.ImgPersonBatchService;
import cn.lansatec.client.organization.common.exception.ImageStoreException;
import cn.lansatec.client.organization.param.QueryZoneForm;
import cn.lansatec.client.organization.result.ZoneResult;
import cn.lansatec.client.organization.schedule.ImportStatus;
import cn.lansatec.client.organization.service.PersonFileService;
import cn.lansatec.cloud.context.LansatecSessionContextHolder;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.data.organization.dto.GetsLabelDTO;
import cn.lansatec.data.organization.entity.BatchImport;
import cn.lansatec.data.organization.entity.ImgStorePersonProperties;
import cn.lansatec.data.organization.entity.Label;
import cn.lansatec.data.organization.entity.Organization;
import cn.lansatec.data.organization.mapper.ImgStoreLabelMapper;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonPropertiesMapper;
import cn.lansatec.data.organization.mapper.PersonBatchImportMapper;
import cn.lansatec.service.organization.common.ExcelUtils;
import cn.lansatec.service.organization.common.FileUtil;
import cn.lansatec.service.organization.common.PathUtils;
import cn.lansatec.service.organization.common.ZipUtil;
import cn.lansatec.service.organization.service.feign.ZoneFeignClient;
import cn.lansatec.task.sdk.starter.job.AbstractJob;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 人员批量导入任务
 *
 */
@DisallowConcurrentExecution
public class PersonBatchImportTask extends AbstractJob {

	
	private final static Logger logger = LoggerFactory.getLogger(PersonBatchImportTask.class);

	@Autowired
	private PersonBatchImportMapper personBatchImportMapper;
	@Autowired
	private MessageSource messageSource;
	@Autowired
	@Qualifier("personImportExecutor")
	private ThreadPoolTaskExecutor taskExecutor;
	@Autowired
	private PersonFileService personFileService;

	/**
	 * Local directory that receives the downloaded zip and, under its "temp" subfolder, the output
	 * of the external unzip; unzipFile creates it if it is missing.
	 */
	@Value("${lansatec.person.import.filePath:/data/cwos/file/temp}")
	private String tempPath;

	/**
	 * Rows per batch; readExcelFile2DB hands a batch to a worker as soon as its list reaches
	 * exactly this size.
	 */
	@Value("${lansatec.person.import.batch.size: 1000}")
	private Integer batchSize;
	@Autowired
	private LansatecSessionContextHolder sessionContextHolder;
	@Autowired
	private ImgStorePersonPropertiesMapper propertiesMapper;

	@Autowired
	private ImgStoreOrganizationMapper organizationMapper;

	@Autowired
	private ImgStoreLabelMapper labelMapper;

	@Resource
	private ZoneFeignClient zoneFeignClient;

	/**
	 * Maximum number of batches running at once; process treats all permits being available as
	 * every batch having finished.
	 */
	private static final int BATCH_WIDTH = 3;

	/**
	 * Static and fair, so all instances of this job share the permits and blocked submitters are
	 * served in arrival order; parallelBatchAdd takes a permit before submitting and the worker
	 * returns it in its finally block.
	 */
	private static final Semaphore BATCH_SEMAPHORE = new Semaphore(BATCH_WIDTH, true);

	@Autowired
	private ImgPersonBatchService imgPersonBatchService;
	/**
	 * 文件读取&处理
	 *
	 * @param processContext
	 */
	private void process(BatchImportContext processContext) throws ImageStoreException, InterruptedException {
		// Files are read one after another, but the batches of one file may still be running while
		// the next file is read.
		List<File> excelFiles = processContext.getExcelFiles();
		// 扫描excel文件，读取数据
		for (File excel : excelFiles) {
			readExcelFile2DB(excel, processContext);
		}
		// 等待所有任务结束
		while (BATCH_SEMAPHORE.availablePermits() != BATCH_WIDTH) {
			Thread.sleep(1000);
		}
	}

	/**
	 * 逐行读取文件，存储到人员表中
	 *
	 * @param excelFile
	 * @param context
	 * @throws ImageStoreException
	 */
	private void readExcelFile2DB(File excelFile, BatchImportContext context) throws ImageStoreException {

		//获取所有机构的名称-id映射关系
		List<Organization> allOrg = organizationMapper.getAllOrg(context.getBatchImport().getBusinessId());
		// Organization, label and zone lookups are reloaded for each file and replace the maps the
		// workers read from the context.
		context.setOrgMap(allOrg);

		//获取所有标签：id对应关系
		GetsLabelDTO getsLabelDTO = new GetsLabelDTO();
		getsLabelDTO.setBusinessId(context.getBatchImport().getBusinessId());
		List<Label> allLabels = labelMapper.getAllLabels(getsLabelDTO);
		context.setLabelMap(allLabels);

		QueryZoneForm queryZoneForm = new QueryZoneForm();
		queryZoneForm.setBusinessId(context.getBatchImport().getBusinessId());
		LansatecResult<List<ZoneResult>> zoneDetail = zoneFeignClient.findZonelist(queryZoneForm);
		logger.info("当前楼层信息Task{}", JSON.toJSONString(zoneDetail));
		// Only a response carrying this code updates the zone map; any other response leaves the
		// map as it was.
		if (Objects.equals(zoneDetail.getCode(), "00000000")) {
			List<ZoneResult> data = zoneDetail.getData();
			context.setZoneMap(data);
		}
		try (InputStream inputStream = new FileInputStream(excelFile); Workbook workbook = WorkbookFactory.create(inputStream)) {
			Sheet sheet = workbook.getSheetAt(0);

			/**获取标题列*/
			Row titleRow = sheet.getRow(2);
			// The header is the third row (index 2), and rows 0 and 1 are skipped as instructions;
			// a sheet with no header row fails the whole import.
			if (titleRow == null) {
				throw new ImageStoreException("53014040", getMessage("53014040"));
			}
			// getLastCellNum is one past the last cell index, so endIndex is the column count used
			// for every data row below.
			short endIndex = titleRow.getLastCellNum();
			Map<Integer,String> nameIndexMap = new HashMap<>();
			for (int i = 0; i < endIndex; i++) {
				Cell cell = titleRow.getCell(i);
				String value = cell == null ? "" : StringUtils.defaultString(ExcelUtils.getCellStringValue(cell));
				// Header text is cut at the first full-width parenthesis, so a title such as
				// "姓名（必填）" is stored as "姓名", keyed by its column position.
				if (value.contains("（")) {
					value = value.split("（")[0];
				}
				nameIndexMap.put(i, value);
			}
			context.setNameIndexMap(nameIndexMap);
			//批量添加集合
			List<List<String>> batchRecordList = new ArrayList<>(batchSize);
			int totalCount = 0;
			for (Row row : sheet) {
				//跳过说明行及标题行
				if (row.getRowNum() <= 2){
					continue;
				}
				List<String> rowData = new ArrayList<>();

				boolean isEmptyRow = true;
				// Every column up to endIndex is added, as null when the cell is missing, so list
				// positions stay aligned with nameIndexMap.
				for (int c = 0; c < endIndex; c++) {
					String cellStr = null;
					Cell cell = row.getCell(c);
					//默认cell空置为空，跳过在后期处理大分类转换的默认值
					if (cell != null) {
						cellStr = ExcelUtils.getCellStringValue(cell);
						if (StringUtils.isNotBlank(cellStr)) {
							isEmptyRow = false;
						}
					}
					rowData.add(c, cellStr);

				}
				// Rows whose cells are all missing or blank are neither batched nor counted.
				if (isEmptyRow) {
					continue;
				}
				batchRecordList.add(rowData);
				totalCount++;
				//如果这一批到达批次大小
				if (batchRecordList.size() == batchSize) {
					parallelBatchAdd(batchRecordList, context, excelFile.getParent());
					batchRecordList = new ArrayList<>(batchSize);
				}
			}

			// A file without any non-empty data row aborts the import even when earlier files have
			// already been imported.
			if (totalCount == 0) {
				throw new ImageStoreException("53014040", getMessage("53014040"));
			}
			parallelBatchAdd(batchRecordList, context, excelFile.getParent());
		} catch (IOException | InvalidFormatException e) {
			logger.error("", e);
			throw new ImageStoreException("53014036", getMessage("53014036"));
		}
	}

	/**
	 * 批量添加，并发保存
	 * 
	 * @param batchRecordList
	 * @param context
	 */
	private void parallelBatchAdd(List<List<String>> batchRecordList, BatchImportContext context, String filePath) {
		try {
			// Blocks while three batches are running, so reading the sheet slows to the workers'
			// pace.
			BATCH_SEMAPHORE.acquire();
			logger.info("person import task concurrent number ：{}", BATCH_WIDTH - BATCH_SEMAPHORE.availablePermits());
		} catch (InterruptedException e) {
			logger.error("", e);
			Thread.currentThread().interrupt();
			// On interrupt the flag is restored and the method returns without submitting this
			// batch or holding a permit.
			return;
		}
		taskExecutor.submit(new Runnable() {

			@Override
			public void run() {
				// Set once the handler returns, so if only the progress update below throws, the
				// batch's rows are not added to the fail count a second time.
				boolean counted = false;
				try {
					imgPersonBatchService.handlerBatchPersonImport(batchRecordList, context, filePath);
					counted = true;
					//更新当前任务状态
					BatchImport batchImport = context.getBatchImport();
					BatchImport updateObj = new BatchImport();
					updateObj.setId(batchImport.getId());
					// Progress is the sum of the shared success and fail counters at the moment
					// this batch finishes.
					updateObj.setCurrentCount(context.getFailCount().get() + context.getSuccessCount().get());
					personBatchImportMapper.updateById(updateObj);
				} catch (Exception e) {
					// A failed batch is logged and its uncounted rows count as failed, so the other
					// batches and the import carry on.
					logger.error("", e);
					if (!counted) {
						context.getFailCount().getAndAdd(batchRecordList.size());
					}
				} finally {
					// Released in finally so a failing batch still returns its permit; without
					// this, the wait loop in process would never end.
					BATCH_SEMAPHORE.release();
				}
			}
		});
	}

	/**
	 * 清理相关文件
	 * 
	 * @param context
	 */
	private void cleanFiles(BatchImportContext context) {
		// The three deletions share one try block, so a failure skips the deletions after it;
		// errors are only logged and do not change the record's status.
		try {
			// 解压后的文件夹
			FileUtils.deleteDirectory(context.getUnzipFolder());
			
			// 云台的批次文件
			personFileService.delete(Lists.newArrayList(context.getBatchImport().getFilePath()));
			
			// 从云台下载下来的批次文件
			FileUtils.deleteQuietly(new File(tempPath, context.getBatchImport().getBatchNo() + ".zip"));
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		BatchImport batchImportRecord = null;
		BatchImportContext batchImportContext = new BatchImportContext();
		String remark = null;
		try {
			logger.info("start handler import batch, query wait import task");
			batchImportRecord = getBatchImportQueryResult();
			batchImportContext.setBatchImport(batchImportRecord);
			// With no pending record nothing is written and the run ends.
			if (batchImportRecord == null) {
				logger.info("start handler import batch, query wait import is empty");
				return;
			}
			logger.info("start handler import batch ,batchInfo:[{}]", JSONObject.toJSONString(batchImportRecord));

			// 将状态变更为正在处理
			updateBatchImportRecord(ImportStatus.PROCESSING, "", batchImportRecord.getId(), 0L);
			// 解压文件
			long unzipStartTime = System.currentTimeMillis();
			// Must come before checkFileExists, which scans the folder this call stores in the
			// context.
			unzipFile(batchImportContext);
			long unzipSpendTime = System.currentTimeMillis() - unzipStartTime;

			// 检查文件是否符合处理条件
			checkFileExists(batchImportContext);

			// The total is an estimate from sheet row counts and is saved before the rows are
			// processed, so progress can be shown against it.
			long startCalculateTime = System.currentTimeMillis();
			// 记录总数
			batchImportContext.setTotalCount(calculateRecordSize(batchImportContext));
			// 更新本条记录导入总数
			updateBatchImportRecord(batchImportContext.getTotalCount(), batchImportRecord.getId());
			long calculateSpendTime = System.currentTimeMillis() - startCalculateTime;

			ImgStorePersonProperties condition = new ImgStorePersonProperties();
			condition.setBusinessId(batchImportContext.getBatchImport().getBusinessId());
			List<ImgStorePersonProperties> personProperties = propertiesMapper.select(condition);
			logger.debug("personProperties:[{}]", JSONObject.toJSONString(personProperties));
			// The business's person properties are loaded once per run into the context for the
			// batch workers.
			batchImportContext.setNameCodeMap(personProperties);

			// 处理明细
			process(batchImportContext);

			long cleanStartTime = System.currentTimeMillis();
			// 清理文件
			cleanFiles(batchImportContext);
			long cleanSpendTime = System.currentTimeMillis() - cleanStartTime;
			
			// 整体处理时间
			long processSpendTime = System.currentTimeMillis() - unzipStartTime;

			// Image copy and insert times are summed over all workers, so each is divided by the
			// executor's maximum pool size; for example 12,000 ms in total with a pool of 4 is
			// reported as 3秒.
			remark = String.format(
					"导入完成，导入成功[%s]条，失败[%s]条，总耗时[%s]，解压耗时[%s], 统计总数耗时[%s]，图片复制耗时[%s]，数据插入耗时[%s], 清理文件耗时[%s]",
					batchImportContext.getSuccessCount(), batchImportContext.getFailCount(),
					convertTime(processSpendTime), convertTime(unzipSpendTime), convertTime(calculateSpendTime),
					convertTime(batchImportContext.getImageCopyTime().get() / taskExecutor.getMaxPoolSize()),
					convertTime(batchImportContext.getInsertTime().get() / taskExecutor.getMaxPoolSize()),
					convertTime(cleanSpendTime));
			// 获取数据库准确的总数
			BatchImport batchImport = this.personBatchImportMapper.selectById(batchImportRecord.getId());
			// On completion currentCount is set to the total count read back from the database,
			// not to the success plus fail sum.
			updateBatchImportRecord(ImportStatus.COMPLETE, remark, batchImportRecord.getId(), batchImport.getTotalCount());
		} catch (ImageStoreException ex) {
			if (batchImportRecord != null) {
				// 导入失败
				remark = ex.getMessage();
				updateBatchImportRecord(ImportStatus.EXCEPTION, remark, batchImportRecord.getId(), null);
			}
		} catch (InterruptedException e) {
			if (batchImportRecord != null) {
				updateBatchImportRecord(ImportStatus.EXCEPTION, "导入任务异常终止", batchImportRecord.getId(), null);
			}
			// Restores the interrupt flag after the record has been marked as aborted.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 计算明细表总数
	 * 
	 * @param context
	 * @return
	 */
	private long calculateRecordSize(BatchImportContext context) {
		List<File> fileList = context.getExcelFiles();
		long totalCount = 0;
		for (File file : fileList) {
			try (FileInputStream inputStream = new FileInputStream(file); Workbook workbook = WorkbookFactory.create(inputStream)) {
				Sheet sheet = workbook.getSheetAt(0);
				// 排除前面三行
				totalCount += (sheet.getPhysicalNumberOfRows() - 3);
			} catch (IOException | InvalidFormatException e) {
				// A file that cannot be opened only logs a warning and adds nothing to the total.
				logger.warn("当前文件统计总记录数异常，文件名：{},文件路径：{}", file.getName(), file.getPath());
				
			}
		}
		return totalCount;
	}

	/**
	 * 检查文件是否符合处理条件
	 *
	 * @param context
	 * @throws ImageStoreException
	 */
	private void checkFileExists(BatchImportContext context) throws ImageStoreException {
		List<File> fileList = null;
		//扫描压缩文件夹下所有excel文件
		fileList = FileUtil.findExpecteFormatdFile(".+(\\.xls|\\.xlsx)$", context.getUnzipFolder(), null);
		
		// 如果目录下没有excel文件，就返回错误
		if (fileList.isEmpty()) {
			// An archive without any Excel file fails the import before any row is counted.
			throw new ImageStoreException("53014039", getMessage("53014039"));
		}
		context.setExcelFiles(fileList);
	}

	/**
	 * 解压到本地
	 *
	 * @param context
	 * @throws ImageStoreException
	 */
	private void unzipFile(BatchImportContext context) throws ImageStoreException {
		File file = null;
		File tempDir = new File(this.tempPath);
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		// 从存储组件中将文件下载到本地
		file = new File(this.tempPath, context.getBatchImport().getBatchNo() + ".zip");
		logger.info("download to local. sourcePath:[{}], localPath:[{}]", context.getBatchImport().getFilePath(), file.getAbsolutePath());
		LansatecResult<InputStream> downloadResult = this.personFileService.download(context.getBatchImport().getFilePath());
		// A failed download passes the storage service's own code and message on as the exception.
		if (!downloadResult.isSuccess()) {
			throw new ImageStoreException(downloadResult.getCode(), downloadResult.getMessage());
		}
		// The storage stream is closed by try-with-resources after copying, and any copy error
		// becomes code 53014037.
		try (InputStream inputStream = downloadResult.getData()) {
			FileUtils.copyInputStreamToFile(inputStream, file);
		} catch (Exception e) {
			logger.error("download file from storage component exception", e);
			throw new ImageStoreException("53014037", getMessage("53014037"));
		}
		if (!file.exists()) {
			throw new ImageStoreException("53014037", getMessage("53014037"));
		}

		try {
			File unzipFolder = null;
			// The system unzip is used only when its help text lists -O; it extracts into a new
			// folder named by a UUID under tempPath/temp.
			if (this.checkUnzip()) {
				String UnzipPath = PathUtils.joinPaths(tempPath, "temp",LansatecDateUtils.getUUID());
				// 检查并创建压缩包解压的文件夹
				unzipFolder = new File(UnzipPath);
				unzipFolder.mkdirs();
				logger.info("解压前文件路径:{}，解压后文件路径:{}，编码方式:{}", file.getPath(), unzipFolder.getPath(), "utf-8");
				// 命令行：unzip -q -O GBK <zip文件> -d <解压目录>，参数单独传递，不经过shell
				ProcessBuilder processBuilder = new ProcessBuilder("unzip", "-q", "-O", "GBK", file.getPath(), "-d", unzipFolder.getPath());
	            processBuilder.redirectErrorStream(true);
				Process process = processBuilder.start();
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				// Draining the merged output until end of stream keeps the child process from
				// blocking on a full pipe before waitFor.
				while ((line = reader.readLine()) != null) {
	                logger.info(line);
	            }
				int result = process.waitFor();
	            //如果exitValue为1，认为不是异常，只是有警告 unzip命令解压Windows压缩文件，unzip命令的exit code并不能判断为异常
	            if (result == 1||result==2) {
	            	logger.warn("---unzip 进程退出码：{}",result);
	            }
				// Only exit codes other than 0, 1 and 2 fail; an exit code of 1, for example, just
				// logs a warning and the extracted folder is used.
				if (result != 0 && result != 1 && result != 2) {
					throw new ImageStoreException("53014038", getMessage("53014038"));
				}
			} else {
				try {
					// ZipUtil first reads entry names as UTF-8, and an IllegalArgumentException
					// triggers a second attempt with GBK.
					unzipFolder = ZipUtil.unzipFile(file, "UTF-8");
				} catch (IllegalArgumentException e) {
					unzipFolder = ZipUtil.unzipFile(file, "GBK");
				}
			}

			context.setUnzipFolder(unzipFolder);
		} catch (Exception ex) {
			// Any failure in this block, including the ImageStoreException thrown above, is
			// rethrown with code 53014038.
			logger.error(ex.getMessage(), ex);
			throw new ImageStoreException("53014038", getMessage("53014038"));
		}
	}

	/**
	 * Runs "unzip -help" through /bin/sh and returns true only if the output contains "-O"; an IO
	 * error, an interrupt or a missing option all return false, which selects ZipUtil.
	 */
	private boolean checkUnzip() {

		Process process = null;
		try {
			process = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", "unzip -help" });
			process.waitFor();
			InputStream inputStream = process.getInputStream();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, len);
			}
			String outputResult = byteArrayOutputStream.toString("UTF-8");
			try {
				inputStream.close();
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("exception:{}", e.getMessage());
			}
			if (outputResult.contains("-O")) {
				logger.info("支持unzip解压，使用unzip进行解压");
				return true;
			}
			logger.warn("不支持unzip解压，请升级至最新unzip");
		} catch (IOException e) {
			logger.error(e.getMessage());
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
			Thread.currentThread().interrupt();
		}
		return false;
	}

	/**
	 * 查询一条可以处理的指令
	 *
	 * @return
	 */
	private synchronized BatchImport getBatchImportQueryResult() {
		// 24 小时之内的都去查询
		Long fromTime = System.currentTimeMillis() - 86400000L;
		// Looks back 24 hours (86,400,000 ms). The first record in NONE status is chosen, every
		// record found in PROCESSING is marked EXCEPTION with message 53014036, and records in any
		// other status are ignored.
		List<BatchImport> query = personBatchImportMapper.selectImportTask(fromTime);
		BatchImport pendingImport = null;
		if (CollectionUtils.isNotEmpty(query)) {
			for (BatchImport q : query) {
				if (ImportStatus.from(q.getStatus()) == ImportStatus.NONE && pendingImport == null) {
					pendingImport = q;
					continue;
				}else if (ImportStatus.from(q.getStatus()) == ImportStatus.PROCESSING) {
					// 查询到正在处理的单子时修改状态
					q.setStatus(ImportStatus.EXCEPTION.value());
					q.setRemark(getMessage("53014036"));
					personBatchImportMapper.updateById(q);
				}
			}
		}
		if (pendingImport == null) {
			return null;
		}
		return BeanCopyUtils.copyProperties(pendingImport, BatchImport.class);
	}

	/**
	 * Splits milliseconds into units, for example 3,723,456 ms gives 0 days, 1 hour, 2 minutes, 3
	 * seconds and 456 ms, shown as "1小时2分3秒".
	 */
	private static String convertTime(long executeTime) {
		long ms = 1000, minute = ms * 60, hour = minute * 60, day = hour * 24;
		long days = executeTime / day;
		long hours = (executeTime % day) / hour;
		long minutes = (executeTime % hour) / minute;
		long seconds = (executeTime % minute) / ms;
		long milliseconds = executeTime % ms;
		StringBuilder str = new StringBuilder();
		if (days != 0) {
			str.append(days).append("天");
		}
		if (hours != 0) {
			str.append(hours).append("小时");
		}
		if (minutes != 0) {
			str.append(minutes).append("分");
		}
		if (seconds != 0) {
			str.append(seconds).append("秒");
		}
		// Milliseconds are shown only when every larger unit is zero, so 0 gives "0毫秒" and 456
		// gives "456毫秒".
		if (str.length() < 1) {
			str.append(milliseconds).append("毫秒");
		}
		return str.toString();
	}

	/**
	 * 更新当前记录信息
	 *
	 * @param status
	 * @param remark
	 * @param id
	 */
	private void updateBatchImportRecord(ImportStatus status, String remark, String id, Long currentCount) {
		try {
			logger.info("设置当前任务[{}]状态为[{}]", id, status);
			BatchImport bi = new BatchImport();
			bi.setId(id);
			bi.setStatus(status.value());
			bi.setCurrentCount(currentCount);
			// A finish time is stamped only for the two terminal statuses.
			if (status == ImportStatus.COMPLETE || status == ImportStatus.EXCEPTION) {
				bi.setFinishTime(System.currentTimeMillis());
			}
			// StringUtils.left keeps at most 255 characters and returns null for a null remark.
			bi.setRemark(StringUtils.left(remark, 255));
			this.personBatchImportMapper.updateById(bi);
		} catch (Exception ex) {
			// Database errors are only logged, so a failed status write never interrupts the
			// import flow.
			logger.error("", ex);
		}
	}

	/**
	 * Writes only the total count to the record, leaving status and remark untouched.
	 */
	private void updateBatchImportRecord(Long totalCount, String id) {
		try {
			BatchImport bi = new BatchImport();
			bi.setId(id);
			bi.setTotalCount(totalCount);
			this.personBatchImportMapper.updateById(bi);
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	/**
	 * 获取下当地化消息
	 * 
	 * @param code
	 *            消息id
	 * @return
	 */
	private String getMessage(String code) {
		try {
			return this.messageSource.getMessage(code, null, LocaleContextHolder.getLocale());
		} catch (Exception ex) {
			logger.warn("", ex);
			// A missing key or any lookup error returns the code itself, so exception remarks
			// always have text.
			return code;
		}
	}
}
