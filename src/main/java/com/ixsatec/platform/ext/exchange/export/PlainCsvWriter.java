/*
 * Runs the inherited CSV export between its before and after hooks, logging failures and marking
 * progress corrupted instead of rethrowing.
 */
package com.ixsatec.platform.ext.exchange.export;

/**
 * 导出CSV文件
 */
public class PlainCsvWriter extends PostProcessCSVWriter {
	@Override
	public void exportData(){
		try {
			super.beforeExport();
			super.exportData();
			
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(ex.getMessage(),2);
			progress.setCorrupted(true);
			progress.setStatus(ex.getMessage());
		}finally{
			// Runs even when beforeExport or exportData throws.
			super.afterExport();
		}
	}
	
	
}
