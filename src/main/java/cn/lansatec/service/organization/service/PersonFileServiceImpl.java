/*
 * Checks, rotates, face-checks, crops and resizes uploaded person photos, then stores them in the
 * configured person namespace; it also offers raw byte upload, download and delete. A compress
 * upload runs checkImage, then rotateImage. It then requires exactly one detected face and a
 * feature-extraction quality score at or above the threshold, checks size, crops around the face
 * and shrinks the result before upload. The two compress variants differ in order:
 * uploadCompressImage checks the face on the full image and resizes after cropping, while
 * uploadCompressImage2 resizes first and then checks and crops the face. buildMultipartFile wraps
 * byte arrays so storage calls and size checks can reuse the MultipartFile API on in-memory data.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.group.param.AgFeatureExtractParam;
import cn.lansatec.client.aggregate.group.result.AgFeatureExtractResult;
import cn.lansatec.client.organization.common.constant.ImageStoreConstants;
import cn.lansatec.client.organization.result.FaceDetectResult;
import cn.lansatec.client.organization.service.PersonFileService;
import cn.lansatec.client.organization.service.store.param.CpFaceDetectParam;
import cn.lansatec.client.organization.service.store.service.CpImageStoreToolService;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.serial.UUIDSerial;
import cn.lansatec.intelligent.davinci.storage.bean.file.dto.FileRemoveDTO;
import cn.lansatec.intelligent.davinci.storage.manager.FilePartManager;
import cn.lansatec.intelligent.davinci.storage.manager.FileStorageManager;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.FileContentType;
import cn.lansatec.service.organization.common.FileType;
import cn.lansatec.service.organization.common.FileUtil;
import cn.lansatec.service.organization.common.ImageEditUtils;
import cn.lansatec.service.organization.common.ImageUtil;
import cn.lansatec.service.organization.common.OpenCvUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.List;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传 服务实现
 */
@Service
@Primary
public class PersonFileServiceImpl extends AbstractImagStoreService implements PersonFileService {

    /**
     * Storage backend for byte uploads, whole-file reads in get, and removals.
     */
    @Autowired
    private FileStorageManager fileStorageManager;

    /**
     * Used only by download, which returns a stream instead of a byte array.
     */
    @Autowired
    private FilePartManager filePartManager;

    /**
     * Supplies the name prefix of the temporary file written in rotateImage.
     */
    @Resource
    private UUIDSerial uuidSerial;

    /**
     * Does the pixel work: rotation by angle, cropping of Base64 images and resizing to given
     * dimensions.
     */
    @Autowired
    private OpenCvUtils openCvUtils;

    /**
     * Remote face detection and feature extraction; the extraction result carries the score
     * compared with imgQualityScore.
     */
    @Resource
    private CpImageStoreToolService cpImageStoreToolService;

    /**
     * 人档存储空间
     */
    @Value("${person.name.space}")
    private String PERSON_NAME_SPACE;

    /**
     * 图片的质量分
     */
    @Value("${imageQualityScore}")
    private Double imgQualityScore;


    /**
    * 最小图片大小
    */
    @Value("${image.size.min:10240}")
    private int imageSizeMin;


    /**
     * 最大图片大小
     */
    @Value("${image.size.max:3145728}")
    private int imageSizeMax;

    /**
     * 最小图片宽度
     */
    @Value("${image.width.min:30}")

    private int imageWidthMin;

    /**
     * 最大图片宽度
     */
    @Value("${image.width.max:400}")
    private int imageWidthMax;

    /**
     * 最小图片高度
     */
    @Value("${image.height.min:30}")
    private int imageHeightMin;

    /**
     * 最大图片高度
     */
    @Value("${image.height.max:400}")
    private int imageHeightMax;

    /**
     * 最小人脸宽度
     */
    @Value("${face.width.min:100}")
    private int faceWidthMin;

    /**
     * 最大人脸宽度
     */
    @Value("${face.width.max:400}")
    private int faceWidthMax;

    /**
     * 最小人脸高度
     */
    @Value("${face.height.min:100}")
    private int faceHeightMin;

    /**
     * 最大人脸高度
     */
    @Value("${face.height.max:400}")
    private int faceHeightMax;



