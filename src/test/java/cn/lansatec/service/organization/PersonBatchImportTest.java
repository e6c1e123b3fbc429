/*
 * Builds a person import package from the downloaded template, uploads it, starts an
 * ImgPersonBatchService import and polls until the batch records a finish time. It then checks the
 * batch tally, the per-row details and the persons that were written. Each test starts from
 * personCompany(), and user names and system account ids carry a suffix taken from the company id.
 * Batch status 3 appears with mixed results and 4 with no rows; detail status 1 marks a written
 * row and 2 a refused one.
 */
package cn.lansatec.service.organization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PersonBatchImportTest extends ApiTestSupport {

    private final String suffix = companyId.substring(1, 7);

    @Before
    public void setUpCompany() throws Exception {
        personCompany();
    }

    /**
     * Fills the downloaded template with the rows (cells in its column order: name, user name, phone,
     * email, person code, organizations, labels, IC card no and type, register picture, welcome, show
     * picture, system account id), zips it with a face picture, submits it and waits for the import.
     */
    private JsonNode runImport(boolean withSheet, String... rows) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipInputStream template = new ZipInputStream(new ByteArrayInputStream(download("ImgStorePersonService", "downloadPersonTemplate")));
             ZipOutputStream out = new ZipOutputStream(zip)) {
            // With withSheet false the loop never starts, so the zip holds only the face picture.
            for (ZipEntry entry = template.getNextEntry(); withSheet && entry != null; entry = template.getNextEntry()) {
                if (entry.getName().endsWith(".xls")) {
                    try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(IOUtils.toByteArray(template)))) {
                        Sheet sheet = workbook.getSheetAt(0);
                        // Row index 3 of the template is removed, and the given rows are written
                        // from that index on.
                        sheet.removeRow(sheet.getRow(3));
                        for (int r = 0; r < rows.length; r++) {
                            Row row = sheet.createRow(3 + r);
                            // The limit -1 keeps trailing empty cells, and empty cells are never
                            // created, so "Bob|bob||||| VIP" fills only the name, the user name
                            // and the labels at index 6.
                            String[] cells = rows[r].split("\\|", -1);
                            for (int c = 0; c < cells.length; c++) {
                                if (!cells[c].isEmpty()) {
                                    row.createCell(c).setCellValue(cells[c]);
                                }
                            }
                        }
                        // Only the .xls entry is copied, under a new name; the template's other
                        // entries are dropped.
                        out.putNextEntry(new ZipEntry("import/persons.xls"));
                        workbook.write(out);
                    }
                }
            }
            // The picture always goes in beside the sheet, and a register picture cell of face.jpg
            // refers to it.
            out.putNextEntry(new ZipEntry("import/face.jpg"));
            out.write(photo(200, 240, "jpg"));
        }
        String path = ok(callFile("PersonFileService", "upload", "byte[]", "persons.zip", zip.toByteArray(), "persons.zip")).asText();
        ok(call("ImgPersonBatchService", "insert", json("{'filePath':'" + path + "'}")));
        JsonNode page = json("{'currentPage':1,'pageSize':1}");
        String id = ok(call("ImgPersonBatchService", "page", json("{}"), page)).path("datas").get(0).path("id").asText();
        // The batch is done once finishTime is a number; the row is then read again so that it
        // carries the final status, counts and remark.
        await(() -> ok(call("ImgPersonBatchService", "page", json("{}"), page)).path("datas").get(0).path("finishTime").isNumber());
        return ok(call("ImgPersonBatchService", "page", json("{}"), page)).path("datas").get(0);
    }

    private JsonNode details(JsonNode batch) throws Exception {
        return ok(call("ImgPersonBatchDetailService", "page", json("{'batchId':'" + batch.path("id").asText() + "'}"),
                json("{'currentPage':1,'pageSize':20}"))).path("datas");
    }

    /** The remark of the row of that person. */
    private String remark(JsonNode details, String personName) {
        for (JsonNode detail : details) {
            if (personName.equals(detail.path("personName").asText())) {
                // Status and remark are joined by a space, so a written row with an empty remark
                // reads "1 "; the method returns null when no row has that name.
                return detail.path("status").asInt() + " " + detail.path("remark").asText();
            }
        }
        return null;
    }

    @Test
    public void importWritesPersons() throws Exception {
        JsonNode batch = runImport(true,
                "Alice|alice" + suffix + "|13800000021|alice@example.com|A1|Sales|VIP|||face.jpg|||sys-" + suffix,
                "Bob|bob" + suffix + "||||| VIP",
                "Carol|carol" + suffix + "|12345|||Sales");
        // Two rows are written and the third is refused for its phone number, giving status 3 with
        // a tally of two written and one failed.
        assertEquals(3, batch.path("status").asInt());
        assertEquals(3, batch.path("totalCount").asInt());
        assertTrue(batch.path("remark").asText(), batch.path("remark").asText().contains("导入成功[2]条，失败[1]条"));
        JsonNode details = details(batch);
        assertEquals(3, details.size());
        assertEquals("1 ", remark(details, "Alice"));
        assertEquals("2 手机号码[12345]文件内手机号格式不正确", remark(details, "Carol"));

        JsonNode persons = ok(call("ImgStorePersonService", "listPerson", json("{}")));
        assertEquals(2, persons.size());
        // The test accepts either order of the two persons and picks the row named Alice.
        JsonNode alice = persons.get(persons.get(0).path("name").asText().equals("Alice") ? 0 : 1);
        assertEquals("[\"Sales\"]", alice.path("organizationNames").toString());
        assertEquals("[\"VIP\"]", alice.path("labelNames").toString());
        assertEquals("sys-" + suffix, alice.path("sysAccountId").asText());
        assertTrue(alice.path("imageId").isTextual());
    }

    @Test
    public void importChecks() throws Exception {
        String taken = "taken" + suffix;
        // Each of the first five rows breaks one rule, and the last two share a user name. The
        // Escape row puts ../face.jpg in the register picture column at index 9, which is reported
        // as missing or invalid even though face.jpg is in the zip.
        JsonNode details = details(runImport(true,
                "Code||||工号1|Sales",
                "User|用户甲||||Sales",
                "Mail|||bad@|||VIP",
                "Nowhere|||||Nowhere",
                "Escape|||||Sales||||../face.jpg",
                "First|" + taken + "||||Sales|||||||sys1" + suffix,
                "Second|" + taken + "||||Sales|||||||sys2" + suffix));
        assertEquals("2 工号[工号1]文件内工号格式不正确", remark(details, "Code"));
        assertEquals("2 用户名[用户甲]文件内用户名格式不正确", remark(details, "User"));
        assertEquals("2 邮箱[bad@]文件内邮箱格式不正确", remark(details, "Mail"));
        assertEquals("2 组织/标签至少二选一", remark(details, "Nowhere"));
        assertEquals("2 注册照不存在/无效", remark(details, "Escape"));
        // the account of the second person with a taken user name is refused, so that person is not written
        assertEquals(1, ok(call("ImgStorePersonService", "listPerson", json("{}"))).size());

        // An empty sheet ends the batch in status 4, and a package without a sheet gets its own
        // remark.
        JsonNode noRows = runImport(true);
        assertEquals(4, noRows.path("status").asInt());
        assertEquals("The batch import sheet holds no person rows", noRows.path("remark").asText());
        assertEquals("The batch import file holds no Excel sheet", runImport(false).path("remark").asText());
    }
}
