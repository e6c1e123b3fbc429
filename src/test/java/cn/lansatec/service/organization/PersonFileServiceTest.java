/*
 * Uploads files and images through PersonFileService and reads the stored bytes back with get,
 * decoding its Base64 answer. Plain files keep their extension and content whether they are sent
 * as a byte array or as a stream. Images are turned upright by their EXIF orientation and kept as
 * they are inside the limits; larger ones are scaled into a 400x400 box. Fake, misnamed,
 * oversized, tiny and flat pictures are refused.
 */
package cn.lansatec.service.organization;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PersonFileServiceTest extends ApiTestSupport {

    /** The JPEG with an EXIF orientation of 6: the camera was held turned, so the picture must be turned back. */
    private byte[] turned(byte[] jpeg) {
        // The segment is spliced in right after the JPEG's two-byte start marker, ahead of every
        // other segment, and the rest of the picture follows unchanged.
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        byte[] out = new byte[jpeg.length + exif.length];
        System.arraycopy(jpeg, 0, out, 0, 2);
        System.arraycopy(exif, 0, out, 2, exif.length);
        System.arraycopy(jpeg, 2, out, 2 + exif.length, jpeg.length - 2);
        return out;
    }

    private byte[] stored(String path) throws Exception {
        return Base64.getDecoder().decode(ok(call("PersonFileService", "get", path)).asText());
    }

    private BufferedImage storedImage(String path) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(stored(path)));
    }

    @Test
    public void filesAreStoredReadAndRemoved() throws Exception {
        byte[] content = "meeting notes".getBytes();
        String path = ok(callFile("PersonFileService", "upload", "byte[]", "notes.txt", content, "notes.txt")).asText();
        assertTrue(path, path.endsWith(".txt"));
        assertArrayEquals(content, stored(path));
        assertArrayEquals(content, download("PersonFileService", "download", path));
        String streamed = ok(callFile("PersonFileService", "upload", "InputStream", "copy.txt", content, "copy.txt")).asText();
        assertArrayEquals(content, stored(streamed));

        // delete answers with the paths it removed. Quotes are stripped so that the JSON list
        // compares with List.toString, and a later get of the path fails.
        assertEquals(Collections.singletonList(path).toString(), ok(call("PersonFileService", "delete", Collections.singletonList(path))).toString().replace("\"", ""));
        fails("80014016", call("PersonFileService", "get", path));
    }

    @Test
    public void imagesAreCheckedTurnedAndCompressed() throws Exception {
        // The 200x100 picture comes back 100 wide and 200 high, so the orientation was applied.
        String upright = ok(callFile("PersonFileService", "uploadImage", null, "turned.jpg", turned(photo(200, 100, "jpg")))).asText();
        assertEquals(100, storedImage(upright).getWidth());
        assertEquals(200, storedImage(upright).getHeight());

        // inside the byte and pixel limits the image is kept as it is
        byte[] fits = photo(300, 300, "png");
        assertArrayEquals(fits, stored(ok(callFile("PersonFileService", "uploadCompressImage", null, "fits.png", fits)).asText()));
        // a larger one is cut to the face and scaled into the 400x400 box
        for (String method : new String[] {"uploadCompressImage", "uploadCompressImage2"}) {
            // Both compress uploads get a 900x600 picture; the check accepts any size inside the
            // box, as long as it is at least 30 wide.
            BufferedImage image = storedImage(ok(callFile("PersonFileService", method, null, "wide.jpg", photo(900, 600, "jpg"))).asText());
            assertTrue(method, image.getWidth() <= 400 && image.getHeight() <= 400 && image.getWidth() >= 30);
        }

        fails("53060429", callFile("PersonFileService", "uploadImage", null, "fake.png", "not an image".getBytes()));
        fails("53060429", callFile("PersonFileService", "uploadImage", null, "photo.gif", photo(50, 50, "png")));
        // 3 * 1024 * 1024 + 1 bytes is one byte over three mebibytes and is refused with the size
        // code.
        fails("53060428", callFile("PersonFileService", "uploadImage", null, "huge.png", new byte[3 * 1024 * 1024 + 1]));
        // A 40x40 picture is refused with its own code.
        fails("53060445", callFile("PersonFileService", "uploadCompressImage", null, "tiny.png", photo(40, 40, "png")));
        // a flat picture has too low a quality score
        fails("53003820", callFile("PersonFileService", "uploadCompressImage", null, "flat.png", flat()));
    }

    private byte[] flat() throws Exception {
        // A new BufferedImage of this type starts all black, a single flat colour.
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