    /**
     * Wraps the bytes as a multipart file named fileName and stores it in the person namespace;
     * the success data is the string the storage manager returns. Any storage exception is logged
     * and turned into failure 80014001, so callers get a result rather than an exception.
     */
    @Override
    public LansatecResult<String> upload(String fileName, byte[] content) {
        MultipartFile multipartFile = buildMultipartFile(fileName, content);
        try {
            return LansatecResult.success(fileStorageManager.fileUpload(PERSON_NAME_SPACE, multipartFile));
        } catch (Exception e) {
            logger.error("file upload error", e);
            return LansatecResult.fail("80014001", getMessage("80014001"));
        }
    }

    /**
     * Reads the whole stream into memory and delegates to the byte-array overload, leaving the
     * stream open; a read failure gets the same 80014001 code as a storage failure.
     */
    public LansatecResult<String> upload(String fileName, InputStream inputStream) {
        try {
            byte[] content = IOUtils.toByteArray(inputStream);
            return upload(fileName, content);
        } catch (Exception e) {
            logger.error("file upload error", e);
            return LansatecResult.fail("80014001", getMessage("80014001"));
        }
    }

    /**
     * Loads the whole file into memory; a null body and an exception both map to 80014016, so
     * callers cannot tell a missing file from a storage error.
     */
    public LansatecResult<byte[]> get(String filePath) {
        try {
            byte[] bytes = fileStorageManager.fileDownload(filePath);
            if (bytes == null) {
                return LansatecResult.fail("80014016", getMessage("80014016"));
            }
            return LansatecResult.success(bytes);
        } catch (Exception e) {
            return LansatecResult.fail("80014016", getMessage("80014016"));
        }
    }

    /**
     * Like get, but returns a stream from the part manager instead of buffering the file; closing
     * it is left to the caller.
     */
    @Override
    public LansatecResult<InputStream> download(String filePath) {
        try {
            InputStream inputStream = filePartManager.bigFileDownload(filePath);
            if (inputStream == null) {
                return LansatecResult.fail("80014016", getMessage("80014016"));
            }
            return LansatecResult.success(inputStream);
        } catch (Exception e) {
            return LansatecResult.fail("80014016", getMessage("80014016"));
        }
    }

    /**
     * Removes all given paths in one request; the success data is the list the storage manager
     * returns, and any exception yields failure 80014017.
     */
    @Override
    public LansatecResult<List<String>> delete(List<String> filePathList) {
        FileRemoveDTO removeDTO = new FileRemoveDTO();
        removeDTO.setFileList(filePathList);
        try {
            return LansatecResult.success(fileStorageManager.remove(removeDTO));
        } catch (Exception e) {
            return LansatecResult.fail("80014017", "80014017");
        }
    }



    /**
    * 上传图片
    */
    @Override
    public LansatecResult<String> uploadImage(MultipartFile file) throws ServiceException {
        // Uploads the full rotated image under its original name, with no face detection, cropping
        // or resizing; errors from checkImage and rotateImage propagate as ServiceException.
        String fileName = file.getOriginalFilename();

        // 校验图片
        checkImage(file);

        // 旋转修正
        byte[] fileContent = rotateImage(file);
        LansatecResult<String> result = upload(fileName,fileContent);
        return result;
    }

