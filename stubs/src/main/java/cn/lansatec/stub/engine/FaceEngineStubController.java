package cn.lansatec.stub.engine;

import cn.lansatec.client.organization.param.AddFaceParam;
import cn.lansatec.client.organization.param.EngineListParam;
import cn.lansatec.client.organization.param.ExtractFeatureParam;
import cn.lansatec.client.organization.param.FaceDetectParam;
import cn.lansatec.client.organization.param.ImgCompareParam;
import cn.lansatec.client.organization.param.OcrCardParam;
import cn.lansatec.client.organization.param.PicChangeBackgroundParam;
import cn.lansatec.client.organization.param.PicCropParam;
import cn.lansatec.client.organization.param.PicRevisionParam;
import cn.lansatec.client.organization.param.RemoveFaceParam;
import cn.lansatec.client.organization.param.SearchFaceMutipleParam;
import cn.lansatec.client.organization.param.SearchFaceParam;
import cn.lansatec.client.organization.result.BatchHandleFaceResult;
import cn.lansatec.client.organization.result.BatchSearchFaceResult;
import cn.lansatec.client.organization.result.EngineListResult;
import cn.lansatec.client.organization.result.ExtractFeatureResult;
import cn.lansatec.client.organization.result.FaceDetectResult;
import cn.lansatec.client.organization.result.ImgCompareResult;
import cn.lansatec.client.organization.result.OcrCardResult;
import cn.lansatec.client.organization.result.PictureRevisionResult;
import cn.lansatec.client.organization.result.PineappleBaseResult;
import cn.lansatec.client.organization.result.SearchFaceMutiplePerGroupResult;
import cn.lansatec.client.organization.result.SearchFaceMutipleResult;
import cn.lansatec.client.organization.result.SearchFaceResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the face engine server that PineappleEngineClient reaches through Feign and Ribbon in
 * this same process. A feature is the 16x16 grey thumbnail of the image, mean-centred and
 * normalised; faces are compared by cosine similarity and kept per group in memory. A decodable
 * image counts as one face; undecodable bytes give result {@value #ERR_IMAGE}. The quality scores
 * are 12 numbers from the thumbnail: 0 contrast, 1-9 mean grey of a 3x3 grid, 10 an age from the
 * brightness, 11 a gender (1 or 2) from the left/right balance.
 * <p>
 * The face editor works on the decoded image with java.awt and returns a JPEG: edit smooths it (a
 * 3x3 mean) whatever edits the type asks for; changebackground paints the pixels close to the mean
 * border colour with the background type's colour ("1" white, "2" blue, "3" red); crop cuts the
 * largest centred region of the crop type's size ratio and scales it to that size (1 one-inch
 * 295x413, 2 two-inch 413x579). The engine servers listed are the "engines" of stub-seed.json
 * (host "ip:port", online).
 * <p>
 * The card OCR reads no text from the pixels: the card's name is the image's text entry "name"
 * (e.g. a PNG tEXt or iTXt chunk), and an image without one gives no name.
 */
@RestController
public class FaceEngineStubController {

    private static final int SIDE = 16;

    private static final int ERR_IMAGE = 1;

    private static final int ERR_FEATURE = 2;

    private static final int ERR_NOT_FOUND = 3;

    private static final int ERR_PARAM = 4;

    private static final Map<String, Color> BACKGROUNDS = new HashMap<>();

    private static final Map<Integer, int[]> CROP_SIZES = new HashMap<>();

    static {
        BACKGROUNDS.put("1", Color.WHITE);
        BACKGROUNDS.put("2", new Color(67, 142, 219));
        BACKGROUNDS.put("3", Color.RED);
        CROP_SIZES.put(1, new int[]{295, 413});
        CROP_SIZES.put(2, new int[]{413, 579});
    }

    private final List<EngineListResult.EngineStatus> engines;

    /** group id -> user (image) id -> face */
    private final Map<String, Map<String, Face>> groups = new ConcurrentHashMap<>();

    public FaceEngineStubController(StubSeed seed, ObjectMapper objectMapper) throws JsonProcessingException {
        this.engines = Arrays.asList(objectMapper.treeToValue(seed.get("engines"), EngineListResult.EngineStatus[].class));
    }

