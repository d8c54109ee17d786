/*
 * Holds one shared Quartz scheduler taken from StdSchedulerFactory's default. It wraps start,
 * shutdown, job scheduling and deletion so that a SchedulerException is printed rather than
 * thrown. preprocess adjusts cron text before a trigger is built from it.
 */
package com.ixsatec.platform.ext.form.report;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class MFScheduler {

    private static MFScheduler mfscheduler = null;

    private Scheduler scheduler = null;

    private MFScheduler() {
        try {
            scheduler = StdSchedulerFactory.getDefaultScheduler();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }

    }

    public static MFScheduler getInstance() {

        if (mfscheduler == null) {
            mfscheduler = new MFScheduler();
        }

        return mfscheduler;
    }

    public void start() {
        try {
            scheduler.start();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    public void shutdown() {
        try {
            scheduler.shutdown();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    public void removeJob(String name) {
        try {
            // A null group makes Quartz look the job up by name in its default group.
            scheduler.deleteJob(name, null);
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    public void addJob(JobDetail detail, Trigger trigger) {
        try {
            // Binds the trigger to this job by name, so scheduleJob receives a matching pair.
            trigger.setJobName(detail.getName());
            scheduler.scheduleJob(detail, trigger);

        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    // Adapts a tab-separated cron expression to Quartz's day-of-month / day-of-week rules
    public static String preprocess(String expr) {

        // When day-of-week is "*", only that last field becomes "?", so 0 0 8 * * * becomes 0 0 8
        // * * ?; Quartz needs one of day-of-month and day-of-week to be "?".
        if (expr.endsWith("*"))
            expr = expr.substring(0, expr.length() - 1) + "?";
        else {

            // This branch expects tab-separated fields. Index 3, the day-of-month, is set to "?",
            // so 0 30 8 * * MON becomes 0 30 8 ? * MON, and the trailing tab left by the rejoin is
            // dropped by trim.
            String[] sa = expr.split("\t");

            sa[3] = "?";

            expr = "";
            for (String s : sa) {
                expr = expr + s + "\t";
            }
            expr = expr.trim();
        }
        return expr;
    }
}
