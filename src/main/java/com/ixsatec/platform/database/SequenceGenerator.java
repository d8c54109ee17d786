/*
 * Keeps per-column integer counters for tables in memory, backed by DBSEQ rows that hold TABNAME,
 * FIELDNAME, CURRENTVAL and DIRTY. init must run first: it loads every row into the shared static
 * map, and for rows marked dirty it resets the counter to the column's current MAX and then clears
 * the mark. next and decrease work only on the in-memory AtomicInteger, so the database lags until
 * flush or set writes the value back. create, drop and set change the row before the map, so a
 * failed statement leaves memory untouched.
 */
package com.ixsatec.platform.database;

import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据库sequence实现
 */
public class SequenceGenerator
{
    /**
     * Shared by all callers and threads. Each key is the table name, "_" and the field name, and
     * each value is the last number handed out for that pair.
     */
    private static ConcurrentMap<String, AtomicInteger> sequences = new ConcurrentHashMap<String, AtomicInteger>();

    /**
     * Starts a counter at 0 in both DBSEQ and memory, so the first next call returns 1. The insert
     * runs on the current transaction connection and is not committed here.
     */
    public static void create(String tabname, String fieldname)
    {
        try
        {
            Connection con = TransactionContext.getConnection();
            PreparedStatement st = con.prepareStatement("INSERT INTO DBSEQ(TABNAME,FIELDNAME,CURRENTVAL) VALUES(?,?,0)");
            st.setString(1, tabname);
            st.setString(2, fieldname);
            st.executeUpdate();
            st.close();

            sequences.put(tabname + "_" + fieldname, new AtomicInteger(0));
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    //在取值的时候，各个事务之间同步这个值
    public static int next(String tabname, String fieldname)
    {
        try
        {
            // Lookup and increment make no database round trip. Example: a counter at 41 returns
            // 42. For a pair never created or loaded, the map yields null and the call fails with
            // a RuntimeException.
            AtomicInteger current = sequences.get(tabname + "_" + fieldname);
            return current.incrementAndGet();
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static boolean decrease(String tabname, String fieldname, int prevVal)
    {
        try
        {
            // -1 means there is no number to give back, so the counter is left alone.
            if (prevVal == -1)
            {
                return false;
            }
            AtomicInteger current = sequences.get(tabname + "_" + fieldname);
            // Steps back only if no other caller has taken a number since. With prevVal 41 and the
            // counter at 42, it returns to 41 and yields true. If another next already moved it to
            // 43, it stays there and yields false.
            return current.compareAndSet(prevVal + 1, prevVal);
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static int current(String tabname, String fieldname)
    {
        try
        {
            // Reads memory only, so this value can be ahead of CURRENTVAL until flush or set runs.
            return sequences.get(tabname + "_" + fieldname).get();
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }
  
    public static void drop(String tabname, String fieldname)
    {
        try
        {
            Connection con = TransactionContext.getConnection();
            PreparedStatement st = con.prepareStatement("DELETE FROM DBSEQ WHERE TABNAME = ? AND FIELDNAME = ?");
            st.setString(1, tabname);
            st.setString(2, fieldname);
            st.executeUpdate();
            st.close();

            // The map entry is removed only after the delete succeeds; later next calls for the
            // pair then fail.
            sequences.remove(tabname + "_" + fieldname);
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * 把内存中的值更新到数据库中
     */
    public static void flush(String tabname, String fieldname)
    {
        try
        {
            Connection con = TransactionContext.getConnection();
            PreparedStatement st = con.prepareStatement("UPDATE DBSEQ SET CURRENTVAL = ? WHERE TABNAME = ? AND FIELDNAME = ?");
            // Only CURRENTVAL is written; the DIRTY flag is left as it was.
            st.setInt(1, current(tabname, fieldname));
            st.setString(2, tabname);
            st.setString(3, fieldname);
            st.executeUpdate();
            st.close();
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    //更新数据库及内存中的当前值
    public static void set(String tabname, String fieldname, int current)
    {
        try
        {
            Connection con = TransactionContext.getConnection();
            PreparedStatement st = con.prepareStatement("UPDATE DBSEQ SET CURRENTVAL = ? WHERE TABNAME = ? AND FIELDNAME = ?");
            st.setInt(1, current);
            st.setString(2, tabname);
            st.setString(3, fieldname);
            st.executeUpdate();
            st.close();

            // A new AtomicInteger replaces the entry, so the next number handed out is current +
            // 1.
            sequences.put(tabname + "_" + fieldname, new AtomicInteger(current));
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static void setDirty(String tabname, String fieldname)
    {
        try
        {
            Connection con = TransactionContext.getConnection();
            PreparedStatement st = con.prepareStatement("UPDATE DBSEQ SET DIRTY = 1 WHERE TABNAME = ? AND FIELDNAME = ?");
            st.setString(1, tabname);
            st.setString(2, fieldname);
            st.executeUpdate();
            st.close();
            // Commits at once, which also commits any other pending work on that connection, so
            // the mark persists even if the caller fails later.
            con.commit();
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }
    
    public static void clearDirty(String tabname, String fieldname)
    {
        try
        {
            Connection con = TransactionContext.getConnection();
            PreparedStatement st = con.prepareStatement("UPDATE DBSEQ SET DIRTY = 0 WHERE TABNAME = ? AND FIELDNAME = ?");
            st.setString(1, tabname);
            st.setString(2, fieldname);
            st.executeUpdate();
            st.close();
            // Committed immediately like setDirty, so a cleared mark survives a later failure.
            con.commit();
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static void init()
    {
        try
        {
            //加载数据库中的DBSEQ到内存中来
            Connection con = TransactionContext.getConnection();
            Statement st = con.createStatement();

            // The FLUSHSEQ property forces one full resync. Every row is marked dirty, and the
            // property is reset to false and saved, so the next start loads the values as stored.
            if ("true".equals(SystemConfig.getInstance().getProperty("FLUSHSEQ")))
            {
                st.executeUpdate("UPDATE DBSEQ SET DIRTY=1");
                SystemConfig.getInstance().setProperty("FLUSHSEQ", "false");
                SystemConfig.getInstance().save();
            }

            List<String> dirtyTables = new ArrayList<String>();

            ResultSet rs = st.executeQuery("SELECT * FROM DBSEQ");
            while (rs.next())
            {
                String tableName = rs.getString("TABNAME");
                String fieldName = rs.getString("FIELDNAME");
                int currentVal = rs.getInt("CURRENTVAL");
                int dirty = rs.getInt("DIRTY");

                if (dirty > 0)
                {
                    // Dirty pairs are only collected here, so sync and clearDirty run after this
                    // scan and its statement are closed.
                    dirtyTables.add(tableName + "#" + fieldName);
                }

                // Every row, dirty or not, first gets its stored value; dirty ones are overwritten
                // by sync below.
                sequences.put(tableName + "_" + fieldName, new AtomicInteger(currentVal));
            }
            st.close();

            for (String value : dirtyTables)
            {
                String[] arr = value.split("#");
                try
                {
                    sync(arr[0], arr[1]);
                    clearDirty(arr[0], arr[1]);
                } catch (Exception ex)
                {
                    //同步失败时保留dirty标记，下次启动再同步
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        } finally
        {
            // TransactionContext is closed on success and on failure alike.
            TransactionContext.close();
        }
    }

    /**
     * Resets a counter to the largest value already stored in the column, writing it to DBSEQ and
     * to memory through set.
     */
    public static void sync(String tableName, String fieldName)
    {
        //检查值
        try
        {
            Connection con = TransactionContext.getConnection();
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT MAX(" + fieldName + ") FROM " + tableName);
            rs.next();
            // On an empty table MAX is SQL NULL and getInt returns 0, so the counter restarts at 0
            // and the next number is 1. If the rows go up to 57, the counter becomes 57.
            int currentVal = rs.getInt(1);
            rs.close();
            st.close();
            set(tableName, fieldName, currentVal);
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }
}
