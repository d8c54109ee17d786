/*
 * Exchanges registration data with a client over REST by shelling out to the 7-Zip command-line
 * tool. A GET writes the machine code to mc.dat, zips it together with system.config into
 * registration.dat and streams that file back as a download. A POST takes the first uploaded file
 * from a multipart body, saves it, and extracts it over WEB-INF/classes. It then reloads
 * SystemConfig and restarts the platform, in that order, so startup reads the newly extracted
 * settings. Both helpers run 7za through cmd.exe when the file separator is not '/', and call it
 * directly from the PATH otherwise.
 */
package com.ixsatec.platform.register;

import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.PlatformManager;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.restlet.OutputStreamRepresentation;
import com.ixsatec.platform.util.SystemInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RepresentationContext;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * Item resource whose GET is served by represent/representItem and whose POST is served by
 * acceptRepresentation.
 */
public class RegistrationInfoResource extends ItemResource {

    public RegistrationInfoResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    /**
     * Always throws, so deleting this item is not supported.
     */
    protected void removeItem() {
        throw new RuntimeException("Not Implemented");
    }

    //导入授权文件
    public void acceptRepresentation(Representation entity) throws ResourceException {
            //上传文件表单
            try {

                // Uses the streaming file-upload API, so parts are read one at a time from the
                // request entity rather than buffered first.
                RestletFileUpload rfu = new RestletFileUpload();

                RepresentationContext rc = new RepresentationContext(entity);

                FileItemIterator iter = rfu.getItemIterator(rc);
                InputStream is = null;

                // Skips plain form fields and stops at the first file part; the loop breaks
                // because advancing the iterator would close that part's stream before it is read.
                while(iter.hasNext()){
                    FileItemStream item = iter.next();
                    
                    if(!item.isFormField()){
                        is = item.openStream();
                        break;
                    }
                }

                // The archive is stored under this extensionless name and then passed to z7extract
                // as the source.
                String target = SystemConfig.tomcatHome + "WEB-INF/classes/registration";

                saveFile(target, is);

                // Extraction uses -aoa, so archive entries such as system.config overwrite the
                // existing files under classes without prompting.
                z7extract(target, SystemConfig.tomcatHome + "WEB-INF/classes");

                // Must run before startup, which reads companyId from the configuration just
                // extracted.
                SystemConfig.getInstance().reload();

                PlatformManager.stop();

                PlatformManager.startup(SystemConfig.getInstance().getProperty("companyId"));

                Representation result = new StringRepresentation("成功导入授权文件，请您重新登录", MediaType.TEXT_PLAIN);
                result.setCharacterSet(CharacterSet.UTF_8);

                this.getResponse().setEntity(result);
                // Status 201 signals that the registration was imported; the client is told to log
                // in again.
                this.getResponse().setStatus(Status.SUCCESS_CREATED);

            } catch (Exception ex) {
               // Only the entity is set here, and any step from upload parsing to restart can end
               // up in this branch.
               this.getResponse().setEntity(handleException(ex.getMessage(), ex));
            }
    }

    /**
     * Delegates to representItem and turns anything it throws into an error representation.
     */
    public Representation represent(Variant variant) throws ResourceException {
        Representation rep = null;
            try {
                rep = representItem(variant);
                return rep;
            } catch (Exception ex) {
                return handleException("获取Item时出现异常", ex);
            }
    }

    protected Representation representItem(Variant variant) {
            try {
                //导出机器码

                String mc = SystemConfig.tomcatHome + "WEB-INF/classes/mc.dat";
                String config = SystemConfig.tomcatHome + "WEB-INF/classes/system.config";
                // The archive file is reused across requests, and 7za's add command updates an
                // existing archive rather than recreating it.
                String target = SystemConfig.tomcatHome + "WEB-INF/classes/registration.dat";

                // The machine code file is rewritten on every export before being zipped.
                BufferedWriter bw = new BufferedWriter(new FileWriter(mc));
                bw.write(SystemInfo.getMachineCode());
                bw.close();

                // Two separate add commands put mc.dat and system.config into the same zip.
                z7zip(mc, target, true);
                z7zip(config, target, true);

                OutputStreamRepresentation result = null;

                result = new OutputStreamRepresentation(MediaType.APPLICATION_CAB);
                // The bytes of the ASCII name are reinterpreted as ISO-8859-1, which leaves
                // "registration.dat" unchanged.
                result.setDownloadName(new String("registration.dat".getBytes(), "ISO-8859-1"));

                result.setDownloadable(true);

                // Fully qualified because java.io.FileWriter is already imported; it streams the
                // archive without generating an MD5.
                com.ixsatec.platform.ext.form.storage.FileWriter fw = new com.ixsatec.platform.ext.form.storage.FileWriter();
                fw.setFilePath(target);
                fw.setGenerateMd5(false);

                result.setWriter(fw);

                return result;
            } catch (Exception ex) {
                return handleException(ex.getMessage(), ex);
            }

    }

