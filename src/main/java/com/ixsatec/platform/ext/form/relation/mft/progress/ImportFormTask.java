/*
 * Form-import job whose progress and log are read through ProgressReader. Callers set the XML
 * payload, space, nickname and digital id, then call importForms. It creates a fresh progress and
 * logger, runs RecursiveMFTImporter inside a global transaction, and commits and then executes on
 * success. On failure it rolls back, reloads the database model from the connection and rethrows
 * as a RuntimeException, and the context is closed in every case.
 */
package com.ixsatec.platform.ext.form.relation.mft.progress;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.form.relation.mft.RecursiveMFTImporter;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.UUID;

public class ImportFormTask extends ProgressReader {

	private String xml;

	private String spaceId;

	private String nickName;

	private String digitalId;

	public ImportFormTask(){}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getDigitalId() {
		return digitalId;
	}

	public void setDigitalId(String digitalId) {
		this.digitalId = digitalId;
	}

	public void importForms() {
		try {
			TransactionContext.begin();
			TransactionContext.setGlobalTransactionFlag();

			String logPath = SystemConfig.getInstance().getProperty(
					"form.export");
			// New progress and logger objects are set before importing and passed to the importer
			// through the super getters, so readers of this task see this run's state.
			this.setProgress(new ImportFormProgress());
			this.setLogger(Logger.getLogger(30, UUID.randomUUID().toString()));
			// Logs go to a logs folder under the form.export setting; an unset property yields the
			// path "null/logs".
			this.logger.setLogDir(logPath + "/logs");
			this.logger.startLogging();
			RecursiveMFTImporter.importForms(super.getProgress(), super.getLogger(),
					xml, spaceId, nickName, digitalId, null);

			TransactionContext.commit();
			TransactionContext.execute();

		} catch (Exception ex) {
			TransactionContext.rollback();
			// Reloading the model after rollback brings it back in line with the rolled-back
			// database.
			DatabaseModel.getInstance().reloadModel(
					TransactionContext.getConnection());
			throw new RuntimeException("Form import failed", ex);
		} finally {
			TransactionContext.close();
		}
	}

	@Override
	public void cancel() {

	}
}