    @PostMapping("/staticdb/search/feature")
    public ExtractFeatureResult extractFeature(@RequestBody ExtractFeatureParam param) {
        ExtractFeatureResult result = new ExtractFeatureResult();
        float[] grey = thumbnail(param.getImg());
        if (grey == null) {
            return fail(result, ERR_IMAGE, "image cannot be decoded");
        }
        result.setFeature(encode(normalise(grey)));
        result.setQualityScores(qualityScores(grey));
        return ok(result);
    }

    @PostMapping("/staticdb/face/detect")
    public FaceDetectResult faceDetect(@RequestBody FaceDetectParam param) {
        FaceDetectResult result = new FaceDetectResult();
        BufferedImage image = decode64(param.getImg());
        if (image == null) {
            return fail(result, ERR_IMAGE, "no face detected");
        }
        FaceDetectResult.FaceData face = new FaceDetectResult.FaceData();
        face.setX(image.getWidth() / 2);
        face.setY(image.getHeight() / 2);
        face.setWidth(image.getWidth());
        face.setHeight(image.getHeight());
        result.setFaces(Collections.singletonList(face));
        return ok(result);
    }

    @PostMapping("/staticdb/search/multiple")
    public PineappleBaseResult searchMultiple(@RequestBody SearchFaceMutipleParam param) {
        float[] probe = decode(param.getFeature());
        if (probe == null) {
            return fail(new PineappleBaseResult(), ERR_FEATURE, "invalid feature");
        }
        int topN = param.getTopN() == null ? Integer.MAX_VALUE : param.getTopN();
        if ("perGroup".equals(param.getMode())) {
            List<SearchFaceMutiplePerGroupResult.FaceGroupData> groupHits = new ArrayList<>();
            for (String groupId : param.getGroupId().split(",")) {
                List<SearchFaceMutiplePerGroupResult.FaceData> array = new ArrayList<>();
                for (SearchFaceMutipleResult.FaceData hit : search(groupId, probe, param, topN)) {
                    SearchFaceMutiplePerGroupResult.FaceData face = new SearchFaceMutiplePerGroupResult.FaceData();
                    face.setUserId(hit.getUserId());
                    face.setScore(hit.getScore());
                    array.add(face);
                }
                if (!array.isEmpty()) {
                    SearchFaceMutiplePerGroupResult.FaceGroupData groupData = new SearchFaceMutiplePerGroupResult.FaceGroupData();
                    groupData.setGroupId(groupId);
                    groupData.setArray(array);
                    groupHits.add(groupData);
                }
            }
            SearchFaceMutiplePerGroupResult result = new SearchFaceMutiplePerGroupResult();
            result.setFaces(groupHits);
            return ok(result);
        }
        List<SearchFaceMutipleResult.FaceData> hits = new ArrayList<>();
        for (String groupId : param.getGroupId().split(",")) {
            hits.addAll(search(groupId, probe, param, topN));
        }
        hits.sort(Comparator.comparing(SearchFaceMutipleResult.FaceData::getScore).reversed());
        SearchFaceMutipleResult result = new SearchFaceMutipleResult();
        result.setFaces(new ArrayList<>(hits.subList(0, Math.min(topN, hits.size()))));
        return ok(result);
    }

    @PostMapping("/face/add")
    public PineappleBaseResult addFace(@RequestBody AddFaceParam param) {
        return add(param.getGroupId(), param.getUserId(), param.getFeature(), param.getQualityScore())
                ? ok(new PineappleBaseResult()) : fail(new PineappleBaseResult(), ERR_FEATURE, "invalid feature");
    }

    @PostMapping("/face/remove")
    public PineappleBaseResult removeFace(@RequestBody RemoveFaceParam param) {
        remove(param.getGroupId(), param.getUserId());
        return ok(new PineappleBaseResult());
    }

    @PostMapping("/face/batchAdd")
    public BatchHandleFaceResult batchAddFace(@RequestBody JsonNode param) {
        StringJoiner failed = new StringJoiner(",");
        for (JsonNode item : param.path("items")) {
            if (!add(item.path("groupId").asText(), item.path("userId").asText(),
                    item.path("feature").asText(null), item.path("qualityScore").asText(null))) {
                failed.add(item.path("userId").asText());
            }
        }
        BatchHandleFaceResult result = new BatchHandleFaceResult();
        return failed.length() == 0 ? ok(result) : fail(result, ERR_FEATURE, "invalid feature: " + failed);
    }