    /**
     * 压缩到zip
     *
     * @param src      String
     * @param target   String
     * @param compress boolean
     */
    protected void z7zip(String src, String target, boolean compress) {
        // The Windows path is the config file's grandparent directory plus lib\7za.exe; a config
        // at C:\app\conf\system.config gives C:\app\lib\7za.exe.
        try {
            // 7za.exe 是7-zip解压缩软件的命令程序
            String z7exe = new File(SystemConfig.getInstance().getConfigFilePath()).getParentFile().getParent() + "\\lib\\7za.exe";

            // 由于路径中带有空格，需要将路径放到双引号中进行包装
            z7exe = "\"" + z7exe + "\"";

            // -mx=1 selects the fastest compression and -mx=0 only stores the files; -ssw also
            // compresses files that are open for writing.
            if (compress) {
                z7exe = z7exe + " a -tzip " + "\"" + target + "\"" + " -mx=1 -ssw " + "\"" + src + "\"";
            } else {
                z7exe = z7exe + " a -tzip " + "\"" + target + "\"" + " -mx=0 -ssw " + "\"" + src + "\"";
            }

            // 通过cmd命令执行 7z
            String cmd = "cmd.exe /C \"" + z7exe + "\"";

            // 执行命令
            Process p = File.separatorChar == '/' ? Runtime.getRuntime().exec(new String[] { "7za", "a", "-tzip", target, compress ? "-mx=1" : "-mx=0", "-ssw", src }) : Runtime.getRuntime().exec(cmd);
            // Only standard output is drained, until the process closes it.
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream() ));
            String line = null;
            // 读空输出，避免进程阻塞
            while ((line = br.readLine()) != null) {
            }
            // 待压缩进程完成
            p.waitFor();
            p.exitValue();
        } catch (Exception e) {
            // Wraps IOException and InterruptedException so callers can handle them in their
            // general catch blocks.
            throw new RuntimeException(e);
        }
    }

    protected void z7extract(String src, String target) {

        try {
            // 7za.exe 是7-zip解压缩软件的命令程序
            String dir = new File(SystemConfig.getInstance().getConfigFilePath()).getParentFile().getParent() + "\\lib";
            String z7exe = new File(SystemConfig.getInstance().getConfigFilePath()).getParentFile().getParent() + "\\lib\\7za.exe";

            // 由于路径中带有空格，需要将路径放到双引号中进行包装
            z7exe = "\"" + z7exe + "\"";

             // "x" keeps the archive's folder paths, and -o must be followed directly by the
             // output directory with no space.
             z7exe = z7exe + " x "+ "\"" + src + "\"" + " -aoa -o"  + "\"" + target + "\"";

            // 通过cmd命令执行 7z
            String cmd = "cmd.exe /C \"" + z7exe + "\"";

            // 执行命令
            Process p = File.separatorChar == '/' ? Runtime.getRuntime().exec(new String[] { "7za", "x", src, "-aoa", "-o" + target }) : Runtime.getRuntime().exec(cmd);
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            String line = null;
            // 读空输出，避免进程阻塞
            while ((line = br.readLine()) != null) {
            }
            // 待解压进程完成
            p.waitFor();
            p.exitValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the stream to the file in 8 KB chunks; any failure is printed and swallowed, so
     * acceptRepresentation still goes on to extraction.
     */
    protected void saveFile(String savePath, InputStream is){
        try{
            FileOutputStream fos = new FileOutputStream(savePath);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte buf[] = new byte[8192];
            int len = 0;

            while((len=bis.read(buf))!=-1){
                fos.write(buf, 0 , len);
            }

            // Closing the buffered wrapper also closes the uploaded part's stream.
            bis.close();
            fos.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


}
