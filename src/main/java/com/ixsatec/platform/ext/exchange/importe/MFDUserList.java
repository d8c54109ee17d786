package com.ixsatec.platform.ext.exchange.importe;

import com.ixsatec.platform.ext.exchange.TargetUser;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.user.User;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.CsvMapReader;
import org.supercsv.prefs.CsvPreference;

public class MFDUserList
{
    /**
     * Set by each readForm call: true when the form XML does not contain the text type="system",
     * in which case the older-format branch of userList returns null. It keeps its last value
     * between calls on the same instance.
     */
    private boolean noUserFields = false;

    /**
     * Form parsed by the latest readForm call; null until then, and isContentLock returns false
     * while it is null.
     */
    private Form form;

    /**
     * Advances the zip stream to the entry named users.xml and returns its text as one string.
     * Lines are joined without separators, so "<a>\n<b>" becomes "<a><b>". Any failure, including
     * opening the file, is rethrown as a RuntimeException, and the stream is closed in finally.
     */
    public String userListForMultipleMFD(String filePath)
    {
        ZipInputStream zis = null;

        try
        {
            StringBuffer sb = new StringBuffer();
            zis = new ZipInputStream(new FileInputStream(filePath));
            ZipEntry ze = null;

            while ((ze = zis.getNextEntry()) != null)
            {
                if ("users.xml".equals(ze.getName()))
                {
                    break;
                }
            }
                
            // From here the zip stream yields only the current entry's bytes, decoded as UTF-8.
            BufferedReader br = new BufferedReader(new InputStreamReader(zis,
                    "UTF-8"));
            String line = null;

            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }

            zis.closeEntry();

            return sb.toString();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
        finally
        {
            CloseHelper.closeInputStream(zis);
        }
    }

