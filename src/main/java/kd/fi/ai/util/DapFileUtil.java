package kd.fi.ai.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Export and import of voucher templates as a packet: a zip file with one XML file per template,
 * written and read by the template converter.
 */
public final class DapFileUtil {

    private static final String ENTITY_TEMPLATE = "ai_vchtemplate";

    private static final String KEY_FILE_NAME = "fileName";

    private static final String KEY_ERROR = "error";

    private static final String KEY_WARNING = "warning";

    private static final String KEY_IMPORT_ERROR = "ERROR";

    /**
     * The working folder made last by this thread.
     */
    private static final ThreadLocal<String> LOCAL_PATH = new ThreadLocal<>();

    private DapFileUtil() {
    }

    /**
     * Makes a new working folder under the temporary folder and returns its path; the folder is
     * also the one {@link #genFileByLocalPath()} gives.
     */
    public static String genLocalPath() {
        // The random part gives every call its own folder.
        String path = System.getProperty("java.io.tmpdir") + File.separator + "ai_vchtemplate" + File.separator
                + UUID.randomUUID();
        LOCAL_PATH.set(path);
        return path;
    }

    /**
     * The working folder made last by {@link #genLocalPath()} (a new one when there is none),
     * created on disk.
     */
    public static File genFileByLocalPath() {
        String path = LOCAL_PATH.get();
        if (path == null) {
            path = genLocalPath();
        }
        File folder = new File(path);
        // mkdirs does nothing when the folder exists; its result is not checked.
        folder.mkdirs();
        return folder;
    }

    /**
     * Writes the templates into a zip packet in the folder. The result holds the packet's path
     * under "fileName", or a message under "error" (the export failed) or "warning" (a template
     * could not be exported).
     */
    public static Map<String, String> exportTemplate(String localPath, long[] templateIds) {
        Map<String, String> result = new HashMap<>(4);
        // With no ids, no file is written and only the warning is returned.
        if (templateIds == null || templateIds.length == 0) {
            result.put(KEY_WARNING, ResManager.loadKDString("请选择要导出的凭证模板。", "DapFileUtil_0", "fi-ai-common"));
            return result;
        }
        File folder = new File(localPath);
        folder.mkdirs();
        // The name changes only once a second; the per call folder keeps names apart.
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File zip = new File(folder, "vchtemplate_" + stamp + ".zip");
        MarshallingContext context = new MarshallingContext();
        List<String> notExported = new ArrayList<>();
        // Closing the stream writes the zip's directory. A failed export leaves the partial file
        // on disk.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), StandardCharsets.UTF_8)) {
            for (long id : templateIds) {
                DynamicObject template = BusinessDataServiceHelper.loadSingle(id, ENTITY_TEMPLATE);
                if (template == null || StringUtils.isBlank(template.getString("fxml"))) {
                    // A missing template is named by its id, and one without content by its
                    // number.
                    notExported.add(String.valueOf(template == null ? id : template.getString("number")));
                    continue;
                }
                Element element = (Element) context.marshall(ENTITY_TEMPLATE, ENTITY_TEMPLATE, template);
                Document document = DocumentHelper.createDocument(element);
                // The id is added because template numbers can repeat across orgs.
                out.putNextEntry(new ZipEntry(template.getString("number") + "_" + id + ".xml"));
                out.write(document.asXML().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        } catch (IOException | RuntimeException e) {
            result.put(KEY_ERROR, String.format(ResManager.loadKDString("导出凭证模板失败：%s", "DapFileUtil_1", "fi-ai-common"),
                    e.getMessage()));
            return result;
        }
        // The warning is returned instead of the file name, although the zip holds the other
        // templates.
        if (!notExported.isEmpty()) {
            result.put(KEY_WARNING, String.format(ResManager.loadKDString("凭证模板%s没有模板内容，不能导出。", "DapFileUtil_2",
                    "fi-ai-common"), notExported));
            return result;
        }
        result.put(KEY_FILE_NAME, zip.getAbsolutePath());
        return result;
    }

    /**
     * All bytes of the stream.
     */
    public static byte[] inputStreamToByteArray(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is read to its end and not closed. For a ZipInputStream that means only the
        // current entry is read, and the caller goes on to the next one.
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles gives null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            // If the file cannot be deleted now, deletion is left to JVM exit.
            file.deleteOnExit();
        }
    }

    /**
     * Reads the templates of a packet and saves them as templates of the org. A template whose
     * number the org already has is not imported. The messages of what failed are put under
     * "ERROR" of the given map, which is returned.
     */
    public static Map<String, String> inportVchZipfile(Long orgId, Map<String, String> result, ByteArrayInputStream in) {
        List<String> errors = new ArrayList<>();
        List<DynamicObject> templates = new ArrayList<>();
        UnmarshallingContext context = new UnmarshallingContext();
        // The converter reads an element's text as one node, so adjacent text is merged.
        SAXReader reader = new SAXReader();
        // Set before any file is parsed, together with the features below.
        reader.setMergeAdjacentText(true);
        try {
            // DOCTYPE declarations are refused and external entities are off, so a packet's XML
            // cannot pull in outside content. A parser without these features stops the import
            // before any file is read.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
        try (ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Only .xml entries are read, and the extension is matched in any case.
                if (entry.isDirectory() || !entry.getName().toLowerCase().endsWith(".xml")) {
                    continue;
                }
                String xml = new String(inputStreamToByteArray(zip), StandardCharsets.UTF_8);
                try {
                    Element root = reader.read(new StringReader(xml)).getRootElement();
                    DynamicObject template = (DynamicObject) context.unmarshall(ENTITY_TEMPLATE, root);
                    String number = template.getString("number");
                    // The number is checked only against this org's saved templates. Two files of
                    // one packet with the same number both reach the save.
                    if (QueryServiceHelper.exists(ENTITY_TEMPLATE, new QFilter[] { new QFilter("number", "=", number),
                            new QFilter("createorg", "=", orgId) })) {
                        errors.add(String.format(ResManager.loadKDString("凭证模板编码%s已存在。", "DapFileUtil_3", "fi-ai-common"),
                                number));
                        continue;
                    }
                    // Id 0 makes the save create a new template instead of writing over the
                    // exported one.
                    template.set("id", 0L);
                    template.set("createorg", orgId);
                    templates.add(template);
                } catch (DocumentException | RuntimeException e) {
                    errors.add(String.format(ResManager.loadKDString("文件%1$s不是有效的凭证模板：%2$s", "DapFileUtil_4",
                            "fi-ai-common"), entry.getName(), e.getMessage()));
                }
            }
        } catch (IOException | UncheckedIOException e) {
            errors.add(String.format(ResManager.loadKDString("读取凭证模板数据包失败：%s", "DapFileUtil_5", "fi-ai-common"),
                    e.getMessage()));
        }
        // The empty packet message is added only when nothing else was reported.
        if (templates.isEmpty() && errors.isEmpty()) {
            errors.add(ResManager.loadKDString("数据包中没有凭证模板。", "DapFileUtil_6", "fi-ai-common"));
        }
        if (!templates.isEmpty()) {
            // All templates go to one save, and its error and validation messages are added to the
            // others.
            OperationResult saved = OperationServiceHelper.executeOperate("save", ENTITY_TEMPLATE, templates.toArray(),
                    OperateOption.create());
            for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
                errors.add(info.getMessage());
            }
        }
        if (!errors.isEmpty()) {
            // The map passed in is changed. "ERROR" is set only when something failed, with one
            // message per line.
            result.put(KEY_IMPORT_ERROR, String.join("\n", errors));
        }
        return result;
    }
}
