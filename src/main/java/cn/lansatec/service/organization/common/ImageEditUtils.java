/*
 * Works out from a file's EXIF orientation tag how far to turn the image counterclockwise to stand
 * it upright. isRotate lets callers skip the turn when the angle is 0.
 */
package cn.lansatec.service.organization.common;

import java.io.File;
import java.io.IOException;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

/**
 * 图片编辑工具类：按 EXIF 方向求出摆正图片需要旋转的角度
 */
public class ImageEditUtils {

    private ImageEditUtils(){}

    /**
     * 摆正图片需要的旋转角度（逆时针，与 OpenCvUtils.rotate 一致），无 EXIF 方向时为 0
     */
    public static int rotateAngle(File file) throws ImageProcessingException, IOException, MetadataException {
        // Only the first EXIF IFD0 directory is consulted. An unreadable or unsupported file makes
        // the library throw ImageProcessingException.
        ExifIFD0Directory directory = ImageMetadataReader.readMetadata(file).getFirstDirectoryOfType(ExifIFD0Directory.class);
        if (directory == null || !directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
            return 0;
        }
        // Standard EXIF 6 needs a clockwise quarter turn, returned as 270 counterclockwise. EXIF 8
        // needs 90 counterclockwise, and EXIF 3 needs 180.
        switch (directory.getInt(ExifIFD0Directory.TAG_ORIENTATION)) {
            case 3:
                return 180;
            case 6:
                return 270;
            case 8:
                return 90;
            // Normal orientation 1 and the mirrored values 2, 4, 5 and 7 all give 0, so flips are
            // left as they are.
            default:
                return 0;
        }
    }

    /**
     * 是否需要旋转
     */
    public static boolean isRotate(int angle) {
        return angle != 0;
    }
}
