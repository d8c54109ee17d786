/*
 * Imports a form's records from an uploaded file into the form's database table. save() stores the
 * upload under a random UUID name in the "form.export" directory and persists a StorageArea that
 * describes it. read() marks the area as importing and hands a Runnable to BackgroundExecutor.
 * That task either extracts a CSV (possibly from a zip) and runs importDataFromCSV, or unpacks a
 * four-entry package (meta, data, attachments, form definition) and runs importDataFromArea. The
 * path fields and form are mutable state shared across these steps: the task sets them before the
 * import methods read them, and per-row outcomes go to importLog until logFinish closes it.
 */
package com.ixsatec.platform.ext.form.export;

import au.com.bytecode.opencsv.CSVReader;

import com.ixsatec.platform.database.SequenceGenerator;
import com.ixsatec.platform.ext.exchange.upload.CSVLinesCounter;
import com.ixsatec.platform.ext.exchange.upload.MFDMD5Checker;
import com.ixsatec.platform.ext.exchange.upload.ZipCSVLinesCounter;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormCache;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemFinder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.FileUtil;
import com.twmacinta.util.MD5OutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tools.zip.ZipFile;

public class MFDReader {

    /**
     * Formats the creation and update time values that insertDataFromCSV writes. SimpleDateFormat
     * is not thread-safe, and this instance is shared by everything that uses this reader.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Target form. Its context supplies the transactions, the JDBC connection and the serializer.
     * createStorageArea replaces it with a fresh Form, and importDataFromArea or importDataFromCSV
     * replace it again with the created or loaded form.
     */
    private Form form;

    /**
     * Must be set before read(), which points it at a new log name. It then collects each failed
     * row and the final summary.
     */
    private ImportLog importLog;

    /**
     * When true, the unique-field existence queries are skipped, and every row goes straight to
     * the insert.
     */
    private boolean isForce;

    /**
     * Location of the stored upload. save() sets it, and the background task rebuilds it from the
     * export directory and the stored file name.
     */
    private String filePath;

    /**
     * Temporary file holding the package's meta entry. readForm deletes it, and so does the
     * processor's finally block.
     */
    private String metaPath;

    private String formPath;

    /**
     * File the rows are read from. It is the upload itself for a plain CSV, or an extracted
     * temporary copy for a zipped CSV or a package.
     */
    private String dataPath;

    /**
     * Temporary copy of the package's attachment archive, which insertData walks in step with the
     * data rows.
     */
    private String attachmentPath;

    /**
     * Only its own getter and setter touch this flag in this class.
     */
    private boolean isSuccess;

    private String userName;

    private String userID;

    /**
     * Applies only when importDataFromArea creates a new form. If true, the packaged label is kept
     * but made unique within the space. If false, label, description, ACL level and public flag
     * are copied from the current form.
     */
    private boolean isRestore = false;

    public boolean isRestore() {
        return isRestore;
    }

