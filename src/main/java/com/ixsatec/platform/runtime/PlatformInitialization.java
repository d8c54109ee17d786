/*
 * Starts and stops the platform's services together with the web application. contextInitialized
 * first records the application's real path, clears the form cache's disk store, resolves the
 * local address and prints a banner. It then sets the proxy, IP monitoring and Internet status,
 * clears full-text locks and saves the configuration. After that it starts the database and brings
 * up the services that follow, one after another. Its finally block closes the transaction
 * context, registers the MIME detectors, starts the scheduler when a database is configured, and
 * starts the upgrade agent outside the enterprise and MVM editions. contextDestroyed stops the
 * database, cache, detectors and scheduler, and stops the message senders last.
 */
package com.ixsatec.platform.runtime;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.database.DerbyHelper;
import com.ixsatec.platform.database.FormLockCleaner;
import com.ixsatec.platform.database.MFDInstaller;
import com.ixsatec.platform.database.SequenceGenerator;
import com.ixsatec.platform.ext.backup.AutoBackupJob;
import com.ixsatec.platform.ext.backup.DatabaseUpgrader;
import com.ixsatec.platform.ext.form.FormCache;
import com.ixsatec.platform.ext.form.crawl.CrawlConfig;
import com.ixsatec.platform.ext.form.report.MFScheduler;
import com.ixsatec.platform.ext.form.serial.SerialNoFactory;
import com.ixsatec.platform.ext.fulltext.CompassManager;
import com.ixsatec.platform.ext.fulltext.FulltextIndexLockCleaner;
import com.ixsatec.platform.ext.fulltext.FulltextStatusChecker;
import com.ixsatec.platform.ext.fulltext.IndexTaskQueue;
import com.ixsatec.platform.message.mail.SendMail;
import com.ixsatec.platform.message.sms.SendMessage;
import com.ixsatec.platform.message.sms.SendSms;
import com.ixsatec.platform.runtime.client.ServiceClient;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.daemon.IPMonitor;
import com.ixsatec.platform.runtime.daemon.StateSync;
import com.ixsatec.platform.server.enterprise.UsageRecording;
import com.ixsatec.platform.upgrade.MFTInstaller;
import com.ixsatec.platform.upgrade.UpgradeAgent;
import com.ixsatec.platform.util.PlatformUtil;

import eu.medsea.mimeutil.MimeUtil;

import java.util.Date;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* <p><b>类似C语言中的Main函数，所有的平台服务之前都先运行此类</b></p>
*/
public class PlatformInitialization implements ServletContextListener{
	private Log log = LogFactory.getLog(PlatformInitialization.class);

