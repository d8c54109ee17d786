/*
 * Stores an uploaded data file under a random UUID name in the form.export directory, then records
 * it as a StorageArea item. save picks the writer from the isCsv and isZip flags.
 * createStorageArea fills the item's metadata from the written file and persists it in its own
 * transaction, deleting the file if that fails. Checked exceptions in save are printed and turn
 * into a null result, while runtime exceptions, including the ItemException from a failed create,
 * reach the caller.
 */
package com.ixsatec.platform.ext.exchange.upload;

import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * 数据文件保存工具，同时推动文件校验，推动计算总行数，保存StorageArea实体
 */
public class DataFileSaver {

	public DataFileSaver() {
	}

	/**
	 * 保存文件并返回存储区，数据文件存放在form.export配置的目录下，文件名为UUID：
	 * 1、isCsv且isZip，表示文件是Zip压缩的CSV文件，数据流原样保存；
	 * 2、isCsv且!isZip，表示文件是普通CSV文件，按行以指定编码读取后保存；
	 * 3、!isCsv，表示文件是MFD文件，由MFDMD5Checker校验MD5并去掉开头的MD5后保存
	 * @param is 数据流
	 * @param sa StorageArea数据项实体
	 * @param isCsv 本条数据是否包含CSV格式的数据，此参数的作用请参考上面说明
	 * @param isZip 本条数据是否压缩，请参考上面的说明
	 * @param startLine 本条数据的起始行
	 * @param encoding 输入流的CSV文件编码，null表示使用系统默认编码
	 * @return 已创建的实体，不要再保存；发生非运行时异常时返回null
	 */
	public static StorageArea save(InputStream is,StorageArea sa,boolean isCsv,boolean isZip,
			int startLine,String encoding){			
		try{
			String exportDir=SystemConfig.getInstance().getProperty("form.export");
			String fileName=UUID.randomUUID().toString();
			String filePath=exportDir+"/"+fileName;
			
			// The MFD branch computes no line count, so -1 stays the total for non-CSV files.
			int totalLines=-1;
			if(isCsv){
				if(isZip){
					totalLines=ZipCSVLinesCounter.countAndSave(is,filePath,startLine);
				}
				else{
					totalLines=CSVLinesCounter.countAndSave(is,filePath,startLine,encoding);
				}
			}
			else{
				MFDMD5Checker.checkAndSave(is,filePath);
			}
					
			sa=createStorageArea(fileName,sa,isCsv,isZip,startLine,totalLines);
			return sa;
		}
		catch(Exception ex){			
			if(ex instanceof RuntimeException){
				throw (RuntimeException)ex;
			}
			else{
				ex.printStackTrace();
				return null;
			}
		}
	}
	
	
	protected static StorageArea createStorageArea(String fileName,StorageArea sa,boolean isCsv,boolean isZip,
			int startLine,int totalLines){
		String exportDir=SystemConfig.getInstance().getProperty("form.export");
		String filePath=exportDir+"/"+fileName;
		
		sa.setCsv(isCsv);
		sa.setZip(isZip);
		sa.setStartLine(startLine);
		sa.setTotalLines(totalLines);
		
		// A missing description, or one still starting with the placeholder prompt, becomes the
		// data-file label followed by _yyyy_MM_dd_HH_mm_ss of the current time.
		if(sa.getDesc()==null || sa.getDesc().startsWith("请输入描述")){
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String desc="数据文件";			
			desc+="_"+sdf.format(new Date());		

			sa.setDesc(desc);
		}				
		
		sa.setImportStatus("100");				
		sa.setStatus("100");

		// Size is shown in whole kilobytes, truncated. A file under 1024 bytes shows its byte
		// count instead: 800 bytes gives 800 with the byte suffix, and 2500 bytes gives 2K.
		long fileLength=new File(filePath).length()/1024;
		if(fileLength<1){
			sa.setFileSize(new File(filePath).length()+"字节");
		}
		else{
			sa.setFileSize(fileLength+"K");
		}
		
		sa.setFile(fileName);				
		try{					
			sa.getContext().beginTransaction();
			sa=(StorageArea)sa.getContext().create(sa);
			sa.getContext().commit();
			return sa;
		}
		catch(Exception ex){
			// On a failed create, the file written by save is removed so that no file is left
			// without a record. finally closes the context on every path.
			sa.getContext().rollback();
			new File(filePath).delete();
			throw new ItemException(ex.getLocalizedMessage(),ex);
		}
		finally{	
			sa.getContext().close();
		}
	}
}
