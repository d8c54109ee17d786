/*
 * Imports web-page snapshot files for imported records, using a resource archive that is nested
 * inside the main import stream. extractResource copies the current zip entry to a temporary file.
 * start opens that file as a ZipFile and finds which import column holds the snapshot path.
 * importResource then runs once per row: it rewrites that row's stored HTML file in place, with an
 * ImportHtmlVisitor that shares the opened archive. finish closes the archive and deletes the
 * temporary file, so the calls must run in that order, after setSourceForm, setTargetForm and
 * setValidHead.
 */
package com.ixsatec.platform.ext.form.crawl.exchange;

import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.exchange.Progress;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.crawl.ImportHtmlVisitor;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import org.apache.tools.zip.ZipFile;
import org.htmlparser.Parser;
import org.htmlparser.util.NodeList;

/**
 * 网页快照数据导入器.
 */
public class ResourceImporter
{
    private Form sourceForm;

    private Form targetForm;
    
    /**
     * Temporary archive location: set by extractResource, opened by start, deleted by finish.
     */
    private String resourcePath;
    
    /**
     * Column labels of the import rows, in column order; null entries mark unmapped columns but
     * still take up a position.
     */
    private String[] validHead;
    
    private Logger logger;
    
    public Form getTargetForm()
    {
        return targetForm;
    }

    public void setTargetForm(Form targetForm)
    {
        this.targetForm = targetForm;
    }

    /**
     * Stays -1 until start runs getWebpage2Index; if no column matches, it becomes
     * validHead.length, and then the array lookup in importResource throws and is only printed.
     */
    private int webpage2Index = -1;

    private String webpage2FieldName;

    /**
     * Opened once in start and handed to every visitor created by importResource.
     */
    private ZipFile zipFile = null;