    public void setRestore(boolean isRestore) {
        this.isRestore = isRestore;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public boolean isForce() {
        return isForce;
    }

    public void setForce(boolean isForce) {
        this.isForce = isForce;
    }

    /**
     * Saves the stream and returns the persisted StorageArea. CSV uploads are line-counted from
     * startLine while they are written, zipped or not. Other uploads go through MFDMD5Checker.
     * Runtime exceptions propagate to the caller. Checked exceptions are printed and make the
     * method return null, so callers must handle a null result.
     */
    public StorageArea save(InputStream is, StorageArea sa, boolean isCsv, boolean isZip, int startLine) {
        try {

            String exportDir = SystemConfig.getInstance().getProperty("form.export");

            // 生成文件名
            filePath = exportDir + "/" + UUID.randomUUID().toString();

            // Stays 0 for package uploads, because only the CSV counters report a line count.
            int totalLines = 0;
            if (isCsv) {
                if (isZip) {
                    // 压缩csv文件
                    totalLines = ZipCSVLinesCounter.countAndSave(is, filePath, startLine);
                } else {
                    // 未压缩csv文件
                    totalLines = CSVLinesCounter.countAndSave(is, filePath, startLine, null);
                }
            } else {
                MFDMD5Checker.checkAndSave(is, filePath);
            }

            // 创建数据存储区域
            return createStorageArea(filePath, sa, isCsv, isZip, startLine, totalLines);

        } catch (Exception ex) {
            // Lets validation failures from the counters or the checker reach the caller with
            // their own message, instead of being swallowed.
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            } else {
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Moves the area into the running state and starts the import asynchronously. Status "0" and
     * the new log name are committed before the task is submitted. The area's context is closed in
     * finally whether or not submission succeeded. Any failure here is rolled back and rethrown as
     * ItemException.
     */
    public void read(StorageArea sa) {

        try {

            // "0" is the running marker. The import methods and createStorageArea set it to "100".
            sa.setImportStatus("0");
            sa.setLastLog(UUID.randomUUID().toString());

            // 更新导入状态
            updateStorageArea(sa);

            // The log file name equals the area's lastLog UUID, so the stored area identifies its
            // own log.
            importLog.setLogFile(sa.getLastLog());

            // userName and userID are captured from the fields at this moment and passed to the
            // task explicitly.
            BackgroundExecutor.execute(createProcessor(sa, this.userName, this.userID));

        } catch (Exception ex) {
            sa.getContext().rollback();
            ex.printStackTrace();
            throw new ItemException(ex.getLocalizedMessage(), ex);
        } finally {
            sa.getContext().close();
        }
    }

    /**
     * Reads the whole file as text, one "\n" per line, and deserializes it through the current
     * form's context serializer. form must therefore already have a context. On success it deletes
     * both the definition file and the meta file. Any exception is printed and returns null.
     */
    protected Form readForm(String path) {
        try {
            StringBuffer sb = new StringBuffer();
            BufferedReader br = new BufferedReader(new FileReader(path));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            br.close();
            Form newForm = null;
            newForm = (Form) form.getContext().getSerializer().deserialize(sb.toString());
            new File(path).delete();
            new File(metaPath).delete();
            return newForm;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Persists and commits at once, so the status change is visible before the caller's later
     * steps.
     */
    protected void updateStorageArea(StorageArea sa) {
        sa.getContext().update(sa);
        sa.getContext().commit();
    }

    /**
     * 检查文件头的合法性
     */
    protected Map<String, String> checkHeader(String[] header) {
        // 判断表头是否为空
        if (header == null) {
            throw new RuntimeException("无法找到表头");
        }

        // Kept in the original column order, only so that a blank name can be reported by its
        // position in the file.
        List headerList = Arrays.asList(header);

        Map<String, String> map = new HashMap<String, String>();

        // Sorting a copy puts equal names next to each other, while header keeps its order for the
        // index keys built below. Example: ["B","A","B"] sorts to ["A","B","B"], and i=1 finds the
        // repeated "B". The loop compares each name with the next one, up to the second-to-last.
        String[] cHeader = Arrays.copyOf(header, header.length);

        Arrays.sort(cHeader);

        // 检查字段名称是否为空或重复
        for (int i = 0; i < cHeader.length - 1; i++) {
            if (cHeader[i] == null || cHeader[i].trim().equals("")) {
                throw new RuntimeException("字段名称不能为空，位置" + headerList.indexOf(cHeader[i]));
            }
            if (cHeader[i].equals(cHeader[i + 1])) {
                throw new RuntimeException("字段名称不能重复：" + cHeader[i]);
            }
        }

        // 可匹配的字段：表单字段以及创建、更新信息字段
        List<String> labels = new ArrayList<String>();
        // Columns are matched by display label, not by internal field name. The six audit labels
        // added after the loop are always accepted as well.
        for (String fieldName : form.getFieldNames()) {
            labels.add(form.fieldLabel(fieldName));
        }
        labels.add("创建时间");
        labels.add("更新时间");
        labels.add("创建人");
        labels.add("更新人");
        labels.add("创建人ID");
        labels.add("更新人ID");

        // 建立匹配
        for (int i = 0; i < header.length; i++) {
            if (labels.contains(header[i])) {
                map.put("" + i, header[i]);
            }
        }

        // A header must match at least one label, otherwise the whole file is rejected.
        if (map.size() < 1) {
            throw new RuntimeException("未找到匹配字段");
        }

        return map;
    }

    /**
     * Replays a package's UTF-8 data CSV into the form's table using SQL text built per row.
     * Column 0 holds the record id. With generateId false the original ids are kept, and the
     * sequence is moved to the largest one at the end. With generateId true, each row gets the
     * next sequence value. A failed row is logged and skipped. An exception outside the per-row
     * insert ends the loop, and the totals are still logged.
     */
    protected void insertData(StorageArea sa, Connection con, String path, boolean generateId) {
        long maxId = 0;
        int scount = 0, fcount = 0;
        int count = 0;
        int pcount = 0;
        try {

            // With auto-commit on, each executeUpdate commits by itself. One bad row therefore
            // never undoes the rows already inserted.
            con.setAutoCommit(true);

            CSVReader cr = new CSVReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String[] row = null;
            Statement st = con.createStatement();

            String sql = null;

            // A template with ? placeholders, one per value in row order, which buildSql fills.
            String sqlTemplate = TableConstants.getInsertSql(form, generateId);

            // 检查特殊字段的格式问题
            List<String> attachments = form.getFileFields();
            List<String> fieldNames = form.getFieldNames();
            String attachmentDir = SystemConfig.getInstance().getProperty("crawl.base");
            // The attachment archive is read in step with the CSV. One entry is skipped here, each
            // row advances one more entry, and importAttachment consumes the files that follow.
            ZipInputStream zis = new ZipInputStream(new FileInputStream(attachmentPath));
            zis.getNextEntry();

            List<String> ufns = form.getUniqueFieldNames();

            while ((row = cr.readNext()) != null) {
                // 取得Id,如果不生成新Id,使用原来的Id插入
                long currentId = Long.parseLong(row[0]);
                // Only kept ids matter for the final sequence reset, so maxId is tracked only when
                // generateId is false.
                if (!generateId && maxId < currentId) {
                    maxId = currentId;
                }

                // 取得附件目录
                zis.getNextEntry();

                // 兼容无创建和更新，有创建人和更新人
                if (fieldNames.size() == row.length + 4) {
                    String[] rowtmp = new String[row.length + 4];
                    rowtmp[0] = row[0];
                    rowtmp[1] = row[1];
                    rowtmp[2] = row[2];
                    rowtmp[3] = sa.getCreatorname(); // 创建人
                    rowtmp[4] = sa.getCreatorname(); // 更新人
                    rowtmp[5] = sa.getCreatornum();
                    rowtmp[6] = sa.getCreatornum();
                    for (int i = 3; i < row.length; i++) {
                        rowtmp[i + 4] = row[i];
                    }
                    row = rowtmp;
                }

                // For each attachment field whose value starts with the attachment URL prefix,
                // only the file name is kept. The row's files are extracted into a new directory
                // under crawl.base/formId. The URL is then rebuilt from the form id and the
                // two-segment directory returned by importAttachment. Example:
                // ".../old/dir/doc.pdf" becomes prefix + formId + "/" + parent + "/doc.pdf".
                for (int i = 0; i < row.length; i++) {
                    if (attachments.contains(fieldNames.get(i - 0))) {
                        if (row[i] != null && row[i].startsWith("/magicflu/html/form/attachments")) {
                            row[i] = row[i].substring(row[i].lastIndexOf("/") + 1);
                            String parent = importAttachment(zis, attachmentDir + "/" + form.getId());
                            row[i] = "/magicflu/html/form/attachments/" + form.getId() + "/" + parent + "/" + row[i];
                        }
                    }
                }

                zis.closeEntry();

                // 生成ID
                if (generateId) {
                    // Replaces the packaged id with the table's next sequence value. This happens
                    // before buildSql, so the SQL carries the new id.
                    row[0] = "" + SequenceGenerator.next(TableConstants.tableName(form.getTableId()), "ID");
                }
                // 构造插入数据的sql
                sql = buildSql(sqlTemplate, row);

                // 根据唯一字段对数据是否已经存在进行判断
                // 如果数据已经存在，则不会导入
                if (!isForce && ufns.size() >= 1) {
                    boolean violation = false;
                    String csql = null;
                    String vValue = null;
                    for (String fn : ufns) {
                        int findex = fieldNames.indexOf(fn) + 3;
                        vValue = row[findex];
                        csql = TableConstants.getCheckUniqueSql(form, fn, vValue);
                        ResultSet rs = st.executeQuery(csql);
                        rs.next();
                        // 如果数据已经存在
                        if (rs.getInt(1) > 0) {
                            violation = true;
                            break;
                        }
                        rs.close();
                    }

                    // A duplicate counts as a failure, numbered scount+fcount in the log, and the
                    // row is skipped without an insert.
                    if (violation) {
                        // 记录导入失败的数据
                        fcount++;
                        importLog.log("第" + (scount + fcount) + "条数据导入失败：" + arrayToString(row));
                        importLog.log("失败原因：\"" + vValue + "\"已经存在");
                        continue;
                    }

                }

                try {
                    System.out.println(sql);
                    // An insert error is logged against this row only, and the loop continues with
                    // the next row.
                    st.executeUpdate(sql);
                    scount++;
                } catch (Exception e) {
                    e.printStackTrace();
                    fcount++;
                    importLog.log("第" + (scount + fcount) + "条数据导入失败：" + arrayToString(row));
                    importLog.log("失败原因：" + e.getLocalizedMessage());
                }

                // Tallies only the rows that reached the insert attempt, whether it succeeded or
                // failed.
                count++;
            }

            // 更新id的生成库
            if (!generateId) {
                // Sets the table's ID sequence to the largest original id seen, as an int.
                SequenceGenerator.set(TableConstants.tableName(form.getTableId()), "ID", (int) maxId);
            }
            st.close();
            cr.close();
            zis.closeEntry();
            zis.close();
        } catch (Exception ex) {
            // Any exception outside the per-row insert stops processing of the remaining rows.
            // finally still writes the summary and finishes the log.
            importLog.log("发生错误：" + ex.getLocalizedMessage());
            ex.printStackTrace();
        } finally {
            logFinish(scount + fcount, scount, fcount);
        }
    }

    /**
     * 用给定的值构成SQL语句
     * 
     * @param template: 使用?作为参数
     * @param values
     * @return
     */
    protected String buildSql(String template, String[] values) {
        // 如果value中含有?，那么将被替换成mf_%3F
        String sql = new String(template);
        // Fills placeholders strictly left to right, one value per ?. The value's own ? marks are
        // first swapped for the token mf_%3F, so later replaceFirst calls cannot hit them, and the
        // token is turned back into ? at the end. Example: template "values(?, '?')" with
        // {"5","a?b"} gives "values(5, 'a?b')".
        for (String value : values) {
            // Null or blank values become SQL NULL. If the placeholder is quoted ('?'), the quotes
            // are removed as well, so the column gets NULL rather than the text 'NULL'. This reads
            // the character before the ?, so the template must not start with a placeholder.
            if (value == null || value.trim().equals("")) {
                value = "NULL";
                int tindex = sql.indexOf("?");
                // 如果前一个字符是单引号，那么将'?'替换成NULL
                if (sql.charAt(tindex - 1) == '\'') {
                    sql = sql.replaceFirst("'\\?'", value);
                } else {
                    sql = sql.replaceFirst("\\?", value);
                }
            } else {
                // Single quotes are doubled so the value stays inside its SQL string literal.
                value = value.replaceAll("\\?", "mf_%3F");
                // 转义单引号，防止破坏SQL语句
                value = value.replace("'", "''");
                // quoteReplacement makes any $ or \ in the value literal text, instead of a group
                // reference for replaceFirst.
                sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(value));
            }
        }
        return sql.replaceAll("mf_%3F", "?");
    }

    /**
     * Imports a user CSV, read with the platform default charset, into an existing form. Lines up
     * to startLine are skipped, and the last of them is the header. Missing audit columns are
     * added, and dropdown, checkbox and tree values are converted to ids. Each row gets a new
     * sequence id placed first. Row failures are logged and counted, and any other exception ends
     * the import with a summary.
     */
    protected void insertDataFromCSV(StorageArea sa, Connection con, String path, String userName, String userID) {
        int scount = 0, fcount = 0;

        try {
            con.setAutoCommit(true);

            CSVReader cr = new CSVReader(new InputStreamReader(new FileInputStream(path)));
            String[] row = null;
            Statement st = con.createStatement();

            List<String> ufns = form.getUniqueFieldNames();

            // 读取表头
            // 读到开始行为止，最后读取的一行作为表头
            String[] head = null;
            for (int i = 0; i < sa.getStartLine(); i++) {
                head = cr.readNext();
            }

            List<String> headList = Arrays.asList(head);

            // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and add
            // would fail.
            List<String> arrayList = new ArrayList<String>();

            for (String str : headList) {
                arrayList.add(str);
            }

            // Counts the audit labels appended to the header. Each data row is padded with that
            // many nulls so its indexes line up with headList. Example: a 4-column header missing
            // all six labels grows to 10 columns, and each 4-value row grows to 10.
            int appendRow = 0;

            if (!arrayList.contains("创建时间")) {
                arrayList.add("创建时间");
                appendRow++;
            }
            if (!arrayList.contains("更新时间")) {
                arrayList.add("更新时间");
                appendRow++;
            }
            if (!arrayList.contains("创建人")) {
                arrayList.add("创建人");
                appendRow++;
            }
            if (!arrayList.contains("更新人")) {
                arrayList.add("更新人");
                appendRow++;
            }
            if (!arrayList.contains("创建人ID")) {
                arrayList.add("创建人ID");
                appendRow++;
            }
            if (!arrayList.contains("更新人ID")) {
                arrayList.add("更新人ID");
                appendRow++;
            }

            headList = arrayList;

            // 检查字段映射
            Map<String, String> validHead = checkHeader(headList.toArray(new String[0]));
            // Lists the matched labels in column order. The insert template is built from this
            // list, so its placeholders follow the same order in which values is filled below.
            String[] validHeadArray = new String[validHead.size()];
            int vindex = 0;
            for (int i = 0; i < headList.size(); i++) {
                String value = validHead.get(i + "");
                if (value != null) {
                    validHeadArray[vindex++] = value;
                }
            }

            String sqlTemplate = TableConstants.getInsertSql(form, validHeadArray);

            while ((row = cr.readNext()) != null) {
                String fieldName = null;
                String fieldType = null;

                // 数据处理
                // 如果是checkbox,用逗号分隔,逐个转换成选项Id
                // 如果是dropdown,转换成选项Id
                // 如果是tree,转换成节点Id
                // 其他直接插入

                int counter = 0;
                // Padding slots stay null. They only hold positions for the appended audit labels,
                // whose values come from the clock and the user, not the file.
                String[] newRow = new String[row.length + appendRow];

                System.arraycopy(row, 0, newRow, 0, row.length);

                row = newRow;

                boolean preprocess = true;
                // values is filled only for matched columns, in column order, using counter. It
                // therefore lines up with validHeadArray.
                String[] values = new String[validHeadArray.length];
                for (int i = 0; i < row.length; i++) {
                    String fieldLabel = validHead.get(i + "");
                    if (fieldLabel == null) {
                        continue;
                    }
                    // Audit columns always get the current time or the importing user's name and
                    // ID, even if the file supplied its own values.
                    if (fieldLabel.equals("创建时间") || fieldLabel.equals("更新时间")) {
                        Date currentTime = new Date();
                        values[counter++] = sdf.format(currentTime);
                        continue;
                    }
                    if (fieldLabel.equals("创建人") || fieldLabel.equals("更新人")) {
                        values[counter++] = userName;
                        continue;
                    }
                    if (fieldLabel.equals("创建人ID") || fieldLabel.equals("更新人ID")) {
                        values[counter++] = userID;
                        continue;
                    }
                    // The field is looked up by the header label at the same index. This is why
                    // rows were padded to headList's length.
                    fieldName = form.fieldNameByLabel(headList.get(i));
                    fieldType = form.fieldType(fieldName);
                    // 下拉框，输入字段是显示值，需要转换成数据库值
                    if ("dropdown_list".equals(fieldType)) {
                        // 空或为null，直接插入
                        if (row[i] == null || row[i].trim().equals("")) {
                            values[counter++] = row[i];
                            continue;
                        }
                        // 从选项里找到对应值的key
                        Integer optionId = form.dropdownOptionId(fieldName, row[i]);
                        // 如果无法在选项中找到给定值，那么退出
                        if (optionId == null) {
                            fcount++;
                            importLog.log("第" + (scount + fcount) + "条数据导入失败：" + arrayToString(row));
                            importLog.log("失败原因：\"" + row[i] + "\"无法在下拉列表中找到对应值");
                            preprocess = false;
                            break;
                        }

                        values[counter++] = optionId.toString();
                    } else if ("checkbox".equals(fieldType)) {
                        if (row[i] == null || row[i].trim().equals("")) {
                            values[counter++] = row[i];
                            continue;
                        }
                        // Each comma-separated label maps to an option id, and the ids are
                        // rejoined with commas. Example: "Red,Blue" with ids 3 and 7 gives "3,7".
                        // One unknown label fails the row.
                        String parts[] = row[i].split(",");
                        StringBuffer sb = new StringBuffer();
                        boolean error = false;
                        for (String part : parts) {
                            Integer optionId = form.dropdownOptionId(fieldName, part);
                            if (optionId == null) {
                                // 如果无法在选项中找到给定值，那么退出
                                fcount++;
                                importLog.log("第" + (scount + fcount) + "条数据导入失败：" + arrayToString(row));
                                importLog.log("失败原因：\"" + row[i] + "\"无法在复选框中找到对应值");
                                error = true;
                                preprocess = false;
                                break;
                            } else {
                                sb.append(optionId + ",");
                            }
                        }
                        if (error) {
                            break;
                        } else {
                            String val = sb.toString();
                            if (val.endsWith(",")) {
                                val = val.substring(0, val.length() - 1);
                            }
                            values[counter++] = val;
                        }
                    } else if ("tree".equals(fieldType)) {
                        if (row[i] == null || row[i].trim().equals("")) {
                            values[counter++] = row[i];
                            continue;
                        }
                        // Tree cells must name an existing node, which is stored as its node id.
                        String nodeId = form.treeNodeId(fieldName, row[i]);
                        // 如果无法在选项中找到给定值，那么退出
                        if (nodeId == null) {
                            fcount++;
                            importLog.log("第" + (scount + fcount) + "条数据导入失败：" + arrayToString(row));
                            importLog.log("失败原因：\"" + row[i] + "\"无法树中找到对应值");
                            preprocess = false;
                            break;
                        }

                        values[counter++] = nodeId;
                    } else {
                        // 其他情况，直接插入
                        values[counter++] = row[i];
                    }
                }

                // Rows that failed conversion were already counted and logged, so nothing more is
                // done with them.
                if (!preprocess) {
                    preprocess = true;
                    continue;
                }

                // The template expects the id first, so the values shift right by one. The
                // sequence value is drawn before the uniqueness check, so a rejected row still
                // advances the sequence.
                String[] newvalues = new String[values.length + 1];
                // 往后移一位，填充ID
                System.arraycopy(values, 0, newvalues, 1, values.length);
                newvalues[0] = "" + SequenceGenerator.next(TableConstants.tableName(form.getTableId()), "ID");
                values = newvalues;
                String sql = buildSql(sqlTemplate, values);

                // 根据唯一字段对数据是否已经存在进行判断
                if (!isForce && ufns.size() >= 1) {
                    boolean violation = false;
                    String csql = null;
                    String vValue = null;
                    for (String fn : ufns) {
                        // Unique fields are found by label in the header. A field absent from the
                        // file is not checked, and the raw cell text is what gets queried.
                        int findex = headList.indexOf(form.fieldLabel(fn));
                        if (findex < 0) {
                            continue;
                        }
                        vValue = row[findex];
                        csql = TableConstants.getCheckUniqueSql(form, fn, vValue);
                        ResultSet rs = st.executeQuery(csql);
                        rs.next();
                        // 如果数据已经存在
                        if (rs.getInt(1) > 0) {
                            violation = true;
                            break;
                        }
                        rs.close();
                    }

                    if (violation) {
                        // 记录导入失败的数据
                        fcount++;
                        importLog.log("第" + (scount + fcount) + "条数据导入失败：" + arrayToString(row));
                        importLog.log("失败原因：\"" + vValue + "\"已经存在");
                        continue;
                    }

                    try {
                        st.executeUpdate(sql);
                        scount++;
                    } catch (Exception e) {
                        fcount++;
                        importLog.log("第" + (scount + fcount) + "条数据导入失败：" + arrayToString(row));
                        importLog.log("失败原因：" + e.getLocalizedMessage());
                    }

                } else {
                    // Without uniqueness checks every row goes straight to the insert, with the
                    // same per-row error handling.
                    try {
                        st.executeUpdate(sql);
                        scount++;
                    } catch (Exception e) {
                        fcount++;
                        importLog.log("第" + (scount + fcount) + "条数据导入失败：" + arrayToString(row));
                        importLog.log("失败原因：" + e.getLocalizedMessage());
                    }
                }
            }
            st.close();
            cr.close();

            // For a zipped upload, path is an extracted temporary copy and can be removed once it
            // has been read.
            if (sa.isZip()) {
                new File(path).delete();
            }

        } catch (Exception ex) {
            importLog.log("发生错误：" + ex.getLocalizedMessage());
            ex.printStackTrace();
        } finally {
            logFinish(scount + fcount, scount, fcount);
        }
    }

    /**
     * Writes the total, success and failure lines, then finishes the log. Callers pass successes
     * plus failures as the total. The import methods call it with zeros only when nothing else
     * finished the log.
     */
    protected void logFinish(int totalCount, int scount, int fcount) {
        importLog.log("本次一共处理" + totalCount + "条记录");
        importLog.log("成功导入" + scount + "条记录");
        importLog.log(fcount + "条记录导入失败");
        importLog.finishLogging();
    }

    /**
     * Each cell is followed by two spaces, including the last one. A null cell prints as "null".
     */
    protected String arrayToString(String[] row) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < row.length; i++) {
            sb.append(row[i] + "  ");
        }
        return sb.toString();
    }

    /**
     * Creates parent if needed and asks FileUtil for a new directory inside it. It then copies
     * archive entries there by bare file name until a directory entry or the end of the archive.
     * One entry is consumed before the loop starts. It returns the directory's last two path
     * segments, or null if any exception occurs.
     */
    protected String importAttachment(ZipInputStream zis, String parent) {
        try {
            new File(parent).mkdirs();
            String fileDir = FileUtil.createFileDir(parent);
            ZipEntry ze = zis.getNextEntry();
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    zis.closeEntry();
                    break;
                }
                String fileName = ze.getName();

                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);

                FileOutputStream fos = new FileOutputStream(fileDir + "/" + fileName);
                byte data[] = new byte[8192];
                int len = -1;
                // read returns -1 at the end of the current entry, not the end of the archive, so
                // each file's data stops at its own boundary.
                while ((len = zis.read(data, 0, 8192)) > -1) {
                    fos.write(data, 0, len);
                }
                fos.close();
                zis.closeEntry();
            }
            zis.closeEntry();
            // Example: a fileDir of "/base/12/ab/cd" returns "ab/cd". The directory path must have
            // at least two segments.
            String[] parts = fileDir.split("/");
            int length = parts.length;
            return parts[length - 2] + "/" + parts[length - 1];
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    protected StorageArea createStorageArea(String filePath, StorageArea sa, boolean isCsv, boolean isZip,
            int startLine, int totalLines) {

        // This new Form is stored on the area, and later steps replace it with the created or
        // loaded form.
        this.form = new Form();
        this.form.setId("");

        // 记录导入表单
        sa.setForm(form);

        // 记录是否CSV格式
        sa.setCsv(isCsv);

        // 记录是否zip格式
        sa.setZip(isZip);

        // 记录开始行
        sa.setStartLine(startLine);

        // 记录总行数
        sa.setTotalLines(totalLines);

        // 名称
        if (sa.getDesc() == null || sa.getDesc().trim().length() == 0
                || sa.getDesc().startsWith(
                        MessageBundle.getMessage("importe.enterTip", TransactionContext.getCurrentI18N()))) {
            // When no real description was entered, the area is named with the localized data-file
            // label plus a timestamp down to the second.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String fileName = MessageBundle.getMessage("importe.datafile", TransactionContext.getCurrentI18N());
            fileName = fileName + "_" + sdf.format(new Date());
            sa.setDesc(fileName);
        }

        // "100" is the idle state, which read() switches to "0" while an import runs.
        sa.setImportStatus("100");
        sa.setStatus("100");

        // 记录文件大小
        long fileLength = new File(filePath).length() / 1024;
        if (fileLength < 1) {
            sa.setFileSize(new File(filePath).length() + MessageBundle.getMessage("bytes", TransactionContext
                    .getCurrentI18N()));
        } else {
            sa.setFileSize(fileLength + "K");
        }

        // 记录文件名称
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        sa.setFile(fileName);

        try {
            sa.getContext().beginTransaction();
            sa = (StorageArea) sa.getContext().create(sa);
            sa.getContext().commit();
            return sa;
        } catch (Exception ex) {
            sa.getContext().rollback();
            // On a failed insert the stored upload is deleted, so no file is left without an area
            // record.
            new File(filePath).delete();
            throw new ItemException(ex.getLocalizedMessage(), ex);
        } finally {
            sa.getContext().close();
        }
    }

    /**
     * Imports a package. If the current form has a null id, a new form is created from the
     * packaged definition and the rows keep their original ids. Otherwise the existing form is
     * loaded, locked and compared with the packaged one, and the rows get new ids. Whatever
     * happens, finally restores status "100", unlocks, commits and closes the context, and makes
     * sure the log is finished.
     */
    public void importDataFromArea(StorageArea sa, String userName, String userID) {

        try {
            Form newForm = readForm(formPath);
            newForm.setSpaceId(sa.getSpaceId());

            form.getContext().beginTransaction();

            if (form.getId() == null) {
                if (isRestore) {
                    String formLabel = newForm.getLabel();
                    ItemFinder ifinder = form.getContext().getFinder();
                    URIInstance instance = new URIInstance();
                    // Commas, pipes and parentheses are removed so the label can sit inside the bq
                    // query. Candidates are then the original label plus 1, 2, ... until no form
                    // in the space uses one. Example: if "Orders" exists, "Orders1" is tried next,
                    // then "Orders2".
                    formLabel = formLabel.replaceAll("[,|\\(|\\)]", "");
                    instance.setUri("start=0&limit=1&bq=(label,eq," + formLabel + ")");
                    instance.getParams().put("spaceId", sa.getSpaceId());
                    ItemFeed ifeed = ifinder.find(instance);
                    int counter = 1;
                    while (ifeed.getTotalCount() > 0) {
                        formLabel = newForm.getLabel() + counter++;
                        instance.setUri("start=0&limit=1&bq=(label,eq," + formLabel + ")");
                        instance.getParams().put("spaceId", sa.getSpaceId());
                        ifeed = ifinder.find(instance);
                    }
                    newForm.setLabel(formLabel);
                } else {
                    newForm.setLabel(form.getLabel());
                    newForm.setDesc(form.getDesc());
                    newForm.setAclLevel(form.getAclLevel());
                    newForm.setPublick(form.getPublick());
                }

                // The new form starts locked, and the importing user is recorded as its creator
                // and updater.
                newForm.setLock(1);
                newForm.setCreatorname(userName);
                newForm.setCreatornum(userID);
                newForm.setUpdatorname(userName);
                newForm.setUpdatornum(userID);
                form = (Form) form.getContext().create(newForm);
                // 表单不存在，创建表单，然后将数据插入进去

                // 使用原有数据的Id插入数据
                Connection con = form.getContext().createConnection();
                insertData(sa, con, dataPath, false);
            } else {
                // 当前空间已经存在该表单，比较两个表单是否一致，并进行锁定和数据更新
                form = (Form) form.getContext().load(form);

                // 加锁
                form.getContext().lock(form);
                // The lock is committed at once, before the comparison and the row inserts.
                form.getContext().commit();

                // isIdentical has already logged the first mismatch. Returning here still runs
                // finally, which logs a zero summary because no rows were processed.
                if (!isIdentical(form, newForm, importLog)) {
                    return;
                }

                // 使用新Id插入数据
                Connection con = form.getContext().createConnection();
                insertData(sa, con, dataPath, true);
            }

            form.getContext().commit();

        } catch (Exception ex) {
            ex.printStackTrace();
            form.getContext().rollback();
            throw new ItemException(ex.getLocalizedMessage(), ex);
        } finally {
            // Runs on success, on mismatch and on failure alike, so the area never stays in the
            // running state "0".
            sa.setImportStatus("100");
            // 更新导入状态
            updateStorageArea(sa);
            form.getContext().unlock(form);
            form.getContext().commit();
            form.getContext().close();
            if (!importLog.isFinish())
                logFinish(0, 0, 0);
        }
    }

    /**
     * Imports a user CSV into an existing form, whose id must be set. The form is loaded and
     * locked, the lock is committed, and a new transaction wraps the row inserts. finally always
     * resets the area status, unlocks the form and finishes the log.
     */
    public void importDataFromCSV(StorageArea sa, String userName, String userID) {

        try {

            if (form.getId() == null) {
                throw new RuntimeException("必须指定要导入的表单");
            }

            form = (Form) form.getContext().load(form);
            form.getContext().lock(form);
            form.getContext().commit();

            form.getContext().beginTransaction();

            Connection con = form.getContext().createConnection();

            insertDataFromCSV(sa, con, dataPath, userName, userID);

            form.getContext().commit();

        } catch (Exception ex) {
            ex.printStackTrace();
            form.getContext().rollback();
            throw new ItemException(ex.getLocalizedMessage(), ex);
        } finally {
            sa.setImportStatus("100");
            // 更新导入状态
            updateStorageArea(sa);
            form.getContext().unlock(form);
            form.getContext().commit();
            form.getContext().close();

            if (!importLog.isFinish())
                logFinish(0, 0, 0);
        }
    }

    /**
     * Copies the stream into a new file in 8 KB chunks. The input is not closed, so a
     * ZipInputStream can continue to its next entry. Errors are only printed.
     */
    protected void writeFile(InputStream is, String path) {
        try {
            FileOutputStream fos = new FileOutputStream(path);
            byte data[] = new byte[8192];
            int len = -1;
            while ((len = is.read(data, 0, 8192)) > -1) {
                fos.write(data, 0, len);
            }
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 将文件保存到指定路径 同时判断该文件是否为zip文件，如果是，则不额外处理 如果不是，因为是mfd文件，因此前32个字节是MD5
     * 因此对整个后面的文件作MD5校验计算，如果不相等，则有问题
     * 
     * @param is
     * @param path
     */
    protected void writeMainFile(InputStream is, String path, boolean checkMD5) {
        // With checkMD5, the first 32 bytes are treated as a hex MD5 string. If they instead start
        // with the zip local-header signature "PK\3\4", they are written back and the rest is
        // copied unchecked. Otherwise the remaining bytes are hashed as they are written.
        try {
            String shash = "";

            FileOutputStream fos = new FileOutputStream(path);

            // 检查MD5
            if (checkMD5) {
                byte[] hash = new byte[32];
                is.read(hash, 0, 32);

                // 判断是否zip文件
                if (hash[0] == 'P' && hash[1] == 'K' && hash[2] == 0x3 && hash[3] == 0x4) {
                    fos.write(hash, 0, 32);
                    byte data[] = new byte[8192];
                    int len = -1;
                    while ((len = is.read(data, 0, 8192)) > -1) {
                        fos.write(data, 0, len);
                    }
                    fos.close();
                    return;
                } else {
                    shash = new String(hash);
                }
            }

            MD5OutputStream mos = new MD5OutputStream(fos);
            byte data[] = new byte[8192];
            int len = -1;
            while ((len = is.read(data, 0, 8192)) > -1) {
                mos.write(data, 0, len);
            }
            fos.close();

            // The stored digest text must equal the hex digest of everything after it. A mismatch
            // throws ItemException, and other failures are wrapped in RuntimeException.
            if (checkMD5 && !shash.equals(mos.getMD5().asHex())) {
                throw new ItemException("文件不完整或被损坏");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex instanceof ItemException)
                throw (ItemException) ex;
            else
                throw new RuntimeException(ex);
        }
    }

    /**
     * 比较两个Form是否一致
     */
    protected boolean isIdentical(Form form1, Form form2, ImportLog logger) {
        // Compares the field lists position by position and returns false at the first difference,
        // after logging it. Names and types must match everywhere. Text, multiline and URL fields
        // also compare maxlen. Number fields compare pointnum, maxvalue and minvalue. Dropdowns
        // compare their option labels.
        List<String> list1 = form1.getFieldNames();
        List<String> list2 = form2.getFieldNames();
        // 比较字段数量
        if (list1.size() != list2.size()) {
            logger.log("表单字段数量不一致: " + form1.getLabel() + "(" + list1.size() + ") --->> " + form2.getLabel() + "("
                    + list2.size() + ")");
            return false;
        }

        String fieldName1, fieldName2;
        // 逐个比较字段
        for (int i = 0; i < list1.size(); i++) {
            fieldName1 = list1.get(i);
            fieldName2 = list2.get(i);
            // 检查字段名称是否一致
            String fieldLabel1 = form1.fieldLabel(fieldName1);
            String fieldLabel2 = form2.fieldLabel(fieldName2);
            if (!fieldName1.equals(fieldName2)) {
                logger.log("字段标识不一致: " + fieldLabel1 + "(" + fieldName1 + ") --->> " + fieldLabel2 + "(" + fieldName2
                        + ")");
                return false;
            }
            String fieldType1 = form1.fieldType(fieldName1);
            String fieldType2 = form2.fieldType(fieldName2);
            // 类型不一致
            if (!fieldType1.equals(fieldType2)) {
                logger.log("字段类型不一致: " + fieldLabel1 + "(" + fieldType1 + ") --->> " + fieldLabel2 + "(" + fieldType2
                        + ")");
                return false;
            }
            // 最大长度不一致
            if (fieldType1.equals("text") || fieldType1.equals("multiline_text") || fieldType1.equals("url")) {
                String maxlen1 = form1.fieldAttr(fieldName1, "maxlen");
                String maxlen2 = form2.fieldAttr(fieldName2, "maxlen");
                if (!maxlen1.equals(maxlen2)) {
                    logger
                            .log("字段最大长度不一致: " + fieldLabel1 + "(" + maxlen1 + ") --->> " + fieldLabel2 + "("
                                    + maxlen2 + ")");
                    return false;
                }
            } else if (fieldType1.equals("number")) {
                // 有效数不一致
                String pn1 = form1.fieldAttr(fieldName1, "pointnum");
                String pn2 = form2.fieldAttr(fieldName2, "pointnum");
                if (!pn1.equals(pn2)) {
                    logger.log("字段有效数字不一致: " + fieldLabel1 + "(" + pn1 + ") --->> " + fieldLabel2 + "(" + pn2 + ")");
                    return false;
                }
                // 最大值不一致
                String maxvalue1 = form1.fieldAttr(fieldName1, "maxvalue");
                String maxvalue2 = form2.fieldAttr(fieldName2, "maxvalue");
                if (!maxvalue1.equals(maxvalue2)) {
                    logger.log("字段允许最大值不一致: " + fieldLabel1 + "(" + maxvalue1 + ") --->> " + fieldLabel2 + "("
                            + maxvalue2 + ")");
                    return false;
                }
                // 最小值不一致
                String minvalue1 = form1.fieldAttr(fieldName1, "minvalue");
                String minvalue2 = form2.fieldAttr(fieldName2, "minvalue");
                if (!minvalue1.equals(minvalue2)) {
                    logger.log("字段允许最小值不一致: " + fieldLabel1 + "(" + minvalue1 + ") --->> " + fieldLabel2 + "("
                            + minvalue2 + ")");
                    return false;
                }
            } else if (fieldType1.equals("dropdown_list")) {
                // 下拉框需要比较所有选项
                Map<Integer, String> options1 = form1.dropdownOptions(fieldName1);
                Map<Integer, String> options2 = form2.dropdownOptions(fieldName2);
                String value1, value2;
                // Only form1's option keys are checked. Example: {1:"A",2:"B"} against
                // {1:"A",2:"C"} fails at key 2, while an option present only in form2 passes.
                for (Integer key : options1.keySet()) {
                    value1 = options1.get(key);
                    value2 = options2.get(key);
                    if (!value1.equals(value2)) {
                        logger.log("选项值不一致: " + fieldLabel1 + "(" + key + ", " + value1 + ")" + " --->> " + fieldLabel2
                                + "(" + key + ", " + value2 + ")");
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * The returned task runs off the caller's thread. It writes the shared path fields before
     * calling the import methods that read them.
     */
    protected Runnable createProcessor(StorageArea sa, String userName, String userID) {
        // 加上该信息，是为了记录谁导入的数据
        Runnable r = new Runnable() {
            public void run() {
                try {
                    String exportDir = SystemConfig.getInstance().getProperty("form.export");
                    // The path is rebuilt from the configured directory, so the task depends only
                    // on the stored file name.
                    filePath = exportDir + "/" + sa.getFile();
                    // 如果是CSV格式,直接从csv文件获取数据
                    if (sa.isCsv()) {
                        dataPath = filePath;
                        // For a zipped CSV, the first non-directory entry is extracted to a
                        // temporary file, which replaces dataPath. Any further entries are
                        // ignored.
                        if (sa.isZip()) {
                            ZipFile zf = new ZipFile(filePath);
                            Enumeration e = zf.getEntries();
                            while (e.hasMoreElements()) {
                                org.apache.tools.zip.ZipEntry ze = (org.apache.tools.zip.ZipEntry) e.nextElement();
                                if (!ze.isDirectory()) {
                                    dataPath = exportDir + "/" + UUID.randomUUID().toString();
                                    writeFile(zf.getInputStream(ze), dataPath);
                                    break;
                                }
                            }
                        }
                        importDataFromCSV(sa, userName, userID);
                    } else {
                        // 依次解出meta、数据、附件及表单文件
                        ZipInputStream zis = new ZipInputStream(new FileInputStream(filePath));
                        ZipEntry ze = zis.getNextEntry();
                        metaPath = exportDir + "/" + UUID.randomUUID().toString();

                        writeFile(zis, metaPath);
                        zis.closeEntry();

                        ze = zis.getNextEntry();
                        dataPath = exportDir + "/" + UUID.randomUUID().toString();
                        writeFile(zis, dataPath);
                        zis.closeEntry();

                        ze = zis.getNextEntry();
                        attachmentPath = exportDir + "/" + UUID.randomUUID().toString();
                        writeFile(zis, attachmentPath);
                        zis.closeEntry();

                        ze = zis.getNextEntry();
                        formPath = exportDir + "/" + UUID.randomUUID().toString();
                        writeFile(zis, formPath);
                        zis.closeEntry();
                        zis.close();

                        importDataFromArea(sa, userName, userID);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new ItemException(ex.getLocalizedMessage(), ex);
                } finally {
                    // 有修改表单或导入数据，都需要清空该Form缓存
                    FormCache.put(form.getId(), null);
                    if (sa.isCsv()) {
                        if (sa.isZip()) {
                            new File(dataPath).delete();
                        }
                    } else {
                        new File(dataPath).delete();
                        new File(attachmentPath).delete();
                        new File(metaPath).delete();
                        new File(formPath).delete();
                    }
                }
            }
        };
        return r;
    }
}