    /**
    * 上传压缩图片
    */
    public LansatecResult<String> uploadCompressImage(MultipartFile file) throws ServiceException {

        String originalFileName = file.getOriginalFilename();

        // 校验图片
        checkImage(file);

        // Replaces the extension by cutting at the last dot, e.g. "a.b.png" becomes "a.b.jpg";
        // only the name changes here, not the encoding.
        String fileName = originalFileName.substring(0,originalFileName.lastIndexOf('.')) + ".jpg";

        // 旋转修正
        byte[] fileContent = rotateImage(file);

        // 人脸检测
        String imgBase64 = ImageUtil.encodeByte2Base64(fileContent);
        // Face detection and the quality check run on the whole rotated image before any size
        // check, so a face or quality failure is reported ahead of a size failure.
        FaceDetectResult.FaceData faceData = detectFace(imgBase64);

        // 质量分判断
        extractFeature(imgBase64);

        // 检测图片宽度和高度和大小
        boolean smallImage = checkImageSize(fileName,fileContent);
        // Images already within all size ranges are stored whole and uncropped; checkImageSize
        // throws instead when the image is under the minimum bytes or dimensions.
        if(smallImage){
            LansatecResult<String> result = upload(fileName,fileContent);
            return result;
        }

        // Larger images are cropped to a box about twice the face size, clipped to the picture,
        // and then shrunk.
        BufferedImage bufferedImage = base64ToBufferedImage(imgBase64);
        if(null != bufferedImage){
            // 基于人脸坐标和图片的宽度和高度处理得到
            int x =getX(faceData);
            int y = getY(faceData);
            int width = getWidth(faceData, bufferedImage, x);
            int height = getHeight(faceData, bufferedImage, y);
            String cropBase64 = openCvUtils.cropImgBase64(imgBase64, x, y, width, height);
            byte[] image = Base64.getDecoder().decode(cropBase64);

            // 压缩图片
            MultipartFile multipartFile=resizeImage(fileName,image);
            // resizeImage returns null when shrinking cannot land inside every range, e.g. when
            // the bytes drop below imageSizeMin; that case and a read error both fall through to
            // 53060437.
            if(null != multipartFile){
                try{
                    LansatecResult<String> result = upload(fileName,multipartFile.getBytes());
                    return result;
                }catch (IOException e) {
                    logger.error("上传图片异常：{}", e.getMessage());
                }
            }
        }
        // Reached when the image cannot be decoded, the resize misses the ranges, or reading the
        // resized bytes fails.
        return LansatecResult.fail("53060437", getMessage("53060437"));
    }

    /**
     * 上传压缩图片（等比缩放后裁剪人脸区域）
     */
    @Override
    public LansatecResult<String> uploadCompressImage2(MultipartFile file) throws ServiceException {
        // Size is settled first here, so the face checks run on the resized picture and the
        // face-size limits apply to the scaled face; the crop, not the whole image, is scored and
        // uploaded.
        String originalFileName = file.getOriginalFilename();

        // 校验图片
        checkImage(file);

        String fileName = originalFileName.substring(0,originalFileName.lastIndexOf('.')) + ".jpg";

        // 旋转修正
        byte[] fileContent = rotateImage(file);

        // 检测图片宽度和高度
        boolean isSatisfied = checkImageSize(fileName,fileContent);
        if(isSatisfied){
            return uploadImage(fileName,fileContent);
        }else{
            // Images outside the ranges are scaled to fit the maximum width and height with aspect
            // ratio kept; see resizeImage2.
            byte[] resizeFileContent=resizeImage2(fileName,fileContent);
            return uploadImage(fileName,resizeFileContent);
        }
    }

    /**
     * Requires exactly one face whose box lies within the configured face ranges; e.g. a face 90
     * pixels wide fails with the defaults of 100 to 400 and raises 53060449.
     */
    private LansatecResult<String> uploadImage(String fileName ,byte[] fileContent) throws ServiceException {
        // 人脸检测
        String imgBase64 = ImageUtil.encodeByte2Base64(fileContent);
        FaceDetectResult.FaceData faceData = detectFace(imgBase64);

        // 检测人脸大小
        if((faceData.getWidth() < faceWidthMin || faceData.getWidth() > faceWidthMax ) ||
                (faceData.getHeight() < faceHeightMin || faceData.getHeight() > faceHeightMax )){
            throw new ServiceException("53060449", getMessage("53060449"));
        }

        // 裁剪图片
        String cropBase64 = cropImage(imgBase64, faceData);

        // 质量分提取
        extractFeature(cropBase64);

        // The decoded crop, not the input passed in, is what gets stored.
        byte[] cropContent = Base64.getDecoder().decode(cropBase64);
        // 上传图片
        LansatecResult<String> result = upload(fileName, cropContent);
        return result;

    }

    /**
     * Returns an empty string when the image cannot be decoded; that value still goes on to
     * quality extraction and upload.
     */
    private String cropImage(String imgBase64, FaceDetectResult.FaceData faceData) {
        BufferedImage bufferedImage = base64ToBufferedImage(imgBase64);
        String cropBase64 = "";
        if(null != bufferedImage){
            // 基于人脸坐标和图片的宽度和高度处理得到
            int x =getX(faceData);
            int y = getY(faceData);
            int width = getWidth(faceData, bufferedImage, x);
            int height = getHeight(faceData, bufferedImage, y);
            cropBase64 = openCvUtils.cropImgBase64(imgBase64, x, y, width, height);
        }
        return cropBase64;
    }