    /**
     * Builds the user list XML for one package: admin first, then each distinct creator and
     * updator from the data CSV, sorted, leaving out id "system". Returns null when any row lacks
     * a creator number, when the older-format form has no system fields, or on any exception,
     * which is printed rather than thrown.
     */
    public String userList(String filePath, String version)
    {
        ZipInputStream zis = null;

        CsvListReader lreader = null;
        CsvMapReader reader = null;

        try
        {
            List<TargetUser> mfdUsers = new ArrayList<TargetUser>();
            zis = new ZipInputStream(new FileInputStream(filePath));
            // The first entry is passed over unread; closeEntry moves to its end so the next
            // getNextEntry opens the data CSV.
            ZipEntry ze = zis.getNextEntry();
            zis.closeEntry();
            ze = zis.getNextEntry();

            if (version.compareTo("1.3.5.7") < 0)
            {
                // The CSV is copied to a uniquely named file under temp.path because the zip
                // stream has to move on to the form entry before the rows are read back.
                String tempfile = SystemConfig.getInstance().getProperty(
                        "temp.path")
                        + "/" + UUID.randomUUID().toString();

                // The FileWriter uses the platform default charset, the same one the
                // InputStreamReader below decodes the copy with.
                tempSave(zis, new FileWriter(tempfile));

                zis.closeEntry();
                // Skip the third entry; the fourth holds the form XML.
                ze = zis.getNextEntry();
                zis.closeEntry();
                ze = zis.getNextEntry();

                String formPath = SystemConfig.getInstance().getProperty(
                        "temp.path")
                        + "/" + UUID.randomUUID().toString();
                writeFile(zis, formPath);
                zis.closeEntry();
                // Has to run before the noUserFields check, which it sets.
                readForm(formPath);

                if (noUserFields)
                {
                    return null;
                }

                lreader = new CsvListReader(new InputStreamReader(
                        new FileInputStream(tempfile)),
                        CsvPreference.EXCEL_PREFERENCE);

                List<String> line = null;

                // Columns are taken by position: 3 creator name, 4 updator name, 5 creator number,
                // 6 updator number.
                while ((line = lreader.read()) != null)
                {
                    Object creator = line.get(3);
                    Object creatorNum = line.get(5);
                    Object updator = line.get(4);
                    Object updatorNum = line.get(6);

                    if (creatorNum == null
                            || creatorNum.toString().trim().equals(""))
                    {
                        return null; // 非mfd,不返回任何用户
                    }

                    // 添加制定人信息
                    TargetUser tu = new TargetUser();
                    tu.setId(creatorNum.toString());
                    tu.setName(creator.toString());

                    // Duplicates are skipped through contains, so which users count as the same
                    // follows TargetUser.equals.
                    if (!mfdUsers.contains(tu))
                    {
                        mfdUsers.add(tu);
                    }

                    // 添加审核人信息
                    TargetUser utu = new TargetUser();
                    utu.setId(updatorNum.toString());
                    utu.setName(updator.toString());

                    if (!mfdUsers.contains(utu))
                    {
                        mfdUsers.add(utu);
                    }
                }

                new File(tempfile).delete();
                new File(formPath).delete();
            }
            else
            {
                Map<String, String> line = null;
                // In the newer format the CSV is read straight from the zip stream with a header,
                // and cells are looked up by the labels TableConstants gives for the system field
                // names.
                reader = new CsvMapReader(new InputStreamReader(zis, "UTF-8"),
                        CsvPreference.EXCEL_PREFERENCE);
                String[] header = reader.getCSVHeader(3);

                while ((line = reader.read(header)) != null)
                {
                    Object creator = line.get(TableConstants.systemFieldLabelByName("CREATORNAME"));
                    Object creatorNum = line.get(TableConstants.systemFieldLabelByName("CREATORNUM"));
                    Object updator = line.get(TableConstants.systemFieldLabelByName("UPDATORNAME"));
                    Object updatorNum = line.get(TableConstants.systemFieldLabelByName("UPDATORNUM"));

                    if (creatorNum == null
                            || creatorNum.toString().trim().equals(""))
                    {
                        return null; // 非mfd,不返回任何用户
                    }

                    // 添加制定人信息
                    TargetUser tu = new TargetUser();
                    tu.setId(creatorNum.toString());
                    tu.setName(creator.toString());

                    if (!mfdUsers.contains(tu))
                    {
                        mfdUsers.add(tu);
                    }

                    // 添加审核人信息
                    TargetUser utu = new TargetUser();
                    utu.setId(updatorNum.toString());
                    utu.setName(updator.toString());

                    if (!mfdUsers.contains(utu))
                    {
                        mfdUsers.add(utu);
                    }
                }
                
                // After the rows, skip the third entry and save and parse the fourth as the form,
                // as in the older branch; noUserFields is set here but not checked in this branch.
                zis.closeEntry();
                ze = zis.getNextEntry();
                zis.closeEntry();
                ze = zis.getNextEntry();

                String formPath = SystemConfig.getInstance().getProperty(
                        "temp.path")
                        + "/" + UUID.randomUUID().toString();
                writeFile(zis, formPath);
                zis.closeEntry();
                readForm(formPath);                   
            }

            StringBuffer sb = new StringBuffer();
            // The order comes from TargetUser's compareTo.
            Collections.sort(mfdUsers);
            // The admin entry always comes first, its text taken from the role.admin message in
            // the system locale.
            sb
                    .append("<entry><content><users><user id=\"admin\">"
                            + MessageBundle.getMessage("role.admin",
                                    SystemConfig.getLocale()) + "</user>");

            for (TargetUser tu : mfdUsers)
            {
                // A "system" user taken from the CSV is left out of the list.
                if ("system".equals(tu.getId()))
                {
                    continue;
                }
                
                // Ids and names are escaped, so a name such as A&B is written as A&amp;B.
                sb.append("<user id=\"" + escapeXml(tu.getId()) + "\">"
                        + escapeXml(tu.getName()) + "</user>");
            }

            sb.append("</users></content></entry>");

            return sb.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        finally
        {
            // The zip stream is closed first, then whichever CSV readers were opened; a failure
            // while closing those is printed, not thrown.
            CloseHelper.closeInputStream(zis);

            try
            {
                if (lreader != null)
                {
                    lreader.close();
                }

                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the file at path as text, keeping line breaks, sets noUserFields by a plain substring
     * search for type="system", then deserializes the same text into form. Errors are only
     * printed, so on a failure form keeps its previous value.
     */
    protected void readForm(String path)
    {
        try
        {
            StringBuffer sb = new StringBuffer();
            BufferedReader br = new BufferedReader(new FileReader(path));
            String line = null;

            while ((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            String xml = sb.toString();
            noUserFields = xml.indexOf("type=\"system\"") == -1;

            form = (Form) new Form().getContext().deserialize(xml);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Delegates to the form parsed by readForm; when none is set, the NullPointerException, like
     * any other exception, yields false.
     */
    public boolean isContentLock()
    {
        try
        {
            return form.isContentLock();
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    
    /**
     * Copies the stream to the file at path in 8 KB chunks until read returns -1, which on a zip
     * stream marks the end of the current entry. Only the output is closed, so the caller's stream
     * stays usable for later entries; errors are printed, not thrown.
     */
    protected void writeFile(InputStream is, String path)
    {
        FileOutputStream fos = null;
        
        try
        {
            fos = new FileOutputStream(path);
            byte[] data = new byte[8192];
            int len = -1;
            
            while((len = is.read(data, 0, 8192)) > -1)
            {
                fos.write(data, 0, len);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            CloseHelper.closeOutputStream(fos);
        }
    }

    /**
     * Copies the CSV rows, decoded as UTF-8, to fileWriter in Excel CSV format. Only the writer is
     * closed, because closing the reader would also close the zip stream that userList still reads
     * later entries from.
     */
    protected void tempSave(InputStream is, FileWriter fileWriter)
            throws IOException
    {
        List<String> line = null;
        CsvListReader reader = null;
        reader = new CsvListReader(new InputStreamReader(is, "UTF-8"),
                CsvPreference.EXCEL_PREFERENCE);
        CsvListWriter writer = new CsvListWriter(fileWriter,
                CsvPreference.EXCEL_PREFERENCE);

        while ((line = reader.read()) != null)
        {
            writer.write(line);
        }

        writer.close();
    }

    /**
     * Writes userList to <form.export>/<areaId>-s.xml, then builds a second list from the platform
     * users and writes it to <areaId>-u.xml, both in UTF-8. Any error is printed, and a file
     * already written stays in place.
     */
    public void generateFile(String userList, String areaId)
    {
        try
        {
            String exportDir = SystemConfig.getInstance().getProperty(
                    "form.export");
            String ulPath = exportDir + "/" + areaId + "-s.xml";
            OutputStreamWriter osw = new OutputStreamWriter(
                    new FileOutputStream(ulPath), "UTF-8");
            osw.write(userList);
            osw.close();

            User user = new User();
            URIInstance instance = new URIInstance();
            instance.addParam("start", "0");
            instance.addParam("limit", "-1");
            instance.addParam("bq", "(name,orderby,asc)");

            // Every item in the feed is cast to User, and its account becomes the id attribute.
            ItemFeed feed = user.getContext().find(instance);
            StringBuffer sb = new StringBuffer();
            sb.append("<entry><content><users><user id=\"admin\">"
                    + MessageBundle.getMessage("role.admin",
                            SystemConfig.getLocale()) + "</user>");

            for (Item item : feed.getItems())
            {
                sb.append("<user id=\"" + escapeXml(((User) item).getAccount()) + "\">"
                        + escapeXml(((User) item).getName()) + "</user>");
            }

            sb.append("</users></content></entry>");
            ulPath = exportDir + "/" + areaId + "-u.xml";
            osw = new OutputStreamWriter(new FileOutputStream(ulPath), "UTF-8");
            osw.write(sb.toString());
            osw.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the five XML special characters with entities and passes other characters through;
     * a null becomes the text "null" through String.valueOf. Example: a<b & "c" becomes a&lt;b
     * &amp; &quot;c&quot;.
     */
    private static String escapeXml(Object value)
    {
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);

            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }

        return out.toString();
    }

    /**
     * Deletes <areaId>-s.xml and <areaId>-u.xml, with the paths built from areaId alone.
     * File.delete returns false rather than throwing when a file is missing, and that result is
     * not checked.
     */
    public void clearFile(String areaId)
    {
        try
        {
            new File(areaId + "-s.xml").delete();
            new File(areaId + "-u.xml").delete();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