    @PostMapping("/face/batchRemove")
    public BatchHandleFaceResult batchRemoveFace(@RequestBody JsonNode param) {
        for (JsonNode item : param.path("items")) {
            remove(item.path("groupId").asText(), item.path("userId").asText());
        }
        return ok(new BatchHandleFaceResult());
    }

    /**
     * One user id gives one SearchFaceResult; several comma-separated ids give a BatchSearchFaceResult
     * with one item per id. An item's result is 0 when the face is in the group.
     */
    @PostMapping("/face/get")
    public PineappleBaseResult searchFace(@RequestBody SearchFaceParam param) {
        String[] userIds = param.getUserId().split(",");
        if (userIds.length == 1) {
            return get(param.getGroupId(), userIds[0]);
        }
        List<SearchFaceResult> items = new ArrayList<>();
        for (String userId : userIds) {
            items.add(get(param.getGroupId(), userId));
        }
        BatchSearchFaceResult result = new BatchSearchFaceResult();
        result.setItems(items);
        return ok(result);
    }

    @PostMapping("/faceeditor/edit")
    public PictureRevisionResult edit(@RequestBody PicRevisionParam param) {
        BufferedImage image = read(param.getImgA());
        if (image == null) {
            return fail(new PictureRevisionResult(), ERR_IMAGE, "image cannot be decoded");
        }
        float[] mean = new float[9];
        Arrays.fill(mean, 1f / 9);
        return edited(new ConvolveOp(new Kernel(3, 3, mean), ConvolveOp.EDGE_NO_OP, null).filter(image, null));
    }

