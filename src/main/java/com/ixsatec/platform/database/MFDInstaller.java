package com.ixsatec.platform.database;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormCache;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class MFDInstaller {

    public void upgradeSystemForm(boolean reloadModel) {
	try {
	    Connection con = TransactionContext.getConnection();

	    String sql = "select count(*) as totalCount from form where id='3f1eeaf7-1baa-41ae-a609-c5396b97fb53'";
	    Statement st = con.createStatement();
	    ResultSet rs = st.executeQuery(sql);
	    rs.next();

	    if (rs.getInt(1) > 0) {
		rs.close();
		st.close();
		return;
	    }
	    
	    rs.close();
	    st.close();

	    installSystemMFD(con);

	    if (reloadModel) {
		DatabaseModel.getInstance().reloadModel(con);
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	} finally {
	    TransactionContext.close();
	}
    }

    public void installSystemMFD(Connection con) {
	String mfdpath = SystemConfig.getInstance().getProperty(
		"derby.system.home") + "/upgrade";

	try {
	    if (new File(mfdpath).exists()) {
		for (File file : new File(mfdpath)
			.listFiles(new FilenameFilter() {
			    @Override
			    public boolean accept(File dir, String name) {
				return name.endsWith(".mfd");
			    }
			})) {
		    try {
			process(mfdpath, file.getAbsolutePath(), con);
		    } catch (Exception ex) {
			ex.printStackTrace();
		    }
		}
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * 预安装derby.system.home/preinstall目录下的MFD包，每个包只安装一次
     */
    public void preinstallMFD() {
	String mfdpath = SystemConfig.getInstance().getProperty(
		"derby.system.home") + "/preinstall";
	try {
	    File[] files = new File(mfdpath).listFiles();
	    for (int i = 0; files != null && i < files.length; i++) {
		if (files[i].getName().endsWith(".mfd")) {
		    try {
			process(mfdpath, files[i].getAbsolutePath(), TransactionContext.getConnection());
			files[i].renameTo(new File(files[i].getPath() + ".installed"));
		    } catch (Exception ex) {
			ex.printStackTrace(); // 安装失败的包不改名，下次启动再装
		    }
		}
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	} finally {
	    TransactionContext.close();
	}
    }

    protected void process(String exportDir, String filePath, Connection con)
	    throws IOException {
	String metaPath = null;
	String dataPath = null;
	String formPath = null;

	try {
	    ZipInputStream zis = new ZipInputStream(new FileInputStream(filePath));
	    ZipEntry ze = zis.getNextEntry();

	    metaPath = exportDir + "/" + UUID.randomUUID().toString();
	    writeFile(zis, metaPath);
	    zis.closeEntry();
	    ze = zis.getNextEntry();

	    dataPath = exportDir + "/" + UUID.randomUUID().toString();
	    removeHeadAndSave(zis, new OutputStreamWriter(new FileOutputStream(
		    dataPath), "UTF-8"));
	    zis.closeEntry();
	    ze = zis.getNextEntry();
	    zis.closeEntry();
	    ze = zis.getNextEntry();

	    formPath = exportDir + "/" + UUID.randomUUID().toString();
	    writeFile(zis, formPath);
	    zis.closeEntry();

	    zis.close();

	    Form form = readForm(formPath);

	    try {
		Form oldForm = new Form();
		oldForm.setId(form.getId());
		TransactionContext.begin();
		oldForm.getContext().delete(oldForm);
		TransactionContext.commit();
		FormCache.put(form.getId(), null);
	    } catch (Exception e) {
		e.printStackTrace();
		;
	    }

	    // set creator and updator
	    form.setCreatorname("\u7cfb\u7edf\u5e10\u53f7");
	    form.setUpdatorname("\u7cfb\u7edf\u5e10\u53f7");
	    form.setCreatornum("100000");
	    form.setUpdatornum("100000");

	    form = (Form) form.getContext().create(form);

	    Statement st = con.createStatement();
	    st.execute("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE(null, '"
		    + TableConstants.tableName(form.getTableId()) + "', '"
		    + dataPath + "', null, null, 'utf-8',0)");
	    st.close();

	} catch (Exception ex) {
	    throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
	} finally {
	    if (metaPath != null) {
		new File(metaPath).delete();
	    }
	    if (dataPath != null) {
		new File(dataPath).delete();
	    }
	    if (formPath != null) {
		new File(formPath).delete();
	    }
	}
    }

    protected Form readForm(String path) {
	try {
	    StringBuffer sb = new StringBuffer();
	    BufferedReader br = new BufferedReader(new FileReader(path));
	    String line = null;

	    while ((line = br.readLine()) != null) {
		sb.append(line + "\n");
	    }
	    br.close();
	    String xml = sb.toString();

	    Form form = (Form) new Form().getContext().getSerializer()
		    .deserialize(xml);
	    form.setSpaceId("-1");
	    form.setSystemForm(true);

	    return form;
	} catch (Exception ex) {
	    ex.printStackTrace();
	    throw new RuntimeException("读取表单失败");
	}
    }

    public void removeHeadAndSave(InputStream is, OutputStreamWriter fileWriter)
	    throws IOException {

	List<String> line = null;
	CsvListReader reader = null;

	reader = new CsvListReader(new InputStreamReader(is),
		CsvPreference.EXCEL_PREFERENCE);

	// Skip the first three lines
	reader.read();
	reader.read();
	reader.read();

	CsvListWriter writer = new CsvListWriter(fileWriter,
		CsvPreference.EXCEL_PREFERENCE);

	while ((line = reader.read()) != null) {
	    writer.write(line);
	}

	writer.close();
    }

    protected void writeFile(InputStream is, String path) {
	try {
	    FileOutputStream fos = new FileOutputStream(path);
	    byte[] data = new byte[8192];
	    int len = -1;

	    while ((len = is.read(data, 0, 8192)) > -1) {
		fos.write(data, 0, len);
	    }
	    fos.close();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }
}
