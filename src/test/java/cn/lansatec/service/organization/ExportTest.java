/*
 * Runs each export task end to end. The task is started, its download-centre status is polled
 * until it leaves 0, and the finished zip is fetched, checked for size and unpacked into sheets of
 * text cells. The tests set up persons, organizations, labels and custom person properties, then
 * read the exported rows by column to check column order, values and how persons are split across
 * sheets. Two more tests cover the chunked upload, whose parts may arrive out of order, and the
 * common storage's save, shard, URL and delete calls. Each is checked by downloading what was
 * stored.
 */
package cn.lansatec.service.organization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Export of persons, organizations and labels to the download centre, the chunked file upload and
 * the common storage.
 */
public class ExportTest extends ApiTestSupport {

    /**
     * Runs an export and waits for its download-centre record; returns the status it ends in and,
     * when finished, the files of its zip by name: an Excel sheet as its rows from the header on,
     * any other file as null.
     */
    private Map<String, List<List<String>>> export(String method, String task, int status) throws Exception {
        // The export call returns only the file id, and every later lookup, both status and
        // record, uses that id.
        String fileId = call("ICommonAppExportTaskService", method, json(task)).asText();
        // Polling treats 0 as still running and stops at any other value, so a failed task (2
        // here) ends the wait just as a finished one (1) does.
        await(() -> call("ICommonAppDownloadCenterService", "queryDownloadStatus", companyId, fileId).asInt() != 0);
        // The await only shows that the status has left 0, so the status is read once more to
        // compare it with the expected value.
        assertEquals(status, call("ICommonAppDownloadCenterService", "queryDownloadStatus", companyId, fileId).asInt());
        // The record, fetched over REST by file id, gives the stored path and size of the zip; it
        // is fetched even for a failed task but is used only after the status check.
        JsonNode record = objectMapper.readTree(rest.postForObject("/message-center/file/get",
                Collections.singletonMap("fileId", fileId), String.class)).path("data");
        // A TreeMap keeps the file names sorted, and the sheet-order assertion in personExport
        // depends on that order.
        Map<String, List<List<String>>> files = new TreeMap<>();
        // Any status other than 1 returns the empty map without downloading; personExport relies
        // on this for its failing task.
        if (status != 1) {
            return files;
        }
        byte[] zip = download("PersonFileService", "download", record.path("filePath").asText());
        // The downloaded bytes must match the fileSize the download centre recorded.
        assertEquals(record.path("fileSize").asLong(), zip.length);
        DataFormatter formatter = new DataFormatter();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Only the part after the last slash is kept, so dir/1_2.xlsx is keyed as
                // 1_2.xlsx; a name with no slash stays whole because lastIndexOf returns -1.
                String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                // Pictures and any other non-sheet files are stored with a null value, so a test
                // can check that a file is present without reading it; directory entries are
                // skipped.
                if (entry.isDirectory() || !name.endsWith(".xlsx")) {
                    if (!entry.isDirectory()) {
                        files.put(name, null);
                    }
                    continue;
                }
                List<List<String>> rows = new ArrayList<>();
                // IOUtils reads the zip stream only up to the end of the current entry, so each
                // workbook is built from its own bytes; only the first sheet is read.
                for (Row row : new XSSFWorkbook(new ByteArrayInputStream(IOUtils.toByteArray(in))).getSheetAt(0)) {
                    List<String> cells = new ArrayList<>();
                    // Rows 0 and 1 produce no cells and are dropped below, so index 0 of the
                    // result is the header (sheet row 2) and index 1 is the first data row.
                    for (int i = 0; row.getRowNum() >= 2 && i < row.getLastCellNum(); i++) {
                        cells.add(formatter.formatCellValue(row.getCell(i)));
                    }
                    // A later row with no cells, where getLastCellNum is -1, is dropped the same
                    // way.
                    if (!cells.isEmpty()) {
                        rows.add(cells);
                    }
                }
                files.put(name, rows);
            }
        }
        return files;
    }

    /** Adds these custom properties to this company's person properties. */
    private void addProperties(String... added) throws Exception {
        // The current list is fetched and the new entries appended to it, so the addOrUpdate
        // request carries the existing properties together with the added ones.
        ObjectNode properties = objectMapper.createObjectNode();
        properties.set("properties", ok(call("ImgStorePersonPropertiesService", "getList", companyId)).path("properties"));
        for (String property : added) {
            ((ArrayNode) properties.path("properties")).add(json(property));
        }
        ok(call("ImgStorePersonPropertiesService", "addOrUpdate", properties));
    }

    /**
     * Returns the first row whose first cell equals the name; if there is none, AssertionError
     * fails the test.
     */
    private List<String> row(List<List<String>> rows, String name) {
        return rows.stream().filter(row -> row.get(0).equals(name)).findFirst().orElseThrow(AssertionError::new);
    }

    @Test
    public void personExport() throws Exception {
        // Holds an organization id and a label id, which the sheet shows as Sales and VIP in
        // columns 5 and 6.
        String[] salesAndVip = personCompany();
        // Department and Joined are filled from ext1 and ext2, and their orderNum values of 13 and
        // 14 place them in columns 15 and 16.
        addProperties("{'name':'Department','type':1,'status':0,'orderNum':13,'hasEdit':1,'hasShow':1}",
                "{'name':'Joined','type':3,'status':0,'orderNum':14,'hasEdit':1,'hasShow':1}");
        String picture = ok(callFile("PersonFileService", "uploadImage", null, "alice.png", photo(200, 240, "png"))).asText();
        // Epoch milliseconds stored in ext2; the sheet must show the value formatted as yyyy-MM-dd
        // HH:mm:ss in the JVM's default time zone.
        long joined = 1767225600000L;
        ok(call("ImgStorePersonService", "add", json("{'name':'Alice','userName':'alice','organizationIds':['" + salesAndVip[0] + "'],"
                + "'labelIds':['" + salesAndVip[1] + "'],'comparePicture':'" + picture + "','ext1':'Engineering','ext2':'" + joined + "'}")));
        ok(call("ImgStorePersonService", "add", json("{'name':'Bob','userName':'bob','organizationIds':['" + salesAndVip[0] + "'],'ext1':'Finance'}")));

        // With 1000 rows per sheet, both persons share one file named 1_2.xlsx, with the pictures
        // beside it in the zip.
        Map<String, List<List<String>>> files = export("add", "{'businessId':'" + companyId + "','excelMaxRows':1000,'hasContainImage':true}", 1);
        List<List<String>> sheet = files.get("1_2.xlsx");
        assertEquals(Arrays.asList("Department", "Joined"), sheet.get(0).subList(15, 17));
        List<String> alice = row(sheet, "Alice");
        assertEquals(Arrays.asList("Alice", "alice", "", "", "", "Sales", "VIP"), alice.subList(0, 7));
        // Column 9 holds the picture's file name, which ends in _Alice.jpg even though a PNG was
        // uploaded, and that name must also be a zip entry; the value doubles as the failure
        // message.
        assertTrue(alice.get(9), alice.get(9).endsWith("_Alice.jpg") && files.containsKey(alice.get(9)));
        assertEquals(Arrays.asList("Engineering", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(joined))), alice.subList(15, 17));
        // Bob has no ext2, so only his Department cell is checked.
        assertEquals("Finance", row(sheet, "Bob").get(15));

        // without pictures, one person a sheet
        files = export("add", "{'businessId':'" + companyId + "','excelMaxRows':1,'hasContainImage':false}", 1);
        // One person per sheet gives 1_1.xlsx and 2_2.xlsx, in this order because the map is
        // sorted; no picture files appear.
        assertEquals(Arrays.asList("1_1.xlsx", "2_2.xlsx"), new ArrayList<>(files.keySet()));
        // The second sheet holds two rows: the header and its single person.
        assertEquals(2, files.get("2_2.xlsx").size());

        // nothing to export: an empty zip, still finished; a task without its row count fails
        assertTrue(export("add", "{'businessId':'" + companyId + "','excelMaxRows':10,'userName':'nobody'}", 1).isEmpty());
        // Without excelMaxRows the task ends in status 2 and nothing is downloaded.
        export("add", "{'businessId':'" + companyId + "'}", 2);
        // a business that made no download has no status to read
        assertEquals(-1, call("ICommonAppDownloadCenterService", "queryDownloadStatus", "no-download", "none").asInt());
    }

    @Test
    public void customColumnsShowTheValuesOfTheirOwnProperty() throws Exception {
        String[] salesAndVip = personCompany();
        // Team takes ext1 and Floor ext2, but Floor comes first in the property order
        addProperties("{'name':'Team','type':1,'status':0,'orderNum':14,'hasEdit':1,'hasShow':1}",
                "{'name':'Floor','type':1,'status':0,'orderNum':13,'hasEdit':1,'hasShow':1}");
        // Alice's ext1 holds Red for Team and her ext2 holds 3F for Floor.
        ok(call("ImgStorePersonService", "add", json("{'name':'Alice','organizationIds':['" + salesAndVip[0] + "'],'ext1':'Red','ext2':'3F'}")));
        List<List<String>> sheet = export("add", "{'businessId':'" + companyId + "','excelMaxRows':1000,'hasContainImage':false}", 1).get("1_1.xlsx");
        // Headers follow orderNum, so Floor (13) comes before Team (14) even though Team uses the
        // lower ext slot.
        assertEquals(Arrays.asList("Floor", "Team"), sheet.get(0).subList(15, 17));
        // Each value sits under its own property's column, 3F under Floor and Red under Team,
        // rather than in ext1, ext2 order.
        assertEquals(Arrays.asList("3F", "Red"), row(sheet, "Alice").subList(15, 17));
    }

    @Test
    public void organizationAndLabelExport() throws Exception {
        String[] salesAndVip = personCompany();
        ok(call("ImgStorePersonService", "add", json("{'name':'Alice','organizationIds':['" + salesAndVip[0] + "'],'labelIds':['" + salesAndVip[1] + "']}")));
        // Row 1 is the first data row after the header; Sales appears with its id, type name Corp
        // and the values 1 and 0.
        List<String> sales = export("addOrgExport", "{'businessId':'" + companyId + "','excelMaxRows':1000}", 1).get("1_1.xlsx").get(1);
        assertEquals(Arrays.asList("Sales", salesAndVip[0], "Corp", "1", "0"), sales.subList(0, 5));
        List<String> vip = export("addLabelExport", "{'businessId':'" + companyId + "','excelMaxRows':1000}", 1).get("1_1.xlsx").get(1);
        assertEquals(Arrays.asList("VIP", salesAndVip[1]), vip.subList(0, 2));
        // Column 2 of the label row is not checked; columns 3 and 4 hold 1 and 0.
        assertEquals(Arrays.asList("1", "0"), vip.subList(3, 5));
    }

    @Test
    public void filePartUpload() throws Exception {
        // Starting an upload returns a descriptor with filePath and uploadId, which every later
        // part and the finish call repeat; the path keeps the .bin extension.
        JsonNode upload = call("ICommonAppFileManageService", "filePartInit", "notes.bin");
        assertTrue(upload.toString(), upload.path("filePath").asText().endsWith(".bin"));
        byte[] first = photo(40, 40, "png");
        byte[] second = "the second part".getBytes();
        Map<String, Object> part = new HashMap<>();
        part.put("filePath", upload.path("filePath").asText());
        part.put("uploadId", upload.path("uploadId").asText());
        part.put("fileName", "notes.bin");
        // Part 2 is sent before part 1, and the append returns the same descriptor that the init
        // returned.
        part.put("partNumber", 2);
        part.put("content", second);
        assertEquals(upload, call("ICommonAppFileManageService", "filePartAppend", part));
        part.put("partNumber", 1);
        part.put("content", first);
        call("ICommonAppFileManageService", "filePartAppend", part);
        // An uploadId the server does not know gets a null answer instead of an error.
        part.put("uploadId", "unknown");
        assertTrue(call("ICommonAppFileManageService", "filePartAppend", part).isNull());

        // A deep copy, so that adding fileSize and returnType leaves upload unchanged for the
        // later path comparison.
        ObjectNode finish = (ObjectNode) upload.deepCopy();
        // The total length of both parts, for example the 40x40 PNG's length plus the 15 bytes of
        // the text part.
        finish.put("fileSize", first.length + second.length);
        finish.put("returnType", 0);
        String path = call("ICommonAppFileManageService", "filePartFinish", finish).asText();
        assertEquals(upload.path("filePath").asText(), path);
        byte[] stored = download("PersonFileService", "download", path);
        // The stored file is ordered by partNumber, not by arrival: part 1's image bytes come
        // first, then the text.
        assertArrayEquals(first, Arrays.copyOf(stored, first.length));
        assertEquals("the second part", new String(stored, first.length, second.length));
        // A second finish of the same upload returns null.
        assertTrue(call("ICommonAppFileManageService", "filePartFinish", finish).isNull());
    }

    @Test
    public void commonStorage() throws Exception {
        String file = callFile("ICommonStorageService", "saveFile", null, "hello.txt", "hello".getBytes(), "hello.txt").asText();
        assertEquals("hello", new String(download("PersonFileService", "download", file)));
        byte[] photo = photo(60, 60, "jpg");
        String image = callFile("ICommonStorageService", "saveImg", null, "face.jpg", photo).asText();
        // The stored image path keeps the .jpg extension, and the image downloads back byte for
        // byte.
        assertTrue(image, image.endsWith(".jpg"));
        assertArrayEquals(photo, download("PersonFileService", "download", image));
        // The image URL ends with /file/ followed by the stored path.
        assertTrue(call("ICommonStorageService", "getImgUrl", image).asText().endsWith("/file/" + image));

        // the test parts are 1000 bytes, so this goes in several
        byte[] big = photo(300, 300, "png");
        // More than 3000 bytes means at least four 1000-byte parts, and they must be joined in
        // order for the download to match.
        assertTrue(big.length > 3000);
        String sharded = callFile("ICommonStorageService", "saveFileBySharding", null, "big.png", big, "big.png").asText();
        assertArrayEquals(big, download("PersonFileService", "download", sharded));

        assertTrue(call("ICommonStorageService", "deleteFile", file).asBoolean());
        // After the delete, the download returns a JSON body whose success is false instead of the
        // file bytes.
        assertFalse(objectMapper.readTree(download("PersonFileService", "download", file)).path("success").asBoolean());
    }
}
