/*
 * Writes trigger log entries for a space through LogPersister, stamped with the current user and
 * time, and deletes a space's entries from the triggerlog table. A per-space enabled flag lives in
 * a shared concurrent map. log itself does not read that flag.
 */
package com.ixsatec.platform.ext.form.trigger.exec;

import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Logger {

    private static ConcurrentMap<String, Boolean> ENABLEDS = new ConcurrentHashMap<String, Boolean>();

    public static void log(String spaceId, String formLabel, String triggerLabel, String content) {

        // Any failure while building or saving the entry is swallowed so that logging never throws
        // to the caller. The stack trace is printed only in debug mode.
        try {

            LogInfo info = new LogInfo();
            info.setSpaceId(spaceId);
            info.setFormLabel(formLabel);
            info.setTriggerLabel(triggerLabel);
            info.setContent(content);
            info.setCreatorName(TransactionContext.getSecurityContext().getUserName());
            info.setCreatorNum(TransactionContext.getSecurityContext().getUserId());
            info.setCreated(new Timestamp(System.currentTimeMillis()));

            LogPersister.create(info);
        } catch (Exception ex) {
            if (SystemConfig.getInstance().isDebug()) {
                ex.printStackTrace();
            }
        }
    }

    public static boolean isEnable(String spaceId) {
        return ENABLEDS.containsKey(spaceId);
    }

    /**
     * Only the key's presence counts, which is why disable removes the key instead of storing
     * false.
     */
    public static void enable(String spaceId) {
        ENABLEDS.put(spaceId, true);
    }

    public static void disable(String spaceId) {
        ENABLEDS.remove(spaceId);
    }

    public static void clear(String spaceId) {

        try {
            Connection con = TransactionContext.getConnection();
            PreparedStatement s = con.prepareStatement("delete from triggerlog where spaceid=?");
            s.setString(1, spaceId);
            s.executeUpdate();
            s.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {

            // Runs on both success and failure, so the transaction context is closed whichever way
            // the delete ends.
            TransactionContext.close();
        }
    }

    /**
     * Walks the cause chain to the innermost throwable and joins its toString and message with
     * '#'. For example, an exception wrapping IOException("disk") yields "java.io.IOException:
     * disk#disk".
     */
    public static String getErrorInfo(Exception ex) {

        Throwable e = ex;
        Throwable t = e.getCause();

        while (t != null) {
            e = t;
            t = e.getCause();
        }

        return e.toString() + "#" + e.getMessage();
    }
}
