/*
 * Builds per-resource file locations under the crawl base path. createResourceDir creates nested
 * directories through FileUtil and returns their last five segments as a relative path, and
 * getResourcePath appends the resource id, creates an empty file there and returns the path with a
 * leading slash.
 */
package com.ixsatec.platform.ext.form.crawl.db;

import com.ixsatec.platform.ext.form.crawl.CrawlConfig;
import com.ixsatec.platform.util.FileUtil;

import java.io.File;

/**
 * 管理资源目录
 */
public class ResourceFileManager {

    public static synchronized String getResourcePath(Long fileName) {
        try {
            String path = createResourceDir(CrawlConfig.getConfig().getBasePath()) + fileName;
            new File(CrawlConfig.getConfig().getBasePath() + "/" + path).createNewFile();
            return "/" + path;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static synchronized String createResourceDir(String basePath) {
        String level_1 = FileUtil.createFolderDir(basePath);
        String level_2 = FileUtil.createFolderDir(level_1);
        String level_3 = FileUtil.createFolderDir(level_2);
        level_3 = FileUtil.createFileDir(level_3);
        String[] parts = level_3.split("/");
        //只保留资源目录之下的各级目录作为相对路径（三级编号目录，createFileDir又建了两级）
        String path = "";
        // For example, ".../base/a/b/c/d/e" gives "a/b/c/d/e/".
        for (int i = parts.length - 5; i < parts.length; i++) {
            path = path + parts[i] + "/";
        }
        return path;
    }
}
