/*
 * A Lucene HitCollector that, for each matching document, reads the "$/uid" value. It loads only
 * the first stored field, and any exception is printed so collection goes on to the next hit.
 */
package com.ixsatec.platform.ext.fulltext;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.LoadFirstFieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.HitCollector;

public class RecordHitCollector extends HitCollector {
	private int totalRecords = 0;
	private int start;
	private int limit;
	private IndexReader reader;
	
	private LoadFirstFieldSelector uidSelector = new LoadFirstFieldSelector();

	public RecordHitCollector(IndexReader reader){
		this.reader = reader;
	}
	
	public void collect(int doc, float score) {
		try{
			Document document = reader.document(doc, uidSelector);

			document.get("$/uid");

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
