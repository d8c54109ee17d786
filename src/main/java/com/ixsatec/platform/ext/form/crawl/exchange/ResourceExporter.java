/*
 * Exports a form's stored web snapshot resources into an export zip. It reads the form's exported
 * CSV to get the record IDs, then asks the crawl database which resource IDs each record uses.
 * Those IDs are marked in a bit set, so each resource is written once. The resources are packed
 * into a temporary zip as entries named by their ID. That zip is then copied into the caller's zip
 * as one entry named "resources", and deletion of the temporary file is attempted on every exit
 * path.
 */
package com.ixsatec.platform.ext.form.crawl.exchange;

import com.ixsatec.platform.ext.exchange.Progress;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.crawl.CrawlConfig;
import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.ixsatec.platform.ext.form.crawl.db.ResourceIndex;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * 网页快照数据导出工具类.
 */
public class ResourceExporter
{
    /**
     * 导出网页表中所有网页快照相关资源到zip文件里面.
     */
    public void export(Form webForm, String exportFileName, ZipOutputStream ddos, Progress progress)
    {
        CsvListReader csvReader = null;
        // A random UUID name keeps each export's temporary zip separate.
        String tmpResourceFile = SystemConfig.getInstance().getProperty("temp.path") + "/"
                + UUID.randomUUID().toString();
        ZipOutputStream resourceOs = null;
        try
        {
            // Forms without web pages add nothing to ddos.
            if (webForm.isHasWebpage())
            {
                progress.setStatus("写入网页快照数据...");
                // The first two CSV rows are skipped and the third is taken as the header row.
                csvReader = new CsvListReader(new FileReader(exportFileName), CsvPreference.EXCEL_PREFERENCE);
                csvReader.read();
                csvReader.read();

                List<String> line = null;
                line = csvReader.read();
                // Finds the record ID column by the ID system field label, e.g. header [Title, ID,
                // URL] gives 1. If the label is absent this is -1, each row's get throws, and the
                // per-row catch prints the error.
                int recordIdCol = line.indexOf(TableConstants.systemFieldLabelByName("ID"));
                // Bits are indexed by resource ID, so a resource shared by several records is set
                // once; e.g. records using {3,5} and {5,9} leave bits 3, 5 and 9.
                BitSet usedResource = new BitSet(CrawlDBOperations.getOperations().totalResources());
                while ((line = csvReader.read()) != null)
                {
                    try
                    {
                        // A failure for one record is printed and the remaining rows are still
                        // processed.
                        Set<Long> resourceIds = CrawlDBOperations.getOperations().getRecordResourceIds(webForm,
                                line.get(recordIdCol));
                        for (Long id : resourceIds)
                        {
                            usedResource.set(id.intValue());
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                resourceOs = new ZipOutputStream(new FileOutputStream(tmpResourceFile));
                // Visits the set bits in ascending ID order, each exactly once.
                for (int i = usedResource.nextSetBit(0); i >= 0; i = usedResource.nextSetBit(i + 1))
                {
                    ResourceIndex ri = CrawlDBOperations.getOperations().getResourceById(i);
                    // IDs with no index entry are skipped.
                    if (ri != null)
                    {
                        String filePath = CrawlConfig.getConfig().getBasePath() + ri.getSavePath();
                        String[]parts=filePath.split("/");
                        // The entry comment holds the ID, URL, MD5 and the file name, which is the
                        // last segment of the path, e.g. ".../a/b.html" gives "b.html".
                        String comment =ri.getId()+" "+ri.getUrl()+" "+ri.getMd5()+" "+parts[parts.length-1];
                        // Content held in the index is written directly; otherwise it is read from
                        // the file under the crawl base path.
                        if(ri.getData()!=null){
                            addResourceArray(resourceOs, ri.getData(), ri.getId(),comment);
                        }else{
                            addResource(resourceOs, filePath, ri.getId(),comment);
                        }
                    }
                }
                // Closing finishes the temporary zip so it is a complete archive before it is
                // copied in as a single nested entry.
                resourceOs.close();
                addFile(ddos, tmpResourceFile);
                ddos.flush();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Rethrown unchecked so the caller sees that the export failed.
            throw new RuntimeException(ex);
        }
        finally
        {
            try
            {
                csvReader.close();
            }
            catch (Exception ex)
            {

            }
            CloseHelper.closeOutputStream(resourceOs);
            // Removal of the temporary zip is attempted whether or not the export succeeded.
            new File(tmpResourceFile).delete();
        }
    }

    /**
     * Copies a file into zos as an entry named "resources" in 8 KB chunks; errors are printed and
     * not passed to the caller.
     */
    protected void addFile(ZipOutputStream zos, String path)
    {
        FileInputStream fis = null;
        try
        {
            File file = new File(path);// 打开指定的文件.
            ZipEntry ze = new ZipEntry("resources");// 新建一个文件加入压缩文件.
            zos.putNextEntry(ze);// 把指定的文件加入压缩文件中.
            fis = new FileInputStream(file);// 打开指定的文件.
            byte[] buf = new byte[8192];
            int len = -1;
            while ((len = fis.read(buf)) > -1)
            {
                zos.write(buf, 0, len);
                zos.flush();
            }
            zos.closeEntry();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            CloseHelper.closeInputStream(fis);
        }
    }

    /**
     * Same copy as addFile, but the entry is named by the resource ID and carries the comment. A
     * missing or unreadable file is printed and skipped, so the export goes on.
     */
    protected void addResource(ZipOutputStream zos, String path, long id,String comment)
    {
        FileInputStream fis = null;
        try
        {
            File file = new File(path);// 打开指定的文件.
            ZipEntry ze = new ZipEntry(id + "");// 新建一个文件加入压缩文件.
            ze.setComment(comment);
            zos.putNextEntry(ze);// 把指定的文件加入压缩文件中.
            fis = new FileInputStream(file);// 打开指定的文件.
            byte[] buf = new byte[8192];
            int len = -1;
            while ((len = fis.read(buf)) > -1)
            {
                zos.write(buf, 0, len);
                zos.flush();
            }
            zos.closeEntry();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            CloseHelper.closeInputStream(fis);
        }
    }
    
    /**
     * Writes an in-memory resource as one entry named by its ID; errors are printed, not thrown.
     */
    protected void addResourceArray(ZipOutputStream zos, byte[]data, long id,String comment)
    {
        
        try
        {
            ZipEntry ze = new ZipEntry(id + "");
            ze.setComment(comment);
            zos.putNextEntry(ze);
            zos.write(data);
            zos.flush();
            zos.closeEntry();
            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