    /**
     * Left edge of the crop: half a face width left of the reported x, floored at 0. E.g. x=300
     * and width=120 give 240, while x=40 and width=120 give round(-20), so 0.
     */
    public static int getX(FaceDetectResult.FaceData faceData){
        return  Math.round(faceData.getX() - (float)faceData.getWidth()/2)<0 ? 0 : Math.round(faceData.getX() - (float)faceData.getWidth()/2);
    }

    /**
     * Top edge of the crop, by the same rule as getX: half a face height above the reported y,
     * floored at 0.
     */
    public static int getY(FaceDetectResult.FaceData faceData){
        return   Math.round(faceData.getY() - (float)faceData.getHeight()/2)<0? 0 :  Math.round(faceData.getY() - (float)faceData.getHeight()/2);
    }

    /**
     * Crop width is twice the face width, capped at the image width, then shortened so the crop
     * ends at the right edge. E.g. face width 120, x=240, image width 400: 240 at first, but
     * 240+240 exceeds 400, so 160.
     */
    public static int getWidth(FaceDetectResult.FaceData faceData,BufferedImage bufferedImage,int x){
        int width =  2 * faceData.getWidth() > bufferedImage.getWidth() ? bufferedImage.getWidth() : 2 * faceData.getWidth();
        if( width + x > bufferedImage.getWidth()){
            width = bufferedImage.getWidth() - x;
        }
        return width;
    }
    /**
     * Crop height by the same rule as getWidth, applied vertically against the image height.
     */
    public static int getHeight(FaceDetectResult.FaceData faceData,BufferedImage bufferedImage,int y){
        int height =  2 * faceData.getHeight() > bufferedImage.getHeight() ? bufferedImage.getHeight(): 2 * faceData.getHeight();
        if(height + y > bufferedImage.getHeight()){
            height = bufferedImage.getHeight() - y;
        }
        return height;
    }

    /**
     * Returns null when decoding throws IOException or when ImageIO finds no reader for the
     * format; callers treat null as an unusable image.
     */
    private BufferedImage base64ToBufferedImage(String imgBase64) {
        byte[] image = Base64.getDecoder().decode(imgBase64);
        BufferedImage bufferedImage=null;
        try(ByteArrayInputStream bais = new ByteArrayInputStream(image)) {
            bufferedImage = ImageIO.read(bais);
        } catch (IOException e) {
            logger.error("获取图片大小异常：{}", e.getMessage());
        }
        return bufferedImage;
    }

    /**
     * Rejects a null, empty or over-MAX_FILE upload with 53060428. The extension (text after the
     * last dot, or the whole name if there is none) must be jpeg, jpg or png. The content type
     * sniffed from the bytes must be PNG or JPEG, so a renamed file also fails with 53060429.
     * ServiceExceptions pass through, since only IOException is caught.
     */
    private void checkImage(MultipartFile file) throws ServiceException {
        try {
            if(file == null || file.isEmpty() || file.getSize() > ImageStoreConstants.MAX_FILE.intValue()) {
                throw new ServiceException("53060428", getMessage("53060428"));
            }
            String fileName = file.getOriginalFilename();
            logger.info("上传图片：{}", fileName);
            if (!FileUtil.isAppointFileType(fileName.substring(fileName.lastIndexOf('.') + 1), FileType.JPEG, FileType.JPG, FileType.PNG)) {
                logger.info("文件后缀类型不合法：{}", fileName);
                throw new ServiceException("53060429", getMessage("53060429"));
            }
            if(!FileUtil.isAppointFileContentType(FileUtil.getFileContentType(file.getBytes()), FileContentType.PNG,FileContentType.JPEG)){
                logger.info("文件内容类型不合法");
                throw new ServiceException("53060429", getMessage("53060429"));
            }
        } catch (IOException e) {
            logger.error("校验上传图片异常：{}", e.getMessage());
            throw new ServiceException("80014013", getMessage("80014013"));
        }
    }

