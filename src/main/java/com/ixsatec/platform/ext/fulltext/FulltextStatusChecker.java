/*
 * Reads the form aliases flagged as deleted and drops each one's index, then reads those flagged
 * as updated and rebuilds each one's index. Each flag is reset before the matching asynchronous
 * call goes to the shared Lucene operator, and deletions always run before rebuilds.
 */
package com.ixsatec.platform.ext.fulltext;

import java.util.List;

public class FulltextStatusChecker {
	public static void check() {
		FulltextStatusOperator fso = new FulltextStatusOperator();
		System.out.println("Construct a new fulltext status operator");
		List<String> formIds = fso.selectAllDeleted();
		LuceneIndexOperator lio = LuceneIndexOperator.getInst();
		System.out.println("Construct a new fulltext status operator");
		for (String formIdAlias : formIds) {
			// Each alias must have the form "a_b". Without an underscore, parts[1] throws and
			// stops the rest of the loop.
			String[] parts = formIdAlias.split("_");
			
			fso.reset(formIdAlias);
			lio.asyncDeleteRecordIndexByFormId(parts[0], parts[1]);
			System.out.println("清除表单索引：" + formIdAlias);
		}
		
		formIds = fso.selectAllUpdated();
		for (String formIdAlias : formIds) {
			String[] parts = formIdAlias.split("_");
			
			fso.reset(formIdAlias);
			lio.asyncRebuildFormIndex(parts[0], parts[1]);
			System.out.println("重建表单索引：" + formIdAlias);
		}
	}
}