    public Logger getLogger()
    {
        return logger;
    }

    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Only the entry after the stream's current position is read; exceptions are printed, not
     * rethrown, so resourcePath may be set even when the copy failed.
     */
    public void extractResource(ZipInputStream zis, Progress progress)
    {
        try
        {
            progress.setStatus("开始提取网页快照数据...");
            // A random UUID name gives each import its own temporary file under temp.path.
            resourcePath= SystemConfig.getInstance().getProperty("temp.path") + "/"
            + UUID.randomUUID().toString();
            // ZipInputStream.read returns -1 at the end of the current entry, so writeFile copies
            // exactly this one entry.
            zis.getNextEntry();
            writeFile(zis, resourcePath);
            zis.closeEntry();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public Form getSourceForm()
    {
        return sourceForm;
    }

    public void setSourceForm(Form sourceForm)
    {
        this.sourceForm = sourceForm;
    }

    public void start(Progress progress)
    {
        try
        {
            progress.setStatus("开始提取网页快照资源数据...");
            zipFile = new ZipFile(resourcePath);
            webpage2Index = getWebpage2Index();
           
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * @param lineNumber 行号
     * @param line 行
     * @param recordAttachmentPath 附件根路径，以/开头
     */
    public void importResource(int lineNumber, Map<String, ? super Object> line, int recordId, String recordAttachmentPath)
    {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        FileOutputStream fos = null;
        try
        {
            // The cell under the snapshot column holds the stored HTML path for this record.
            String htmlPath = (String) line.get(validHead[webpage2Index]);
            // Example: "/magicflu/html/form/attachments/12/a.html" becomes the attachment.base
            // value plus "/12/a.html". A bare "a.html" for form 12, recordAttachmentPath "/5/" and
            // field "snap" becomes base + "/12/5/snap/a.html".
            if (htmlPath.indexOf("/magicflu/html/form/attachments") > -1)
            {
                htmlPath = htmlPath.substring("/magicflu/html/form/attachments".length());
                htmlPath = SystemConfig.getInstance().getProperty("attachment.base") + htmlPath;
            }
            else
            {
                htmlPath = SystemConfig.getInstance().getProperty("attachment.base") + "/" + targetForm.getId()
                        + recordAttachmentPath + webpage2FieldName + "/" + htmlPath;
            }
            // Runs before any file is opened, so a path resolving outside the attachment base goes
            // straight to the catch block.
            checkInsideBase(SystemConfig.getInstance().getProperty("attachment.base"), htmlPath);
            fis =new FileInputStream(htmlPath);
            isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            StringBuffer sb = new StringBuffer();
            String row = null;
            while ((row = br.readLine()) != null)
            {
                // Java's UTF-8 decoder keeps a leading BOM as U+FEFF, so an existing BOM survives
                // into the output, and the check below then adds no second one.
                sb.append(row + "\r\n");
            }
            Parser parser = Parser.createParser(sb.toString(), "UTF-8");
            NodeList nl = parser.parse(null);

            // The same node list is serialized afterwards, so whatever the visitor changes in the
            // nodes is what gets written back.
            ImportHtmlVisitor visitor = new ImportHtmlVisitor();
            Record record = new Record(targetForm);
            record.setId(recordId+"");
            visitor.setRecord(record);
            visitor.setZipFile(zipFile);
            visitor.setHtmlPath(htmlPath);
            visitor.setHtmlUrl(null);
            visitor.setProcessJS(false);
            visitor.setEncoding("UTF-8");
            visitor.setSourceEncoding("UTF-8");
            visitor.setForce(false);
            nl.visitAllNodesWith(visitor);
            // Opening the stream truncates the source file; this is done only after the whole file
            // has been read into sb.
            fos = new FileOutputStream(htmlPath);
            byte[] data = nl.toHtml(true).getBytes("UTF-8");
            // 没有 UTF-8 BOM 时补写 BOM
            if((data.length < 3) || (data[0] != (byte) 0xef) || (data[1] != (byte) 0xbb) || (data[2] != (byte) 0xbf)){
                // 239, 187, 191 are the bytes 0xEF 0xBB 0xBF tested above.
                fos.write(239); 
                fos.write(187); 
                fos.write(191); 
            }
            fos.write(data);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            CloseHelper.closeInputStream(fis);
            CloseHelper.closeReader(isr);
            CloseHelper.closeOutputStream(fos);
        }
    }

    /**
     * Both paths are canonicalized, which resolves ".." and links. The separator is appended so
     * that base "/data/att" does not accept "/data/att2/x".
     */
    private static void checkInsideBase(String base, String path) throws IOException
    {
        String basePath = new File(base + "/").getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath += File.separator;
        }
        String targetPath = new File(path).getCanonicalPath();
        if (!targetPath.startsWith(basePath))
        {
            throw new IOException("路径不在附件目录内: " + path);
        }
    }

    /**
     * Copies in 8 KB blocks until read returns -1; the input stream is left open for its caller.
     */
    protected void writeFile(InputStream is, String path)
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(path);
            byte[] data = new byte[8192];
            int len = -1;
            while ((len = is.read(data, 0, 8192)) > -1)
            {
                fos.write(data, 0, len);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            CloseHelper.closeOutputStream(fos);
        }
    }

    public String[] getValidHead()
    {
        return validHead;
    }

    public void setValidHead(String[] validHead)
    {
        this.validHead = validHead;
    }

    /**
     * Returns the position of the first column whose source field has type "webpage2", storing
     * that field's name in webpage2FieldName. Null labels are counted without a lookup.
     */
    protected int getWebpage2Index()
    {
        int index = 0;
        for (String fieldLabel : validHead)
        {
            if (fieldLabel == null)
            {
                index++;
            }
            else
            {
                String fieldName = sourceForm.fieldNameByLabel(fieldLabel);
                String fieldType = sourceForm.fieldType(fieldName);
                if ("webpage2".equals(fieldType))
                {
                    webpage2FieldName = fieldName;
                    return index;
                }
                else
                {
                    index++;
                }
            }
        }
        return index;
    }
    
    /**
     * The archive is closed before the delete; if start never ran, close throws on null, which is
     * printed, and the delete still runs. The delete result is ignored.
     */
    public void finish(){
        try{
            this.zipFile.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        new File(resourcePath).delete();
    }
}
