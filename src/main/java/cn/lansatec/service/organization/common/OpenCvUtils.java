/*
 * Decodes images given as raw bytes or base64 into OpenCV Mats, then measures, crops, resizes or
 * rotates them and re-encodes the result as JPEG. At Spring Boot startup, run() loads the native
 * OpenCV library on a background thread and then sets the volatile init flag. Until that flag is
 * set, every public method returns its input unchanged, or a DTO whose two base64 fields both hold
 * the original. Compressed sizes come from ImageInfoDto.initCompressValue with the configured
 * compressWidth, and a non-null getScale() means a smaller copy is produced. Each Mat a method
 * creates is released in a finally block, so native buffers are not left for the garbage
 * collector.
 */
package cn.lansatec.service.organization.common;

import cn.lansatec.data.organization.dto.ImageInfoDto;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class OpenCvUtils implements CommandLineRunner {
    private Logger logger = LoggerFactory.getLogger(OpenCvUtils.class);

    /**
     * 压缩图片宽度
     */
    @Value("${lansatec.image.compress.width:400}")
    private Integer compressWidth;

    /**
     * 加载OpenCV完毕
     */
    private volatile boolean init = false;

    /**
     * Loads the library on its own thread so startup is not blocked. If Loader.load throws, init
     * stays false and all image methods keep passing their input through unchanged.
     */
    @Override
    public void run(String... strings) throws Exception {
        //采用异步方式加载OpenCV库
        new Thread(() -> {
            logger.info("apps org load opencv start");
            Loader.load(opencv_java.class);
            // init is volatile, so once this write happens, request threads see it without further
            // locking.
            init = true;
            logger.info("apps org load opencv end");
        }).start();
    }
    /**
     * 获取图片的尺寸及压缩参数
     * */
    private ImageInfoDto getGraphicsCompressBytes(byte[] bytes){
        // Does not check init itself; its only caller, resizeImageBytes(byte[]), checks it first.
        Mat src = null;
        try {
            src = byteArrayImage2Mat(bytes);
            ImageInfoDto imageInfoDto = new ImageInfoDto();
            imageInfoDto.setWidth(src.cols());
            imageInfoDto.setHeight(src.rows());
            imageInfoDto.initCompressValue(compressWidth);
            return imageInfoDto;
        } finally {
            if(src != null){
                src.release();
            }
        }
    }
    /**
     * 图像压缩base64处理，当图像宽度大于设置的阈值时，进行压缩处理
     * @param base64Img 原图base64
     * */
    public ImageInfoDto getGraphicsCompressBase64(String base64Img){
        // Before OpenCV is loaded, width and height stay unset and both base64 fields carry the
        // original image.
        if(!init){
            ImageInfoDto imageInfoDto = new ImageInfoDto();
            imageInfoDto.setBase64(base64Img);
            imageInfoDto.setBase64Compress(base64Img);
            return imageInfoDto;
        }
        Mat src = null;
        Mat compress = null;
        try {
            // An undecodable payload gives an empty Mat from imdecode, so width and height read as
            // 0.
            src = byteArrayImage2Mat(Base64.getDecoder().decode(base64Img));
            ImageInfoDto imageInfoDto = new ImageInfoDto();
            imageInfoDto.setWidth(src.cols());
            imageInfoDto.setHeight(src.rows());
            imageInfoDto.setBase64(base64Img);
            imageInfoDto.initCompressValue(compressWidth);
            // When getScale() is null, base64Compress is left unset instead of being filled with
            // the original.
            if(imageInfoDto.getScale() != null){
                // resizeImage takes height before width, so the arguments are given in that order.
                compress = resizeImage(src, imageInfoDto.getHeightCompress(), imageInfoDto.getWidthCompress());
                imageInfoDto.setBase64Compress(Base64.getEncoder().encodeToString(encodeMat(compress, ".jpg")));
            }
            return imageInfoDto;
        } finally {
            if(src != null){
                src.release();
            }
            if(compress != null){
                compress.release();
            }
        }
    }

    /**
     * 根据坐标截取图片，并得到压缩图，在这里截图会对坐标进行安全校验
     * @param base64Img ke图片base64
     * */
    public ImageInfoDto cropAndCompressImgBase64(String base64Img, int x, int y, int width, int height){
        if(!init){
            ImageInfoDto imageInfoDto = new ImageInfoDto();
            imageInfoDto.setBase64(base64Img);
            imageInfoDto.setBase64Compress(base64Img);
            return imageInfoDto;
        }
        Mat src = null;
        Mat sub = null;
        Mat compress = null;
        try{
            src = byteArrayImage2Mat(Base64.getDecoder().decode(base64Img));
            // Throws IllegalArgumentException from the bounds checks if the rectangle runs past
            // the decoded image.
            sub = subImageXY(src, x, y, width, height);
            ImageInfoDto imageInfoDto = new ImageInfoDto();
            // The reported size is the requested crop size rather than the size of the source
            // image.
            imageInfoDto.setWidth(width);
            imageInfoDto.setHeight(height);
            // sub is a view into src's pixels, so it is encoded here, before the finally block
            // releases src.
            imageInfoDto.setBase64(Base64.getEncoder().encodeToString(encodeMat(sub, ".jpg")));
            imageInfoDto.initCompressValue(compressWidth);
            if(imageInfoDto.getScale() != null){
                compress = resizeImage(sub, imageInfoDto.getHeightCompress(),
                        imageInfoDto.getWidthCompress());
                imageInfoDto.setBase64Compress(Base64.getEncoder().encodeToString(encodeMat(compress, ".jpg")));
            }
            return imageInfoDto;
        }finally {
            if(src != null){
                src.release();
            }
            if(sub != null){
                sub.release();
            }
            if(compress != null){
                compress.release();
            }
        }
    }


    /**
     * 图片裁剪，并返回截图的BASE64字符串，截图会对坐标进行安全校验。
     * @param base64Img 原图的的base64数据
     * @param x 裁剪区域的左上角x坐标
     * @param y 裁剪区域的左上角y坐标
     * @param width 裁剪区域的宽
     * @param height 裁剪区域的高
     * */
    public String cropImgBase64(String base64Img, int x, int y, int width, int height){
        if(!init){
            return base64Img;
        }
        Mat src = null;
        Mat sub = null;
        try{
            src = byteArrayImage2Mat(Base64.getDecoder().decode(base64Img));
            sub = subImageXY(src, x, y, width, height);
            return Base64.getEncoder().encodeToString(encodeMat(sub, ".jpg"));
        }finally {
            if(src != null){
                src.release();
            }
            if(sub != null){
                sub.release();
            }
        }

    }


    /**
     * 对输入的图片流进行尺寸重置，然后返回新的文件流，重置后尺寸为 width*height
     * @param inputStream 原始图片流数据
     * @param width 缩略图宽
     * @param height 缩略图高
     * */
    public InputStream resizeImageInputStream(InputStream inputStream, int width, int height) throws IOException {
        // The original stream is only read here, never closed, so closing it stays the caller's
        // job. The whole image is buffered in memory before resizing.
        if(!init){
            return inputStream;
        }
        byte[] bytes = IOUtils.toByteArray(inputStream);
        return new ByteArrayInputStream(resizeImageBytes(bytes, width, height));
    }


    /**
     * 将bae64图片进行尺寸重置，然后返回新的base64数据，重置后尺寸为 width*height
     * @param base64Img 原始的bae64数据
     * @param width 缩略图宽
     * @param height 缩略图高
     * */
    public String resizeImageBase64(String base64Img, int width, int height){
        if(!init){
            return base64Img;
        }
        return Base64.getEncoder().encodeToString(resizeImageBytes(Base64.getDecoder().decode(base64Img),
                width, height));
    }


    /**
     * 将原始图片尺寸重置，然后返回新的图片数据，
     * @param bytes 原始图片素组数据
     * */
    public byte[] resizeImageBytes(byte[] bytes){
        // Decodes the image twice: once to measure it and decide on compression, and once more to
        // resize it. Bytes that need no compression are returned as they are.
        if(!init){
            return bytes;
        }
        ImageInfoDto imageInfoDto = getGraphicsCompressBytes(bytes);
        if(imageInfoDto.getScale() != null){
            // This overload takes width before height, unlike resizeImage.
            return resizeImageBytes(bytes, imageInfoDto.getWidthCompress(),
                    imageInfoDto.getHeightCompress());
        }
        return bytes;
    }



    /**
     * 将原始图片尺寸重置，然后返回新的图片数据
     * @param bytes 原始图片素组数据
     * @param width 缩略图宽
     * @param height 缩略图高
     * */
    public byte[] resizeImageBytes(byte[] bytes, int width, int height){
        if(!init){
            return bytes;
        }
        Mat src = null;
        Mat compress = null;
        try {
            src = byteArrayImage2Mat(bytes);
            // If the target size equals the source size, resizeImage returns src itself, so
            // compress and src refer to the same Mat.
            compress = resizeImage(src, height, width);
            return encodeMat(compress, ".jpg");
        } finally {
            if(src != null){
                src.release();
            }
            if(compress != null){
                compress.release();
            }
        }
    }



    /**
     * 将图片的byte数组解码为Mat对象
     *
     * @param rawData byte数组数据
     * @return Mat对象
     */
    private Mat byteArrayImage2Mat(byte[] rawData) {
        MatOfByte mob = null;
        try {
            mob = new MatOfByte(rawData);
            // IMREAD_UNCHANGED keeps the image's own channel count and depth instead of converting
            // to 3-channel BGR.
            Mat mat = Imgcodecs.imdecode(mob, Imgcodecs.IMREAD_UNCHANGED);
            return mat;
        } finally {
            // The decoded Mat has its own buffer, so the input wrapper can be released before the
            // Mat is returned.
            if (mob != null) {
                mob.release();
            }
        }
    }

    /**
     * ext selects the codec by file extension; every caller here passes ".jpg", so all outputs are
     * JPEG whatever the input format was.
     */
    private byte[] encodeMat(Mat matrix, String ext) {
        MatOfByte mob = null;
        try {
            mob = new MatOfByte();
            Imgcodecs.imencode(ext, matrix, mob);
            return mob.toArray();
        } finally {
            if(mob != null){
                mob.release();
            }
        }
    }

    private Mat resizeImage(Mat sourceMat, int height, int width){

        // Skips resampling when the size already matches, returning the same object rather than a
        // copy.
        if(sourceMat.height() == height && sourceMat.width() == width){
            return sourceMat;
        }

        final Mat dstMat = new Mat();
        // Size is built as (width, height), the reverse of this method's parameter order.
        Imgproc.resize(sourceMat, dstMat, new Size(width, height));
        return dstMat;
    }


    private Mat subImageXY(Mat src, int x, int y, int width, int height){
        // End indices are exclusive, so the rectangle must satisfy x + width <= cols and y +
        // height <= rows. For example, on a 640x480 image, x=600 with width=50 fails because 650 >
        // 640.
        Preconditions.checkArgument(x <= src.cols(), "x must be within source image width");
        Preconditions.checkArgument(x + width <= src.cols(),
                "x + width must be within source image width");
        Preconditions.checkArgument(y <= src.rows(),
                "y must be within source image height");
        Preconditions.checkArgument(y + height <= src.rows(),
                "y + height must be within source image height");
        return src.submat(y, y + height, x, x + width);
    }

    /**
     * Rotates around the image centre, counterclockwise for positive angles as in OpenCV. The
     * canvas is enlarged to the rotated bounding box. For 100x50 at 90°, sin is 1 and cos is about
     * 0, which gives dwidth=50 and dheight=100.
     */
    public static Mat rotate(Mat src, double angle) {
        // 获得图像的宽高
        double radian = (angle * Math.PI) / 180.0;
        double sin = Math.abs(Math.sin(radian));
        double cos = Math.abs(Math.cos(radian));
        int swidth = src.width();
        int sheight = src.height();

        // 旋转后的新图的尺寸
        int dwidth = (int) (swidth * cos + sheight * sin);
        int dheight = (int) (swidth * sin + sheight * cos);

        // 构造目标Map
        Mat dst = new Mat(dheight, dwidth, src.type());

        // 计算两个中心点并获取原图像点与目标图像之间的映射矩阵 rot_mat
        Point pt = new Point(src.cols() / 2, src.rows() / 2);
        Mat mr = Imgproc.getRotationMatrix2D(pt, angle, 1.0);
        // Half the growth of the canvas. In the 90° example, dx=(50-100)/2=-25 and
        // dy=(100-50)/2=25.
        double dx = (dwidth - swidth) / 2.0;
        double dy = (dheight - sheight) / 2.0;
        // Adds the offsets to the translation column of the 2x3 matrix, so the old centre lands on
        // the new canvas centre instead of being clipped.
        mr.put(0, 2, new double[] { mr.get(0, 2)[0] + dx });
        mr.put(1, 2, new double[] { mr.get(1, 2)[0] + dy });
        // 对图像做仿射变换（双三次插值并填充外部像素）
        Imgproc.warpAffine(src, dst, mr, dst.size(), Imgproc.INTER_CUBIC | Imgproc.WARP_FILL_OUTLIERS);
        mr.release();
        return dst;
    }

    /**
     * Returns JPEG bytes of the rotated image, or the input bytes unchanged before OpenCV is
     * loaded.
     */
    public byte[] rotateImageBytes(byte[] bytes, double angele){
        if(!init){
            return bytes;
        }
        Mat src = null;
        Mat compress = null;
        try {
            src = byteArrayImage2Mat(bytes);
            compress = rotate(src, angele);
            return encodeMat(compress, ".jpg");
        } finally {
            if(src != null){
                src.release();
            }
            if(compress != null){
                compress.release();
            }
        }
    }


}