    public void contextInitialized(ServletContextEvent event) {
        try{
            // The real root path is stored first, because the disk store cleared on the next line
            // is located from SystemConfig.tomcatHome.
            SystemConfig.tomcatHome = event.getServletContext().getRealPath("/");
            FormCache.clearDiskStore(SystemConfig.tomcatHome);  //清空缓存

            PlatformUtil.refreshLocalAddr(); //获取本机地址

            //初始化SystemConfig
            SystemConfig config = SystemConfig.getInstance();         //获取配置实例
            System.out.println(new Date() + " ### " + "###############");
            System.out.println(new Date() + " ### " + "Product: " + config.getProperty("productId") + " " +
                    config.getProperty("version")  + " " + config.getProperty("databaseType"));
            System.out.println(new Date() + " ### " + "Domain: " + config.getProperty("domainName")) ;
            System.out.println(new Date() + " ### " + "###############");

            //初始化CrawlConfig
            CrawlConfig.getConfig().setResourceHome(config.getProperty("resource.home"));

            PlatformUtil.setProxy();  //设置代理
            // The address found earlier by refreshLocalAddr is written into the configuration, so
            // it is included when the configuration is saved below.
            config.setProperty("localAddr", PlatformUtil.getLocalAddr()); //设置本机ip

            //设置IP监控
            IPMonitor im = new IPMonitor();
            im.startMonitor();
            System.out.println("本地地址：" + PlatformUtil.getLocalAddr());

            //检查网络连接Internet
            if(PlatformUtil.testInternetConnection(true)){
                config.setProperty("internetStatus", "ok");
            }else{
                config.setProperty("internetStatus", "nc");
            }
            System.out.println("Internet连接：" + config.getProperty("internetStatus"));

            //清除全文检索索引锁定
            FulltextIndexLockCleaner.cleanLock();
            System.out.println("清除全文检索索引锁");

            //保存配置
            if(!SystemConfig.getInstance().isDebug()) config.save();

            // For MsSql and Oracle, a blank database name ends startup here, before any database
            // step; other database types always continue. The return still runs the finally block,
            // which checks the same names to decide whether to start the scheduler.
            if("MsSql".equals(config.getProperty("databaseType"))){
                String dbname = config.getProperty("mssql.databaseName");
                if(dbname == null || dbname.trim().length() == 0){ //如果没有数据库，不进行之后的操作
                    return;
                }
            }else if("Oracle".equals(config.getProperty("databaseType"))){
                String dbname = config.getProperty("oracle.databaseName");
                if(dbname == null || dbname.trim().length() == 0){ //如果没有数据库，不进行之后的操作
                    return;
                }
            }

            //初始化数据库
            DerbyHelper.start();  //启动数据库实例
            DerbyHelper.init();  //初始化数据库实例
            System.out.println(new Date() + " ### " + "Database initialized");

            //备份数据库同步
            DerbyHelper.setupBackupDatabase();
            System.out.println(new Date() + " ### " + "Prepare backup database over");

            //升级数据库
            DatabaseUpgrader.asyncUpgrade(null);
            System.out.println(new Date() + " ### " + "Updrade database over");

            //缓存FormModel
            FormCache.setup();
            System.out.println(new Date() + " ### " + "FormCache setup over");

            //启动索引管理器
            CompassManager.start();
            System.out.println("CompassManager started");

            //初始化表对应关系
            DatabaseModel.getInstance();
            System.out.println(new Date() + " ### " + "DatabaseModel loaded");

            //升级系统表单
            MFDInstaller mfdi = new MFDInstaller();
            mfdi.upgradeSystemForm(true);
            System.out.println(new Date() + " ### " + "Upgrade system form over");

            //进行注册并设置服务列表
            String domainName = config.getProperty("domainName");
            // Registration, state sync, PlatformManager startup and periodic state checking run
            // only when domainName is non-blank; the company id and local port are read from the
            // configuration.
            if(domainName != null && !domainName.trim().equals("")){
                ServiceClient.registerInst(config.getProperty("companyId")
                        , config.getProperty("localPort"), false);
                StateSync.synchronize(SystemConfig.getInstance().getProperty("companyId"),false);
                PlatformManager.startup(SystemConfig.getInstance().getProperty("companyId"));

                StateSync.startChecking();
            }

            System.out.println(new Date() + " ### " + "Esnecil kcech over");
            FulltextStatusChecker.check();
            System.out.println(new Date() + " ### " + "Fulltext status check over");

            //安装适用的MFT插件
            MFTInstaller.installMFTs();
            System.out.println(new Date() + " ### " + "Install mfts over");

            //清除表单锁定
            FormLockCleaner.cleanLock();
            System.out.println(new Date() + " ### " + "Clean form lock over");

            //初始化序号发生器
            SequenceGenerator.init();
            System.out.println(new Date() + " ### " + "SequenceGenerator initialized");

            //清除临时表
            TempTableCleaner.cleanTempTables();
            System.out.println(new Date() + " ### " + "TempTable cleaned");

            //初始化所有的流水号
            SerialNoFactory.initAllSerials();
            System.out.println(new Date() + " ### " + "SerialNo initialized");

            //发送短信邮件线程
            SendSms.startSend();
            System.out.println(new Date() + " ### " + "SendSms daemon started");
            SendMail.startSend();
            System.out.println(new Date() + " ### " + "SendMail daemon started");

            //进行一下logo的检查，判断是否是OEM
            LogoPackage.check();
            System.out.println(new Date() + " ### " + "LogoPackage processed");

            //初始化启动MimeUtils
            MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
            MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
            System.out.println(new Date() + " ### " + "MimeDetector registered");

            //启动计划任务
            MFScheduler.getInstance().start();
            com.ixsatec.platform.ext.form.trigger.process.TimeTriggerScheduler.scheduleAll(); //排入定时回写公式和报表公式
            System.out.println(new Date() + " ### " + "MFScheduler started");

            //开始索引
            IndexTaskQueue.startIndex();
            System.out.println(new Date() + " ### " + "Index daemon started");

            //预安装
            if(!"MsSql".equals(SystemConfig.getInstance().getProperty("databaseType"))){
                mfdi.preinstallMFD();
                System.out.println(new Date() + " ### " + "Prefinstall MFD finished");
            }

            AutoBackupJob.schedule(); //启动自动备份调度
            System.out.println(new Date() + " ### " + "AutoBackupJob daemon started");

            //记录环境的配置
            UsageRecording.recording();
            System.out.println(new Date() + " ### " + "Finish Initializing");
        }catch(Exception ex){
            // An exception at any step skips all remaining steps and is printed but not rethrown;
            // the finally block still runs.
            ex.printStackTrace();
        }finally{
            // The transaction context is closed whether startup finished, returned early or
            // failed.
            TransactionContext.close(); //如果上面的content没有关闭，这里一定要关闭，以防出问题

            MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
            MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
            // For MsSql or Oracle the scheduler starts only when that database's name is set,
            // following the early-return rule; for any other type it starts unconditionally.
            if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType"))){
                String dbname = SystemConfig.getInstance().getProperty("mssql.databaseName");
                if(dbname != null && dbname.trim().length() > 0) MFScheduler.getInstance().start();
            }else if("Oracle".equals(SystemConfig.getInstance().getProperty("databaseType"))){
                String dbname = SystemConfig.getInstance().getProperty("oracle.databaseName");
                if(dbname != null && dbname.trim().length() > 0) MFScheduler.getInstance().start();
            }else MFScheduler.getInstance().start();
            MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
            MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");

            //init upgradeAgent
            if(!SystemConfig.getInstance().isEnterpriseEdition() && !SystemConfig.getInstance().isMVMEdition()){
                UpgradeAgent ua = new UpgradeAgent();
                ua.startMonitor();
            }
        }
    }

    /**
     * 卸载时关闭数据库实例及各项服务
     */
    public void contextDestroyed(ServletContextEvent event) {
        // isShuttingdown is set to true before the database and cache are stopped.
        // SendMessage.stopService sits in the finally block, so it still runs if an earlier
        // shutdown step throws.
        try{
            TransactionContext.close();

            SystemConfig.isShuttingdown = true;
            DerbyHelper.shutdown(); //中止数据库实例
            FormCache.shutdown(); //关闭缓存

            //停止mimeutils
            MimeUtil.unregisterMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
            MimeUtil.unregisterMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");

            //停止计划任务
            MFScheduler.getInstance().shutdown();
        }finally{
            //停止发短信邮件线程
            SendMessage.stopService();
        }
    }

}
