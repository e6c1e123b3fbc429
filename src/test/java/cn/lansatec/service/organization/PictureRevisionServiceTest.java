/*
 * Tests PictureRevisionService in two steps. First it runs the three picture calls on a 300 by 400
 * JPEG sent as Base64 and checks the sizes of the decoded results. Then it checks
 * personPicRevision on a stored person: while the company's switch is off the call fails and
 * SHOW_PICTURE stays empty. Once saveParam turns the switch on, a card-shaped picture is written
 * to SHOW_PICTURE and IMAGE_ID changes.
 */
package cn.lansatec.service.organization;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PictureRevisionServiceTest extends ApiTestSupport {

    /**
     * Decodes Base64 text into an image. ImageIO.read gives null when no reader fits the bytes.
     */
    private BufferedImage decode(JsonNode base64) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64.asText())));
    }

    @Test
    public void picturesAreRevisedChangedAndCropped() throws Exception {
        String img = Base64.getEncoder().encodeToString(photo(300, 400, "jpg"));
        // These picture calls answer the Base64 text directly, so they are not passed through ok.
        // customType 3 keeps the width at 300.
        assertEquals(300, decode(call("PictureRevisionService", "pictureRevision", json("{'img':'" + img + "','customType':3}"))).getWidth());
        // With imgType 2, the height stays at 400.
        assertEquals(400, decode(call("PictureRevisionService", "changeBackground", json("{'img':'" + img + "','imgType':'2'}"))).getHeight());
        BufferedImage cropped = decode(call("PictureRevisionService", "cropImg", json("{'img':'" + img + "','cardType':1}")));
        // cardType 1 gives 295 by 413, whatever the 300 by 400 input size.
        assertEquals(295, cropped.getWidth());
        assertEquals(413, cropped.getHeight());

        String personId = companyId + "p";
        person(personId, "org", 1);
        // nothing is revised while the company's switch is off
        assertFalse(call("PictureRevisionService", "personPicRevision", personId).path("success").asBoolean());
        assertNull(jdbc.queryForObject("SELECT SHOW_PICTURE FROM IMG_STORE_PERSON WHERE ID = ?", String.class, personId));

        ok(call("ImgStorePersonPropertiesService", "saveParam", json("{'switchParam':true,'shapeParam':true,"
                + "'skinColorParam':false,'defectsParam':true,'backgroundParam':true,'backgroundObject':1,'sizeParam':2}")));
        // The result is ignored, and the picture appears later, so the next line waits for it.
        call("PictureRevisionService", "personPicRevision", personId);
        await(() -> jdbc.queryForObject("SELECT SHOW_PICTURE FROM IMG_STORE_PERSON WHERE ID = ?", String.class, personId) != null);
        String shown = jdbc.queryForObject("SELECT SHOW_PICTURE FROM IMG_STORE_PERSON WHERE ID = ?", String.class, personId);
        // the square face is cut to the shape of a card
        BufferedImage card = decode(ok(call("PersonFileService", "get", shown)));
        // Taller than wide, the shape of a card.
        assertTrue(card.getHeight() > card.getWidth());
        // The revision also changes the person's IMAGE_ID away from personId plus "img".
        assertNotEquals(personId + "img", jdbc.queryForObject("SELECT IMAGE_ID FROM IMG_STORE_PERSON WHERE ID = ?", String.class, personId));
    }
}
