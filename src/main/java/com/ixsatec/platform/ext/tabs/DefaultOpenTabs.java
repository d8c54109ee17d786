/*
 * Keeps, per workspace id, the ordered ids of open form, app and website tabs, and stores each
 * list as a newline-separated .dat file found through the class loader. The save methods copy a
 * CurrentOpenTabs list into the shared maps, write the file beside system.config and record the
 * selected tab's id in SystemConfig. The read methods rebuild a CurrentOpenTabs from those files.
 * Each public method calls init before it touches a space, and every public method is
 * synchronized, so the three maps are only changed under a lock.
 */
package com.ixsatec.platform.ext.tabs;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;
import com.ixsatec.platform.workspace.Workspace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultOpenTabs {

    /**
     * Static flag locked on the class and changed only through setNeedRefresh;
     * TabResource.represent checks it to drop a session's cached tabs and reread them from disk.
     */
    public static synchronized boolean isNeedRefresh() {
        return needRefresh;
    }

    public static synchronized void setNeedRefresh(boolean needRefresh) {
        DefaultOpenTabs.needRefresh = needRefresh;
    }

    private static boolean needRefresh = false;
    /**
     * Per space id, the tab ids last read or saved. The three maps always share the same keys
     * because init adds all three lists together, and each list is reused, being cleared and
     * refilled on every save or read.
     */
    private Map<String, List<String>> spaceFormIds = new HashMap<String, List<String>>();
    private Map<String, List<String>> spaceAppIds = new HashMap<String, List<String>>();
    private Map<String, List<String>> spaceWebsiteIds = new HashMap<String, List<String>>();
    /**
     * Lazily created single instance; getInstance is synchronized on the class so two first calls
     * cannot create two instances.
     */
    private static DefaultOpenTabs tabs = null;

    private DefaultOpenTabs() {
    }

    public static synchronized DefaultOpenTabs getInstance() {
        if (tabs == null) {
            tabs = new DefaultOpenTabs();
        }
        return tabs;
    }

    /**
     * Saves the form tabs of one space. It mirrors cot's form id list into spaceFormIds, writes
     * that list as spaceId.dat with one id per line, and records the selected form id in
     * SystemConfig under the bare spaceId. In debug mode only the in-memory list changes. Failures
     * are printed and the writer is closed in finally, so nothing is thrown to the caller.
     */
    public synchronized void save(CurrentOpenTabs cot, String spaceId) {
        OutputStreamWriter osw = null;
        try {
            // Creates the space's three lists on first use, so the get calls below never return
            // null.
            init(spaceId);
            spaceFormIds.get(spaceId).clear();
            for (String formId : cot.getFormIds(spaceId)) {
                spaceFormIds.get(spaceId).add(formId);
            }
            // For ids f1 and f2 the content is f1 and f2, each followed by a newline. The last id
            // ends with a newline too, which matches the line-by-line read.
            StringBuffer sb = new StringBuffer();
            for (String formId : spaceFormIds.get(spaceId)) {
                sb.append(formId + "\n");
            }
            if (!SystemConfig.getInstance().isDebug()) {
                // Rejects an id that would put a path separator or NUL into the file name built
                // below, before any file is opened.
                checkSpaceId(spaceId);
                // If the class loader finds the data file it is overwritten in place; otherwise
                // the file is created in the directory that holds system.config.
                URL url = this.getClass().getClassLoader().getResource(spaceId + ".dat");
                String filePath = null;
                if (url == null) {
                    // no data file yet: create it next to system.config
                    url = this.getClass().getClassLoader().getResource("system.config");
                    filePath = new File(url.getFile()).getParent() + "/" + spaceId + ".dat";
                } else {
                    filePath = url.getFile();
                }
                // getFile returns the URL-encoded path, so it is decoded first; for example, %20
                // in a directory name becomes a space. FileOutputStream truncates the file, so the
                // new list replaces the old one entirely.
                osw = new OutputStreamWriter(new FileOutputStream(URLDecoder.decode(filePath, "UTF-8")));
                osw.write(sb.toString());

                try {
                    // The selected index arrives as a string. For index "1" and ids a, b, c the
                    // stored property is b, while null or "-1" stores "-1". Exceptions in this
                    // block, such as an index past the end of the list, are dropped, so the data
                    // file stays written even when the property is not.
                    if (!"-1".equals(cot.getCurrentOpenIndex(spaceId)) && cot.getCurrentOpenIndex(spaceId) != null) {
                        SystemConfig.getInstance().setProperty(spaceId, cot.getFormIds(spaceId).get(Integer.parseInt(cot.getCurrentOpenIndex(spaceId))));
                    } else {
                        SystemConfig.getInstance().setProperty(spaceId, "-1");
                    }
                    SystemConfig.getInstance().save();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloseHelper.closeWriter(osw);
        }
    }

    /**
     * Same steps as save but for app tabs: it uses the file spaceId_app.dat and the property key
     * spaceId_app.
     */
    public synchronized void saveAppTab(CurrentOpenTabs cot, String spaceId) {
        OutputStreamWriter osw = null;
        try {
            init(spaceId);
            spaceAppIds.get(spaceId).clear();
            for (String formId : cot.getAppIds(spaceId)) {
                spaceAppIds.get(spaceId).add(formId);
            }
            StringBuffer sb = new StringBuffer();
            for (String formId : spaceAppIds.get(spaceId)) {
                sb.append(formId + "\n");
            }
            if (!SystemConfig.getInstance().isDebug()) {
                checkSpaceId(spaceId);
                URL url = this.getClass().getClassLoader().getResource(spaceId + "_app.dat");
                String filePath = null;
                if (url == null) {
                    url = this.getClass().getClassLoader().getResource("system.config");
                    filePath = new File(url.getFile()).getParent() + "/" + spaceId + "_app.dat";
                } else {
                    filePath = url.getFile();
                }
                osw = new OutputStreamWriter(new FileOutputStream(URLDecoder.decode(filePath, "UTF-8")));
                osw.write(sb.toString());
                try {
                    if (!"-1".equals(cot.getCurrentAppOpenIndex(spaceId)) && cot.getCurrentAppOpenIndex(spaceId) != null) {
                        SystemConfig.getInstance().setProperty(spaceId + "_app", cot.getAppIds(spaceId).get(Integer.parseInt(cot.getCurrentAppOpenIndex(spaceId))));
                    } else {
                        SystemConfig.getInstance().setProperty(spaceId + "_app", "-1");
                    }
                    SystemConfig.getInstance().save();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloseHelper.closeWriter(osw);
        }
    }

    /**
     * Same steps as save but for website tabs: it uses the file spaceId_website.dat and the
     * property key spaceId_website.
     */
    public synchronized void saveWebsiteTab(CurrentOpenTabs cot, String spaceId) {
        OutputStreamWriter osw = null;
        try {
            init(spaceId);
            spaceWebsiteIds.get(spaceId).clear();
            for (String formId : cot.getWebsiteIds(spaceId)) {
                spaceWebsiteIds.get(spaceId).add(formId);
            }
            StringBuffer sb = new StringBuffer();
            for (String formId : spaceWebsiteIds.get(spaceId)) {
                sb.append(formId + "\n");
            }
            if (!SystemConfig.getInstance().isDebug()) {
                checkSpaceId(spaceId);
                URL url = this.getClass().getClassLoader().getResource(spaceId + "_website.dat");
                String filePath = null;
                if (url == null) {
                    url = this.getClass().getClassLoader().getResource("system.config");
                    filePath = new File(url.getFile()).getParent() + "/" + spaceId + "_website.dat";
                } else {
                    filePath = url.getFile();
                }
                osw = new OutputStreamWriter(new FileOutputStream(URLDecoder.decode(filePath, "UTF-8")));
                osw.write(sb.toString());
                try {
                    if (!"-1".equals(cot.getCurrentWebsiteOpenIndex(spaceId)) && cot.getCurrentWebsiteOpenIndex(spaceId) != null) {
                        SystemConfig.getInstance().setProperty(spaceId + "_website", cot.getWebsiteIds(spaceId).get(Integer.parseInt(cot.getCurrentWebsiteOpenIndex(spaceId))));
                    } else {
                        SystemConfig.getInstance().setProperty(spaceId + "_website", "-1");
                    }
                    SystemConfig.getInstance().save();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloseHelper.closeWriter(osw);
        }
    }

    /**
     * Rebuilds the tabs of every workspace the finder returns, using each item id as a space id.
     * The form, app and website files of a space are read in separate try blocks, so a missing or
     * unreadable file skips only that category. For a missing file getResource returns null, and
     * the openStream call then throws.
     */
    public synchronized CurrentOpenTabs read(SecurityContext sc) {
        try {
            // The finder receives start 0 and limit -1; the items it returns are the spaces
            // iterated below.
            URIInstance inst = new URIInstance();
            inst.addParam("start", "0");
            inst.addParam("limit", "-1");
            Workspace w = new Workspace();
            ItemFeed feed = w.getContext().getFinder().find(inst);
            // The workspace context is closed as soon as the feed is fetched, before any file is
            // read.
            w.getContext().close();

            CurrentOpenTabs cot = new CurrentOpenTabs();
            for (Item i : feed.getItems()) {
                BufferedReader br = null;
                try {
                    String spaceId = i.getId();
                    init(spaceId);
                    // Cleared before refilling so the lines of an earlier read are not added
                    // twice.
                    spaceFormIds.get(spaceId).clear();
                    URL url = this.getClass().getClassLoader().getResource(spaceId + ".dat");
                    br = new BufferedReader(new InputStreamReader(url.openStream()));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        spaceFormIds.get(spaceId).add(line);
                    }
                    br.close();

                    // Reached only when the whole file was read; after an exception cot gets no
                    // form tabs for this space.
                    cot.initTabs(spaceFormIds.get(spaceId), spaceId, sc);
                } catch (Exception e) {
                    if (br != null) {
                        br.close();
                    }
                }

                try {
                    String spaceId = i.getId();
                    init(spaceId);
                    spaceAppIds.get(spaceId).clear();
                    URL url = this.getClass().getClassLoader().getResource(spaceId + "_app.dat");
                    br = new BufferedReader(new InputStreamReader(url.openStream()));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        spaceAppIds.get(spaceId).add(line);
                    }
                    br.close();

                    cot.initAppTabs(spaceAppIds.get(spaceId), spaceId, sc);
                } catch (Exception e) {
                    CloseHelper.closeReader(br);
                }
                try {
                    String spaceId = i.getId();
                    init(spaceId);
                    spaceWebsiteIds.get(spaceId).clear();
                    URL url = this.getClass().getClassLoader().getResource(spaceId + "_website.dat");
                    br = new BufferedReader(new InputStreamReader(url.openStream()));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        spaceWebsiteIds.get(spaceId).add(line);
                    }
                    br.close();

                    cot.initWebsiteTabs(spaceWebsiteIds.get(spaceId), spaceId, sc);
                } catch (Exception e) {
                    CloseHelper.closeReader(br);
                }
            }
            return cot;
        } catch (Exception e) {
            // workspaces could not be listed: read only the default one
            return read(Workspace.getDefaultWorkspaceId(), sc);
        }
    }

    /**
     * Reads the three files of a single space in the same per-category way, and is also the
     * fallback of read(sc). A space with no files yields an empty CurrentOpenTabs rather than
     * null.
     */
    public synchronized CurrentOpenTabs read(String spaceId, SecurityContext sc) {
        BufferedReader br = null;
        CurrentOpenTabs cot = new CurrentOpenTabs();

        try {
            init(spaceId);
            spaceFormIds.get(spaceId).clear();
            URL url = this.getClass().getClassLoader().getResource(spaceId + ".dat");
            br = new BufferedReader(new InputStreamReader(url.openStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                spaceFormIds.get(spaceId).add(line);
            }
            br.close();

            cot.initTabs(spaceFormIds.get(spaceId), spaceId, sc);
        } catch (Exception e) {
            CloseHelper.closeReader(br);
        }

        try {
            init(spaceId);
            spaceAppIds.get(spaceId).clear();
            URL url = this.getClass().getClassLoader().getResource(spaceId + "_app.dat");
            br = new BufferedReader(new InputStreamReader(url.openStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                spaceAppIds.get(spaceId).add(line);
            }
            br.close();

            cot.initAppTabs(spaceAppIds.get(spaceId), spaceId, sc);
        } catch (Exception e) {
            CloseHelper.closeReader(br);
        }

        try {
            init(spaceId);
            spaceWebsiteIds.get(spaceId).clear();
            URL url = this.getClass().getClassLoader().getResource(spaceId + "_website.dat");
            br = new BufferedReader(new InputStreamReader(url.openStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                spaceWebsiteIds.get(spaceId).add(line);
            }
            br.close();

            cot.initWebsiteTabs(spaceWebsiteIds.get(spaceId), spaceId, sc);
        } catch (Exception e) {
            CloseHelper.closeReader(br);
        }
        return cot;
    }

    /**
     * Decodes the id first, so an encoded separator such as %2F is also caught. It then throws
     * IOException for a slash, a backslash or NUL. The save methods catch and print this
     * exception, so nothing is written.
     */
    private static void checkSpaceId(String spaceId) throws IOException {
        String decoded = URLDecoder.decode(spaceId, "UTF-8");
        if (decoded.indexOf('/') >= 0 || decoded.indexOf('\\') >= 0 || decoded.indexOf('\0') >= 0) {
            throw new IOException("Invalid space id: " + spaceId);
        }
    }

    /**
     * Adds an empty list for the space to each map that lacks one and leaves existing lists
     * intact. It is not synchronized itself and is called only from synchronized methods.
     */
    private void init(String spaceId) {
        if (spaceFormIds.get(spaceId) == null) {
            spaceFormIds.put(spaceId, new ArrayList<String>());
        }
        if (spaceAppIds.get(spaceId) == null) {
            spaceAppIds.put(spaceId, new ArrayList<String>());
        }
        if (spaceWebsiteIds.get(spaceId) == null) {
            spaceWebsiteIds.put(spaceId, new ArrayList<String>());
        }
    }
}