    @PostMapping("/faceeditor/changebackground")
    public PictureRevisionResult changeBackground(@RequestBody PicChangeBackgroundParam param) {
        BufferedImage image = read(param.getImgA());
        if (image == null) {
            return fail(new PictureRevisionResult(), ERR_IMAGE, "image cannot be decoded");
        }
        Color background = BACKGROUNDS.get(param.getBackgroundType());
        if (background == null) {
            return fail(new PictureRevisionResult(), ERR_PARAM, "unknown background type: " + param.getBackgroundType());
        }
        int width = image.getWidth();
        int height = image.getHeight();
        long[] sum = new long[3];
        int count = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    Color color = new Color(image.getRGB(x, y));
                    sum[0] += color.getRed();
                    sum[1] += color.getGreen();
                    sum[2] += color.getBlue();
                    count++;
                }
            }
        }
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                Color color = new Color(image.getRGB(x, y));
                double distance = Math.sqrt(Math.pow(color.getRed() - sum[0] / count, 2)
                        + Math.pow(color.getGreen() - sum[1] / count, 2) + Math.pow(color.getBlue() - sum[2] / count, 2));
                if (distance < 60) {
                    image.setRGB(x, y, background.getRGB());
                }
            }
        }
        return edited(image);
    }

    @PostMapping("/faceeditor/crop")
    public PictureRevisionResult crop(@RequestBody PicCropParam param) {
        BufferedImage image = read(param.getImgA());
        if (image == null) {
            return fail(new PictureRevisionResult(), ERR_IMAGE, "image cannot be decoded");
        }
        int[] size = CROP_SIZES.get(param.getCropType());
        if (size == null) {
            return fail(new PictureRevisionResult(), ERR_PARAM, "unknown crop type: " + param.getCropType());
        }
        int width = Math.min(image.getWidth(), image.getHeight() * size[0] / size[1]);
        int height = Math.min(image.getHeight(), image.getWidth() * size[1] / size[0]);
        int left = (image.getWidth() - width) / 2;
        int top = (image.getHeight() - height) / 2;
        BufferedImage cropped = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = cropped.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, size[0], size[1], left, top, left + width, top + height, null);
        graphics.dispose();
        return edited(cropped);
    }

    /** The engine servers, a page of them when page and rows are both given. */
    @PostMapping("/gateway/config/server/getbypage")
    public EngineListResult engineList(@RequestBody EngineListParam param) {
        List<EngineListResult.EngineStatus> rows = engines;
        if (param.getPage() != null && param.getRows() != null) {
            int from = Math.min(Math.max(param.getPage() - 1, 0) * param.getRows(), engines.size());
            rows = engines.subList(from, Math.min(from + param.getRows(), engines.size()));
        }
        EngineListResult result = new EngineListResult();
        result.setRows(new ArrayList<>(rows));
        return ok(result);
    }

    /** The cosine similarity of two features this engine made. */
    @PostMapping("/staticdb/search/compare")
    public ImgCompareResult imgCompare(@RequestBody ImgCompareParam param) {
        float[] featureA = decode(param.getFeatureA());
        float[] featureB = decode(param.getFeatureB());
        if (featureA == null || featureB == null) {
            return fail(new ImgCompareResult(), ERR_FEATURE, "invalid feature");
        }
        double score = 0;
        for (int i = 0; i < featureA.length; i++) {
            score += featureA[i] * featureB[i];
        }
        ImgCompareResult result = new ImgCompareResult();
        result.setScore(format(score));
        return ok(result);
    }

    @PostMapping("/ocr/idcard")
    public OcrCardResult ocrCard(@RequestBody OcrCardParam param) {
        OcrCardResult result = new OcrCardResult();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(param.getImg())))) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
            NodeList entries = root.getElementsByTagName("TextEntry");
            for (int i = 0; i < entries.getLength(); i++) {
                IIOMetadataNode entry = (IIOMetadataNode) entries.item(i);
                if ("name".equals(entry.getAttribute("keyword"))) {
                    result.setName(entry.getAttribute("value"));
                }
            }
        } catch (Exception e) {
            return fail(result, ERR_IMAGE, "image cannot be decoded");
        }
        return ok(result);
    }

    /** The feature of the face a group holds for a user (image), or null when it holds none. */
    public String feature(String groupId, String userId) {
        Face face = groups.getOrDefault(groupId, Collections.emptyMap()).get(userId);
        return face == null ? null : encode(face.vector);
    }

    private SearchFaceResult get(String groupId, String userId) {
        SearchFaceResult result = new SearchFaceResult();
        result.setUserId(userId);
        Face face = groups.getOrDefault(groupId, new ConcurrentHashMap<>()).get(userId);
        if (face == null) {
            return fail(result, ERR_NOT_FOUND, "face not found");
        }
        result.setTime(face.time);
        result.setQualityScore(face.qualityScore);
        return ok(result);
    }

    private boolean add(String groupId, String userId, String feature, String qualityScore) {
        float[] vector = decode(feature);
        if (vector == null) {
            return false;
        }
        groups.computeIfAbsent(groupId, id -> new ConcurrentHashMap<>())
                .put(userId, new Face(vector, qualityScore, System.currentTimeMillis()));
        return true;
    }

    /** Removing a face the group does not hold succeeds: afterwards it is not there either way. */
    private void remove(String groupId, String userId) {
        Map<String, Face> faces = groups.get(groupId);
        if (faces != null) {
            faces.remove(userId);
        }
    }

    /** The group's faces added within [bTime, eTime], best cosine similarity first, at most topN. */
    private List<SearchFaceMutipleResult.FaceData> search(String groupId, float[] probe, SearchFaceMutipleParam param, int topN) {
        List<SearchFaceMutipleResult.FaceData> hits = new ArrayList<>();
        for (Map.Entry<String, Face> entry : groups.getOrDefault(groupId, new ConcurrentHashMap<>()).entrySet()) {
            Face face = entry.getValue();
            if ((param.getBTime() != null && face.time < param.getBTime())
                    || (param.getETime() != null && face.time > param.getETime())) {
                continue;
            }
            double score = 0;
            for (int i = 0; i < probe.length; i++) {
                score += probe[i] * face.vector[i];
            }
            SearchFaceMutipleResult.FaceData hit = new SearchFaceMutipleResult.FaceData();
            hit.setGroupId(groupId);
            hit.setUserId(entry.getKey());
            hit.setScore(Math.round(score * 10000) / 10000.0);
            hits.add(hit);
        }
        hits.sort(Comparator.comparing(SearchFaceMutipleResult.FaceData::getScore).reversed());
        return new ArrayList<>(hits.subList(0, Math.min(topN, hits.size())));
    }

    /** The decoded image, or null when the Base64 is no image. */
    private static BufferedImage decode64(String base64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        } catch (Exception e) {
            return null;
        }
    }

    /** The image as RGB, or null when the Base64 is no image. */
    private static BufferedImage read(String base64) {
        BufferedImage image = decode64(base64);
        if (image == null) {
            return null;
        }
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = rgb.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        return rgb;
    }

    /** The result holding the image as a Base64 JPEG. */
    private static PictureRevisionResult edited(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            return fail(new PictureRevisionResult(), ERR_IMAGE, "image cannot be encoded");
        }
        PictureRevisionResult result = new PictureRevisionResult();
        result.setImgDest(Base64.getEncoder().encodeToString(out.toByteArray()));
        return ok(result);
    }

    /** Grey values 0..1 of the image scaled to SIDE x SIDE, or null when the Base64 is no image. */
    private static float[] thumbnail(String base64) {
        BufferedImage image = decode64(base64);
        if (image == null) {
            return null;
        }
        BufferedImage small = new BufferedImage(SIDE, SIDE, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = small.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, SIDE, SIDE, null);
        graphics.dispose();
        float[] grey = new float[SIDE * SIDE];
        for (int i = 0; i < grey.length; i++) {
            grey[i] = small.getRaster().getSample(i % SIDE, i / SIDE, 0) / 255f;
        }
        return grey;
    }

    /** Mean-centred, unit-length copy, so that a dot product is the cosine similarity. */
    private static float[] normalise(float[] grey) {
        float[] vector = new float[grey.length];
        double mean = mean(grey, 0, SIDE, 0, SIDE);
        double norm = 0;
        for (int i = 0; i < grey.length; i++) {
            vector[i] = (float) (grey[i] - mean);
            norm += vector[i] * vector[i];
        }
        for (int i = 0; norm > 0 && i < vector.length; i++) {
            vector[i] /= (float) Math.sqrt(norm);
        }
        return vector;
    }

    private static String qualityScores(float[] grey) {
        double mean = mean(grey, 0, SIDE, 0, SIDE);
        double variance = 0;
        for (float value : grey) {
            variance += (value - mean) * (value - mean);
        }
        StringJoiner scores = new StringJoiner(",");
        scores.add(format(Math.min(1, 2 * Math.sqrt(variance / grey.length))));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                scores.add(format(mean(grey, col * SIDE / 3, (col + 1) * SIDE / 3, row * SIDE / 3, (row + 1) * SIDE / 3)));
            }
        }
        scores.add(String.valueOf(18 + Math.round(mean * 60)));
        scores.add(mean(grey, 0, SIDE / 2, 0, SIDE) >= mean(grey, SIDE / 2, SIDE, 0, SIDE) ? "1" : "2");
        return scores.toString();
    }

    private static double mean(float[] grey, int x0, int x1, int y0, int y1) {
        double sum = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                sum += grey[y * SIDE + x];
            }
        }
        return sum / ((x1 - x0) * (y1 - y0));
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    private static String encode(float[] vector) {
        ByteBuffer buffer = ByteBuffer.allocate(vector.length * 4);
        buffer.asFloatBuffer().put(vector);
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    /** The feature as a vector, or null when it is not one this engine made. */
    private static float[] decode(String feature) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(feature);
        } catch (Exception e) {
            return null;
        }
        if (bytes.length != SIDE * SIDE * 4) {
            return null;
        }
        float[] vector = new float[SIDE * SIDE];
        ByteBuffer.wrap(bytes).asFloatBuffer().get(vector);
        return vector;
    }

    private static <T extends PineappleBaseResult> T ok(T result) {
        result.setResult(0);
        result.setInfo("success");
        return result;
    }

    private static <T extends PineappleBaseResult> T fail(T result, int code, String info) {
        result.setResult(code);
        result.setInfo(info);
        return result;
    }

    private static final class Face {

        private final float[] vector;

        private final String qualityScore;

        private final long time;

        private Face(float[] vector, String qualityScore, long time) {
            this.vector = vector;
            this.qualityScore = qualityScore;
            this.time = time;
        }
    }
}