    /**
     * The rotation angle is read from a File, so the upload is copied to a temp file, which is
     * deleted in finally even when reading the angle fails.
     */
    private byte[] rotateImage(MultipartFile file) throws ServiceException {
        try {
            // Bytes are taken before transferTo, because for a request multipart file transferTo
            // may move the content and leave it unreadable afterwards.
            byte[] fileOldContent = file.getBytes();
            String fileName = file.getOriginalFilename();
            String suffix = fileName.substring(fileName.lastIndexOf('.'));
            File javaFile = File.createTempFile(uuidSerial.uuid(), suffix);
            int now;
            try {
                file.transferTo(javaFile);
                now = ImageEditUtils.rotateAngle(javaFile);
            } finally {
                javaFile.delete();
            }
            byte[] fileContent = fileOldContent;
            // Only angles that isRotate accepts trigger the OpenCV rotation; otherwise the
            // original bytes are returned unchanged.
            if (ImageEditUtils.isRotate(now)) {
                fileContent = openCvUtils.rotateImageBytes(fileOldContent, now);
            }
            return fileContent;
        } catch (Exception e) {
            // Any failure, including substring throwing on a name without a dot, becomes 53060430.
            logger.error("旋转图片异常：{}", e.getMessage());
            throw new ServiceException("53060430", getMessage("53060430"));
        }
    }



    /**
     * The extraction call must succeed, or 53060431 is raised; a score below imgQualityScore
     * raises 53003820, and a score equal to the threshold passes.
     */
    private void extractFeature(String imgBase64) throws ServiceException {
        // 根据大小质量阈值值判断
        AgFeatureExtractParam extractParam = new AgFeatureExtractParam();
        extractParam.setImageBase64(imgBase64);

        LansatecResult<AgFeatureExtractResult> result = cpImageStoreToolService.extractFeature(extractParam);

        if(!result.isSuccess()){
            throw new ServiceException("53060431", getMessage("53060431"));
        }
        if(result.getData().getScore() < imgQualityScore){
            throw new ServiceException("53003820", getMessage("53003820"));
        }
    }

    /**
     * Zero faces raises 53060432 and more than one raises 53060433; otherwise the single face box
     * is returned for cropping.
     */
    private FaceDetectResult.FaceData detectFace(String imgBase64) throws ServiceException {

        // 人脸检测
        CpFaceDetectParam faceDetectParam = new CpFaceDetectParam();
        faceDetectParam.setImageBase64(imgBase64);
        LansatecResult<FaceDetectResult> result = cpImageStoreToolService.faceDetect(faceDetectParam);
        if(CollectionUtils.isEmpty(result.getData().getFaces())){
            throw new ServiceException("53060432", getMessage("53060432"));
        }
        // 多个人脸
        if(result.getData().getFaces().size() >1 ){
            throw new ServiceException("53060433", getMessage("53060433"));
        }

        return result.getData().getFaces().get(0);
    }

    /**
     * Throws 53060445 below imageSizeMin bytes, and 53060446 when the byte size is in range but
     * the width or height is under its minimum. Returns true only when the bytes and both
     * dimensions are within range. It returns false when the bytes exceed imageSizeMax (dimensions
     * are then not examined), when a dimension exceeds its maximum, or on a read error. E.g. with
     * the defaults, a 50 KB 600x500 image returns false.
     */
    private Boolean checkImageSize(String fileName,byte[] bytes) throws ServiceException {
        // 检测图片大小
        MultipartFile file=buildMultipartFile(fileName,bytes);
        if(file.getSize() < imageSizeMin){
            throw new ServiceException("53060445", getMessage("53060445"));
        }
        if(file.getSize() >= imageSizeMin && file.getSize() <= imageSizeMax ){
            try {
                BufferedImage bufferedImage=ImageIO.read(file.getInputStream());
                // 判断页面图片宽度高度
                if( bufferedImage.getWidth() < imageWidthMin || bufferedImage.getHeight() < imageHeightMin){
                    throw new ServiceException("53060446", getMessage("53060446"));
                }

                // 不满足获得新的图片
                if( bufferedImage.getWidth() >= imageWidthMin && bufferedImage.getWidth() <= imageWidthMax
                        && bufferedImage.getHeight() >= imageHeightMin && bufferedImage.getHeight()<= imageHeightMax) {
                   return true;
                }
            } catch (IOException e) {
                logger.error("获取图片大小异常：{}", e.getMessage());
            }
        }
       return false;
    }

