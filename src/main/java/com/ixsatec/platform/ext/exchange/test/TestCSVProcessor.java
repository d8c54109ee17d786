/*
 * JUnit test that prepares the runtime through DerbyHelper, GroovyRunner, FormCache and
 * DatabaseModel, in that order. It then loads one form by id and imports a CSV file into it with
 * CSVProcessor, using the transaction connection.
 */
package com.ixsatec.platform.ext.exchange.test;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.database.DerbyHelper;
import com.ixsatec.platform.ext.exchange.CSVDataSource;
import com.ixsatec.platform.ext.exchange.CSVProcessor;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormCache;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.groovy.GroovyRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestCSVProcessor {

	@Before
	public void setUp() throws Exception {
		DerbyHelper.start();
		DerbyHelper.init();
		GroovyRunner.runAll();
		FormCache.setup();
		DatabaseModel.getInstance();
	}

	@After
	public void shutdown() throws Exception {
	}
	
	@Test
	public void testProcess(){
		try{
			Form form=new Form();
			form.setId("712fad50-0706-4741-8a0d-fb91de06a8ed");
			form=(Form)form.getContext().load(form);
			
			CSVDataSource ds=new CSVDataSource("c:/万级数据.csv");
			ds.setStartLine(1);
			
			CSVProcessor cp=new CSVProcessor(ds,form,TransactionContext.getConnection(),"测试用户","100006");
			cp.process();
		}
		catch(Exception ex){
			ex.printStackTrace();
			// The exception is wrapped so that JUnit reports the test as failed rather than
			// passed.
			throw new RuntimeException(ex);
		}		
	}

}
