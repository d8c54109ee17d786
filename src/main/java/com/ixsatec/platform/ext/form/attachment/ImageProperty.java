/*
 * Measures, resizes, rotates and thumbnails image files by running ImageMagick's convert and
 * identify tools as external processes. process reads the current size through getSize, and if
 * adjustment is on it rewrites the image in place through convert and stores the new dimensions in
 * width and height. generateThumbnail first restores a missing file from FileDatabase, then writes
 * a PNG thumbnail to a temp folder. convert and getSize either call executables in a lib folder
 * through cmd.exe on Windows or, elsewhere, use execute, which runs the tool from a configured
 * directory with a 60-second limit.
 */
package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.UUID;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;

public class ImageProperty{
	/**
	 * When false, process only records the measured size and leaves the file untouched.
	 */
	private boolean enableAjust=false;
	/**
	 * Target size for process: a percentage of the measured size when rescaleType is 0, otherwise
	 * pixels; process overwrites it with the computed pixel value.
	 */
	private int resWidth;
	private int resHeight;
	/**
	 * Bounding box that generateThumbnail passes to -thumbnail.
	 */
	private int iconWidth;
	private int iconHeight;
	
	/**
	 * Last measured or resized dimensions, filled in by process.
	 */
	private int width;
	private int height;
	//0-按比例,1-按照像素
	private int rescaleType=0;
	
	
	public int getRescaleType() {
		return rescaleType;
	}
	public void setRescaleType(int rescaleType) {
		this.rescaleType = rescaleType;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public boolean isEnableAjust() {
		return enableAjust;
	}
	public void setEnableAjust(boolean enableAjust) {
		this.enableAjust = enableAjust;
	}
	public int getResWidth() {
		return resWidth;
	}
	public void setResWidth(int resWidth) {
		this.resWidth = resWidth;
	}
	public int getResHeight() {
		return resHeight;
	}
	public void setResHeight(int resHeight) {
		this.resHeight = resHeight;
	}
	public int getIconWidth() {
		return iconWidth;
	}
	public void setIconWidth(int iconWidth) {
		this.iconWidth = iconWidth;
	}
	public int getIconHeight() {
		return iconHeight;
	}
	public void setIconHeight(int iconHeight) {
		this.iconHeight = iconHeight;
	}
	
	public void process(String imagePath,String ext){
		String size=getSize(imagePath);
		// getSize yields text such as 800x600, which is split here into width and height.
		String[] parts=size.split("x");
		width=Integer.parseInt(parts[0]);
		height=Integer.parseInt(parts[1]);
		
		if ( enableAjust ){
			if ( rescaleType==0){
				// Percent mode uses integer arithmetic: width 333 with resWidth 50 gives
				// 333*50/100 = 166; because resWidth is overwritten, a second call scales from 166
				// rather than from 50.
				resWidth=width*resWidth/100;
				resHeight=height*resHeight/100;
			}

			// Resizes the file onto itself; width and height then take the requested box, which
			// can differ from the real result since -resize keeps the aspect ratio.
			convert(imagePath,imagePath,"-resize "+String.valueOf(resWidth)+"x"+String.valueOf(resHeight));
			width=resWidth;
			height=resHeight;
		}
	}
	
	public void rotate(String imagePath,String ext,String degree){
		// degree goes into a shell command line, so only plain numbers are accepted
		if ( degree==null || !degree.matches("-?\\d+(\\.\\d+)?") ){
			return;
		}
		convert(imagePath,imagePath,"-rotate " +degree);
	}
		
	public String generateThumbnail(String imagePath,String id){
		// A missing local copy is first fetched from FileDatabase by id; a load failure is only
		// printed, and convert then runs on whatever file exists.
		if ( new File(imagePath).exists() == false ){
			InputStream contentStream=null;
			OutputStream fileOut=null;
			Connection con=FileDatabase.get().getConnection();
			try {
				contentStream=FileDatabase.get().load(id,con);
				fileOut=new FileOutputStream(imagePath);
				IOUtils.copy(contentStream, fileOut);
			} catch (Exception ex) {
				ex.printStackTrace();
			}finally{
				FileDatabase.get().close(con);
				CloseHelper.closeInputStream(contentStream);
				CloseHelper.closeOutputStream(fileOut);
			}
		}
		// Each call writes a new, uniquely named PNG under attachment.base/temp and returns that
		// path to the caller.
		String filePath=SystemConfig.getInstance().getProperty("attachment.base")+"/temp/"+UUID.randomUUID().toString()+".png";
		new File(filePath).getParentFile().mkdirs();
		convert(imagePath,filePath, "-thumbnail "+String.valueOf(iconWidth)+"x"+String.valueOf(iconHeight)); 
		return filePath;
	}
	public void convert(String src,String dest, String ops){
		try {
			if (!isWindows()) {
				// Passes src, each space-separated token of ops and dest as separate arguments, so
				// the values inside ops must not contain spaces.
				execute("convert", src + "\n" + ops.trim().replace(' ', '\n') + "\n" + dest, null);
				return;
			}
			// convert.exe sits in a lib folder next to the directory that holds the config file.
			String imkexe=new File(SystemConfig.getInstance().getConfigFilePath()).getParentFile().getParent()+"\\lib\\convert.exe";
			imkexe="\""+imkexe+"\"";
			imkexe+=" \"" +src+ "\" "+ops +" " +" \""+dest+"\" ";
			String cmd="cmd.exe /C \""+imkexe+"\"";   
			CommandLine cmdLine = CommandLine.parse("cmd.exe");
			cmdLine.addArgument("/C",false);
			cmdLine.addArgument("\""+imkexe+"\"",false);
			DefaultExecutor executor=new DefaultExecutor();
			ExecuteWatchdog watchdog=new ExecuteWatchdog(60*1000);
			executor.setWatchdog(watchdog);
			executor.execute(cmdLine);
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	public String getSize(String imagePath){
		try {
			if (!isWindows()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// %G prints the image geometry as WxH; the trimmed output is returned directly.
				execute("identify", "-format\n%G\n" + imagePath, out);
				return out.toString().trim();
			}
			String imkexe=new File(SystemConfig.getInstance().getConfigFilePath()).getParentFile().getParent()+"\\lib\\identify.exe";
			imkexe="\""+imkexe+"\"";
			imkexe+=" -format \"%G\""+" "+" \"" +imagePath+ "\" ";
			String cmd="cmd.exe /C \""+imkexe+"\"";   
			CommandLine cmdLine = CommandLine.parse("cmd.exe");
			cmdLine.addArgument("/C",false);
			cmdLine.addArgument("\""+imkexe+"\"",false);
			DefaultExecutor executor=new DefaultExecutor();
			ExecuteWatchdog watchdog=new ExecuteWatchdog(60*1000);
			executor.setWatchdog(watchdog);
			
			
			
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			PumpStreamHandler result=new PumpStreamHandler(baos);
			executor.setStreamHandler(result);
			
			executor.execute(cmdLine);
			BufferedReader br=new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray())));
			String line2=null;
			String size=null;
			// Keeps the last non-empty output line; if there is none, size stays null.
			while((line2=br.readLine())!=null ){
				if ( line2.trim().length()>0)
					size=line2.trim();
			}
			return size;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure falls back to 800x600, so process can still parse a size.
			return "800x600";
		}
	}
	
	/**
	 * 非Windows系统上直接运行ImageMagick（目录由设置imagemagick.path指定，默认/usr/bin）
	 */
	private static boolean isWindows() {
		return File.separatorChar == '\\';
	}

	// 参数以换行分隔（路径中可以有空格）
	private static void execute(String tool, String args, OutputStream out) throws Exception {
		String dir = SystemConfig.getInstance().getProperty("imagemagick.path");
		// An empty or unset imagemagick.path falls back to /usr/bin.
		CommandLine cmdLine = new CommandLine((dir == null || dir.trim().length() == 0 ? "/usr/bin" : dir.trim()) + "/" + tool);
		for (String arg : args.split("\n")) {
			// Quoting is turned off, so each piece reaches the tool verbatim as a single argument.
			cmdLine.addArgument(arg, false);
		}
		DefaultExecutor executor = new DefaultExecutor();
		// The watchdog kills the process after 60 seconds; Commons Exec then throws, as it does
		// for any non-zero exit.
		executor.setWatchdog(new ExecuteWatchdog(60 * 1000));
		// Without out, output goes to the executor's default stream handler.
		if (out != null) {
			executor.setStreamHandler(new PumpStreamHandler(out));
		}
		executor.execute(cmdLine);
	}
}
