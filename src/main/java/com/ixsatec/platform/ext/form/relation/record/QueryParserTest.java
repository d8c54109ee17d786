/*
 * Builds a sample filter query, runs it through the lexer, token stream and parser, and prints the
 * filters the parser collects.
 */
package com.ixsatec.platform.ext.form.relation.record;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.apache.commons.codec.binary.Base64;

public class QueryParserTest {

	public static void main(String[] args) {
		
		try {
			// Each clause reads connector#field(op):value, joined by && or ||; multi-value lists
			// such as "abc,bcd" are Base64-encoded, which keeps their commas out of the query
			// syntax.
			String inputStr = "and#abc(in):" + 
					new String(
					Base64.encodeBase64("abc,bcd".getBytes("UTF-8"))) +
					"&&name(eq):ccc||birthdate(isnull):" + new String(
							Base64.encodeBase64("2009-5-1,2009-5-31".getBytes("UTF-8"))) +
							"" ;
			ANTLRStringStream input = new ANTLRStringStream(inputStr);
			QueryParserLexer lexer = new QueryParserLexer(input);
			
			CommonTokenStream tokens = new CommonTokenStream(lexer);
			
			QueryParserParser parser = new QueryParserParser(tokens);
			// Parsing starts at rule bq; getFilters is read only after this call returns.
			parser.bq();
			
			System.out.println(parser.getFilters());
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
