/*
 * Keeps one shared keyed pool of FilterFormulaEval objects, keyed by form id, so callers can
 * borrow an evaluator and hand it back instead of building a new one each time. The pool is set up
 * once in the static block from SystemConfig properties. Callers borrow with borrowFormulaEval and
 * must return the same object under the same form id with returnFormulaEval. clear drops the
 * pooled entries for one form id. Checked pool exceptions are rethrown wrapped in
 * RuntimeException.
 */
package com.ixsatec.platform.ext.form.trigger.process.group;

import com.ixsatec.platform.ext.form.filter.FilterFormulaEval;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

/**
 * 变量记录集过滤表达计算器对象池工厂
 */
public class ContextRecordsFilterFormulaEvalPoolFactory {

    private static final GenericKeyedObjectPool<String, FilterFormulaEval> factory =
            new GenericKeyedObjectPool<String, FilterFormulaEval>(new ContexRecordstFilterFormulaEvalFactory());

    static {
        // A negative per-key total means commons-pool2 puts no limit on instances per form id, so
        // borrowing creates new evaluators rather than blocking.
        factory.setMaxTotalPerKey(-1);
        String maxIdle = SystemConfig.getInstance().getProperty("maxIdle");
        // A missing or blank "maxIdle" falls back to 2 idle evaluators per key; a non-numeric
        // value makes parseInt throw, and the class then fails to initialise.
        factory.setMaxIdlePerKey((maxIdle == null || maxIdle.trim().length() == 0) ? 2 : Integer.parseInt(maxIdle));
        String timeBetweenEvictionRunsMillis = SystemConfig.getInstance().getProperty("timeBetweenEvictionRunsMillis");
        // The default eviction interval is 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes; a
        // non-numeric property fails the same way as maxIdle.
        factory.setTimeBetweenEvictionRunsMillis((timeBetweenEvictionRunsMillis == null ||
                timeBetweenEvictionRunsMillis.trim().length() == 0) ? 30 * 60 * 1000 : Long.parseLong(timeBetweenEvictionRunsMillis));
    }

    /**
     * 从池中获取表达式计算器对象
     */
    public static FilterFormulaEval borrowFormulaEval(String formId) {
        try {
            // A null form id yields null instead of an evaluator, so callers must check the
            // result.
            if (formId == null) {
                return null;
            }
            return factory.borrowObject(formId);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 将表达式计算器对象放入池
     */
    public static void returnFormulaEval(String formId, FilterFormulaEval ffe) {
        try {
            // Null key or evaluator is ignored silently, which pairs with borrowFormulaEval
            // returning null for a null key.
            if (formId == null || ffe == null) {
                return;
            }
            factory.returnObject(formId, ffe);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 清除key下所有数据
     */
    public static void clear(String formId) {
        try {
            // Removes the pooled instances held under this form id, for example after that form's
            // definition changes.
            factory.clear(formId);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