    /**
     * Shrinks to 80% per pass until the bytes and both dimensions are at or below their maximums.
     * E.g. 1000x800 goes to 800x640, 640x512, 512x409, 409x327 and then 327x261, with int
     * truncation and assuming the bytes fit. The final wrapper is returned only if it also meets
     * every minimum; otherwise the result is null.
     */
    private MultipartFile resizeImage(String fileName,byte[] bytes) {

        MultipartFile file=buildMultipartFile(fileName,bytes);
        BufferedImage bufferedImage=null;
        try {
            bufferedImage = ImageIO.read(file.getInputStream());
            // 图片大小大于最大所调节大小
            if(file.getSize() > imageSizeMax || bufferedImage.getWidth()>imageWidthMax
                    || bufferedImage.getHeight()>imageHeightMax){
                int width=(int)(bufferedImage.getWidth() *0.8);
                int height=(int)(bufferedImage.getHeight() *0.8);
                byte[] resizeByte=openCvUtils.resizeImageBytes(file.getBytes(),width,height);
                // Each recursive pass re-wraps the new bytes, so the size and dimensions are
                // measured again.
                return resizeImage(fileName,resizeByte);
            }
        } catch (IOException e) {
            logger.error("压缩图片异常:{}",e.getMessage());
        }
        if (file.getSize() >=imageSizeMin && file.getSize() <= imageSizeMax
                && null !=bufferedImage  && bufferedImage.getWidth() >= imageWidthMin
                && bufferedImage.getWidth() <= imageWidthMax
                && bufferedImage.getHeight() >= imageHeightMin
                && bufferedImage.getHeight() <= imageHeightMax) {
            return file;
        }
        return null;
    }

    /**
     * Fits the image inside imageWidthMax by imageHeightMax with aspect ratio kept, using the
     * larger of width/maxWidth and height/maxHeight, each rounded half-up to two decimals. E.g.
     * 1000x800 against 400x400 gives 2.50 and 2.00, so the scale is 2.50 and the result 400x320. A
     * scale below 1 enlarges: 200x100 scales by 0.50 to 400x200. Returns null on a read error.
     */
    private byte[] resizeImage2(String fileName,byte[] bytes) {

        MultipartFile file=buildMultipartFile(fileName,bytes);
        try {
            BufferedImage bufferedImage = ImageIO.read(file.getInputStream());
            BigDecimal widthScale=(new BigDecimal(bufferedImage.getWidth())).divide(new BigDecimal(imageWidthMax),2,BigDecimal.ROUND_HALF_UP);
            BigDecimal heightScale=(new BigDecimal(bufferedImage.getHeight())).divide(new BigDecimal(imageHeightMax),2,BigDecimal.ROUND_HALF_UP);
            BigDecimal scale=widthScale.compareTo(heightScale)>=0? widthScale:heightScale;
            int width=(new BigDecimal(bufferedImage.getWidth())).divide(scale,2,BigDecimal.ROUND_HALF_UP).intValue();
            int height=(new BigDecimal(bufferedImage.getHeight())).divide(scale,2,BigDecimal.ROUND_HALF_UP).intValue();
            return openCvUtils.resizeImageBytes(file.getBytes(),width,height);
        } catch (IOException e) {
            logger.error("压缩图片异常:{}",e.getMessage());
        }
        return null;
    }



    /**
     * In-memory MultipartFile over the given array. getBytes returns that same array, and each
     * getInputStream opens a new stream, so the data can be read repeatedly. The content type is
     * always null, and transferTo copies the array to dest.
     */
    @Override
    public  MultipartFile buildMultipartFile(String fileName,byte[] bytes){
        MultipartFile file=new MultipartFile(){
            @Override
            public String getName() {
                return "file";
            }

            @Override
            public String getOriginalFilename() {
                return fileName;
            }

            @Override
            public String getContentType() {
                return null;
            }

            @Override
            public boolean isEmpty() {
                return bytes.length==0;
            }

            @Override
            public long getSize() {
                return bytes.length;
            }

            @Override
            public byte[] getBytes() throws IOException {
                return bytes;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return new ByteArrayInputStream(bytes);
            }

            @Override
            public void transferTo(File dest) throws IOException, IllegalStateException {
                FileCopyUtils.copy(bytes,dest);
            }
        };

        return file;
    }


}
