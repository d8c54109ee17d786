/*
 * Keeps per-thread state for one unit of work: a JDBC connection, transaction and trigger flags,
 * the current item, message, language and property name, and the security context. It also holds
 * trigger contexts, text-serial values, a run-as-system depth and an after-commit event queue.
 * Callers get the connection through getConnection or begin and finish with commit or rollback.
 * They must call close in finally, which restores auto-commit, returns the connection to
 * ConnectionFactory and empties the slot. clearThreadLocalPerStep drops step-level state, while
 * clearThreadLocal drops most of the rest, including other classes' thread-locals.
 */
package com.ixsatec.platform.runtime;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordOperator;
import com.ixsatec.platform.ext.form.serial.TextSerial;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.exec.InfiniteLoopChecker;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemEvent;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.workspace.Variables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class TransactionContext {
	/**
	 * When true, every connection operation prints the thread id and the connection to standard
	 * output.
	 */
	private static boolean debug = false;
	
	/**
	 * Null means this thread holds no connection; close sets it back to null.
	 */
	private static final ThreadLocal<Connection> currentConnection = new ThreadLocal<Connection>();
	private static final ThreadLocal<Item> currentItem = new ThreadLocal<Item>();
	private static final ThreadLocal<String> currentPropertyName = new ThreadLocal<String>();
	private static final ThreadLocal<String> currentMessage = new ThreadLocal<String>();
	private static final ThreadLocal<String> currentI18N = new ThreadLocal<String>();
	/**
	 * The initial value makes get never return null, so unboxing in isGlobalTransaction cannot
	 * throw.
	 */
	private static final ThreadLocal<Boolean> currentGlobalTrans = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() {
			return false;
		}
	};
	private static final ThreadLocal<Boolean> currentInTrigger = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() {
			return false;
		}
	};
	
	/**
	 * 此对象不需要在每次Step后执行remove或者clear
	 */
	private static final ThreadLocal<Variables> globalVars = new ThreadLocal<Variables>() {
		protected Variables initialValue() {
			return new Variables();
		}
	};
	
	public static Variables getGlobalVars() {
		return globalVars.get();
	}
	
	private static final ThreadLocal<Boolean> increaseTextSerial = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() {
			return false;
		}
	};
	
	/**
	 * clearIncreaseTextSerial removes this map along with the flag, so the next get yields a new
	 * empty map and false.
	 */
	private static final ThreadLocal<Map<String, String>> textSerialValues = new ThreadLocal<Map<String, String>>() {
		protected Map<String, String> initialValue() {
			return new HashMap<String, String>();
		}
	};
	
	public static void setIncreaseTextSerial() {
		increaseTextSerial.set(true);
	}

	public static void clearIncreaseTextSerial() {
		increaseTextSerial.remove();
		textSerialValues.remove();
	}
	
	public static boolean isIncreaseTextSerial() {
		return increaseTextSerial.get();
	}
	
	public static Map<String, String> getCurrentTextSerialValues() {
		return textSerialValues.get();
	}
	
	/**
	 * A nesting depth, not a flag. Two calls of setRunAsSystem(true) give 2; one removeRunAsSystem
	 * leaves 1, still system. A second removal reaches 0 and drops the entry.
	 */
	private static final ThreadLocal<Integer> runAsSystem = new ThreadLocal<Integer>() {
		protected Integer initialValue() {
			return 0;
		}
	};
	
	public static boolean isRunAsSystem() {
		return runAsSystem.get() > 0;
	}
	
	public static void setRunAsSystem(boolean ras) {
		if(ras)
			runAsSystem.set(runAsSystem.get() + 1);
		else
			runAsSystem.set(runAsSystem.get() - 1);
	}
	
	public static void removeRunAsSystem() {
		runAsSystem.set(runAsSystem.get() - 1);

		if(runAsSystem.get() < 1)
			runAsSystem.remove();
	}

	/**
	 * Events queue here through addItemEvent and run only when execute is called; commit does not
	 * run them.
	 */
	private static final ThreadLocal<TaskQueue> currentAfterCommitTaskQueue = new ThreadLocal<TaskQueue>() {
		protected TaskQueue initialValue() {
			return new TaskQueue();
		}
	};
	
	private static final ThreadLocal<SecurityContext> currentSecurityContext = new ThreadLocal<SecurityContext>();
	
	private static final ThreadLocal<Map<String, ExecutionContext>> triggerContext = new ThreadLocal<Map<String, ExecutionContext>>() {
		protected Map<String, ExecutionContext> initialValue() {
			return new HashMap<String, ExecutionContext>();
		}
	};
	
	public static void setTriggerContext(ExecutionContext ec) {
		// The key is the form id, a hyphen and the record id, matching getTriggerContext. For
		// example, form "F1" and record "42" give "F1-42"; a later context for the same pair
		// replaces the earlier one.
		triggerContext.get().put(ec.getCurrentRecord().getForm().getId()
				+ "-" + ec.getCurrentRecord().getId(), ec);
	}
	
	public static ExecutionContext getTriggerContext(String formId, String recordId) {
		ExecutionContext ec = triggerContext.get().get(formId + "-" + recordId);
		// When nothing is stored, an empty context is created and kept, so later calls for the
		// same pair share that instance.
		if(ec == null)
			ec = new ExecutionContext();
                
		triggerContext.get().put(formId + "-" + recordId, ec);
		return ec;
	}
	
	public static void setSecurityContext(SecurityContext sc) {
		currentSecurityContext.set(sc);
	}
	public static SecurityContext getSecurityContext() {
		return currentSecurityContext.get();
	}
	public static void removeSecurityContext() {
		currentSecurityContext.remove();
	}
	
	public static void setGlobalTransactionFlag() {
		currentGlobalTrans.set(true);
	}
	
	public static void cancelGlobalTransactionFlag() {
		currentGlobalTrans.set(false);
	}
	
	public static boolean isGlobalTransaction() {
		return currentGlobalTrans.get();
	}
	

	public static void setInTriggerFlag() {
		currentInTrigger.set(true);
	}
	
	public static void cancelInTriggerFlag() {
		currentInTrigger.set(false);
	}
	
	public static boolean isInTrigger() {
		return currentInTrigger.get();
	}
	
	public static void addItemEvent(ItemEvent e) {
		currentAfterCommitTaskQueue.get().addItemEvent(e);
	}
	
	public static void execute() {
		currentAfterCommitTaskQueue.get().execute();
	}
	
	/**
	 * The connection is created only when the slot is empty or holds a closed connection;
	 * otherwise the thread keeps reusing the same one. On an empty slot, read-uncommitted
	 * isolation is set unless the databaseType property is "Oracle".
	 */
	public static Connection getConnection() {
		try {
			Connection con = currentConnection.get();
			if(con == null) {
				con = ConnectionFactory.getInstance().getConnection();
				if(! "Oracle".equals(SystemConfig.getInstance()
						.getProperty("databaseType"))) {
					con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				}
				
				currentConnection.set(con);
			} else if(con.isClosed()){
				con = ConnectionFactory.getInstance().getConnection();
				currentConnection.set(con);
			}
			
			if(debug) {
				System.out.println(Thread.currentThread().getId());
				System.out.println("GET" + con);
			}
			
			return con;
			
		} catch(Exception ex) {
			throw new RuntimeException("TransactionContext.getConnection", ex);
		}
	}
	
	/**
	 * Gets or replaces the connection like getConnection, then turns off auto-commit. Statements
	 * share one transaction until commit, rollback or close.
	 */
	public static void begin() {
		try {
			Connection con = currentConnection.get();
			if(con == null) {
				con = ConnectionFactory.getInstance().getConnection();
				currentConnection.set(con);
			} else if(con.isClosed()){
				con = ConnectionFactory.getInstance().getConnection();
				currentConnection.set(con);
			}
			con.setAutoCommit(false);
			
			if(debug) {
				System.out.println(Thread.currentThread().getId());
				System.out.println("BEGIN" + con);
			}
		} catch(SQLException ex) {
			throw new RuntimeException("TransactionContext.begin", ex);
		}
	}
	
	public static void setAutoCommit() {
		try {
			Connection con = currentConnection.get();
			if(con == null) {
				con = ConnectionFactory.getInstance().getConnection();
				currentConnection.set(con);
			} else if(con.isClosed()){
				con = ConnectionFactory.getInstance().getConnection();
				currentConnection.set(con);
			}
			// With auto-commit on, each statement commits by itself.
			con.setAutoCommit(true);
			
			if(debug) {
				System.out.println(Thread.currentThread().getId());
				System.out.println("BEGIN" + con);
			}
		} catch(SQLException ex) {
			throw new RuntimeException("TransactionContext.setAutoCommit", ex);
		}
	}
	
	/**
	 * Does nothing to the database when the thread has no connection. After a successful commit it
	 * restores auto-commit. On failure it prints the error, rolls back that connection and
	 * rethrows wrapped. The global-transaction flag is reset on every path.
	 */
	public static void commit() {
		Connection con = null;
		try {
			con = currentConnection.get();
			if(con != null) {
				con.commit();
				if(con.getAutoCommit() == false)
					con.setAutoCommit(true);
			}
			
			if(debug) {
				System.out.println(Thread.currentThread().getId());
				System.out.println("COMMIT" + con);
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
			rollback(con);
			
			throw new RuntimeException("TransactionContext.commit", ex);
		} finally {
			currentGlobalTrans.set(false);
		}
	}
	
	/**
	 * Restores auto-commit before handing the connection back to the factory. An error while
	 * restoring is only printed, and the connection is still returned and the slot cleared.
	 */
	public static void close() {
		Connection con = currentConnection.get();
		try {
			if(con != null && con.getAutoCommit() == false)
				con.setAutoCommit(true);
			
			if(debug) {
				System.out.println(Thread.currentThread().getId());
				System.out.println("CLOSE" + con);
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if(con != null)
				ConnectionFactory.getInstance().close(con);
			
			currentConnection.set(null);
		}
	}
	
	/**
	 * Rolls back the given connection whenever it is non-null, regardless of its auto-commit mode;
	 * commit uses this on failure.
	 */
	public static void rollback(Connection con) {
		try {
			if(con != null)
				con.rollback();
			
			if(debug) {
				System.out.println(Thread.currentThread().getId());
				System.out.println("ROLLBACK" + con);
			}
			
		} catch(SQLException ex) {
			throw new RuntimeException("TransactionContext.rollback", ex);
		}
	}
	
	public static void rollback() {
		try {
			Connection con = currentConnection.get();
			
			if(con != null) {
				// JDBC throws SQLException on rollback in auto-commit mode, so rollback happens
				// only inside an open transaction.
				if(!con.getAutoCommit()) 
					con.rollback();
			}
			
			if(debug) {
				System.out.println(Thread.currentThread().getId());
				System.out.println("ROLLBACK" + con);
			}
			
		} catch(SQLException ex) {
			throw new RuntimeException("TransactionContext.rollback", ex);
		}
	}
	
	public static void setItem(Item item) {
		currentItem.set(item);
	}
	
	public static Item getItem() {
		return currentItem.get();
	}
	
	public static void setMessage(String message) {
		currentMessage.set(message);
	}
	
	public static String getMessage() {
		return currentMessage.get();
	}
	
	public static void setCurrentI18N(String lang) {
		currentI18N.set(lang);
	}
	
	public static String getCurrentI18N() {
		// Falls back to SystemConfig's locale when no language was set for this thread.
		return currentI18N.get() == null ? SystemConfig.getLocale() : currentI18N.get();
	}

	public static void setPropertyName(String propertyName) {
		currentPropertyName.set(propertyName);
	}
	
	public static String getPropertyName() {
		return currentPropertyName.get();
	}
	
	/**
	 * The connection slot is removed without closing the connection, so call close first. The
	 * run-as-system depth and this class's text-serial entries are left for their own methods. An
	 * exception from any call skips the removals after it and is discarded.
	 */
	public static void clearThreadLocal() {
		try {
			currentConnection.remove();
			currentItem.remove();
			currentMessage.remove();
			currentI18N.remove();
			currentGlobalTrans.remove();
			currentInTrigger.remove();
			currentAfterCommitTaskQueue.remove();
			currentSecurityContext.remove();
			triggerContext.remove();
			currentPropertyName.remove();
			InfiniteLoopChecker.clearThreadLocal();
			VirtualRecordOperator.clearThreadLocal();
			TextSerial.clearThreadLocal();
			globalVars.remove();
		} catch(Exception ex) {
		}
	}
	
	/**
	 * Clears only step-level state. The connection, transaction flags, security context, language,
	 * after-commit queue and global variables remain for the rest of the request.
	 */
	public static void clearThreadLocalPerStep() {
		try {
			currentItem.remove();
			currentMessage.remove();
			triggerContext.remove();
			currentPropertyName.remove();
			InfiniteLoopChecker.clearThreadLocal();
			VirtualRecordOperator.clearThreadLocal();
		} catch(Exception ex) {
		}
	}
}
