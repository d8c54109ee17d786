/*
 * ANTLR 3 parser for a record filter query shaped as filter (CONCAT filter)*, where each filter is
 * an optional NOT, a field name, a filter type and a field value. Every filter that parses becomes
 * a RecordFilter appended to the filters list, which getFilters returns once bq has run. A CONCAT
 * token's text is stored on the filter that follows it. Syntax errors are reported and recovered
 * through the ANTLR runtime rather than thrown, and tokens come from a lexer through the
 * TokenStream.
 */
package com.ixsatec.platform.ext.form.relation.record;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public class QueryParserParser extends Parser {
    /**
     * Indexed by token type, so tokenNames[FIELDNAME] is "FIELDNAME"; the first four entries are
     * the runtime's reserved types 0 to 3.
     */
    public static final String[] tokenNames = new String[] {
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "BASE64LETTER", "BASE64SUFFIX", "CONCAT", "DATE", "DIGIT", "EQ", "FIELDNAME", "FIELDVALUE", "FILTERTYPE", "NOT", "NULL", "NUMBER", "SPACE"
    };
    public static final int EOF=-1;
    public static final int BASE64LETTER=4;
    public static final int BASE64SUFFIX=5;
    public static final int CONCAT=6;
    public static final int DATE=7;
    public static final int DIGIT=8;
    public static final int EQ=9;
    public static final int FIELDNAME=10;
    public static final int FIELDVALUE=11;
    public static final int FILTERTYPE=12;
    public static final int NOT=13;
    public static final int NULL=14;
    public static final int NUMBER=15;
    public static final int SPACE=16;

    // delegates
    public Parser[] getDelegates() {
        // No delegate grammars are imported.
        return new Parser[] {};
    }


    public QueryParserParser(TokenStream input) {
        this(input, new RecognizerSharedState());
    }
    public QueryParserParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
         
    }
        

    public String[] getTokenNames() { return QueryParserParser.tokenNames; }
    public String getGrammarFileName() { return "C:\\work\\r5trunck\\src\\QueryParser.g"; }


    /**
     * filter appends to this list and nothing here clears it, so running bq twice on one instance
     * collects the filters of both runs.
     */
    private List<RecordFilter> filters = new ArrayList<RecordFilter>();
    public List<RecordFilter> getFilters() {
    	return this.filters;
    }
    // $ANTLR start "bq"
    // bq : filter ( CONCAT filter )* ;
    public final void bq() throws RecognitionException {
        Token CONCAT1=null;
        RecordFilter e = null;

        try {
            {
            // pushFollow records which tokens may follow the call so that error recovery can
            // resynchronise; the _fsp decrement pops that entry once the call returns.
            pushFollow(FOLLOW_filter_in_bq30);
            filter();

            state._fsp--;

            loop1:
            do {
                // One token of lookahead: CONCAT means another filter follows, and any other
                // token, including EOF, ends the loop.
                int alt1=2;
                int LA1_0 = input.LA(1);

                if ( (LA1_0==CONCAT) ) {
                    alt1=1;
                }


                switch (alt1) {
            	case 1 :
            	    {
            	    CONCAT1=(Token)match(input,CONCAT,FOLLOW_CONCAT_in_bq32); 
            	    pushFollow(FOLLOW_filter_in_bq36);
            	    e=filter();

            	    state._fsp--;

            	    // e is null when filter recovered from an error, and the first filter never
            	    // gets a concat value.
            	    if ( e!=null ) {
            	        e.setConcat(CONCAT1!=null?CONCAT1.getText():null);
            	    }

            	    }
            	    break;

            	default :
            	    break loop1;
                }
            } while (true);


            }

        }
        catch (RecognitionException re) {
            // Reporting and recovering here lets bq return normally on bad input; filters parsed
            // before the error stay in the list.
            reportError(re);
            recover(input,re);
        }
        return ;
    }
    // $ANTLR end "bq"



    // $ANTLR start "filter"
    // filter returns [RecordFilter rfilter] : (NOT )? FIELDNAME FILTERTYPE FIELDVALUE ;
    public final RecordFilter filter() throws RecognitionException {
        RecordFilter rfilter = null;

        Token FIELDNAME2=null;
        Token FILTERTYPE3=null;
        Token FIELDVALUE4=null;
        Token NOT5=null;

        try {
            {
            // (NOT )?
            int alt2=2;
            int LA2_0 = input.LA(1);

            // NOT is recognised only as the first token of a filter.
            if ( (LA2_0==NOT) ) {
                alt2=1;
            }
            switch (alt2) {
                case 1 :
                    {
                    NOT5=(Token)match(input,NOT,FOLLOW_NOT_in_filter50); 

                    }
                    break;

            }

            FIELDNAME2=(Token)match(input,FIELDNAME,FOLLOW_FIELDNAME_in_filter53); 
            FILTERTYPE3=(Token)match(input,FILTERTYPE,FOLLOW_FILTERTYPE_in_filter55); 
            FIELDVALUE4=(Token)match(input,FIELDVALUE,FOLLOW_FIELDVALUE_in_filter57); 
            RecordFilter filter = new RecordFilter();
            String fieldName = FIELDNAME2!=null?FIELDNAME2.getText():null;
            filter.setFieldName(fieldName);
            String filterType = FILTERTYPE3!=null?FILTERTYPE3.getText():null;
            // The first and last characters are dropped, so a 4-character token keeps its middle
            // two; text shorter than two characters throws StringIndexOutOfBoundsException, which
            // is not caught below.
            filter.setFilterType(filterType.substring(1,filterType.length() - 1));
            String fieldValue = FIELDVALUE4!=null?FIELDVALUE4.getText():null;
            // Only the leading character is removed, e.g. a 1-character value becomes the empty
            // string.
            filter.setFieldValue(fieldValue.length() < 1 ? "" : fieldValue.substring(1));
            String not = NOT5!=null?NOT5.getText():null;
            filter.setNot(not!=null);
            // The filter is stored here as well as returned, because bq discards the return value
            // of the first filter call.
            this.filters.add(filter);
            rfilter = filter;

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return rfilter;
    }
    // $ANTLR end "filter"


 

    public static final BitSet FOLLOW_filter_in_bq30 = new BitSet(new long[]{0x0000000000000042L});
    public static final BitSet FOLLOW_CONCAT_in_bq32 = new BitSet(new long[]{0x0000000000002400L});
    public static final BitSet FOLLOW_filter_in_bq36 = new BitSet(new long[]{0x0000000000000042L});
    public static final BitSet FOLLOW_NOT_in_filter50 = new BitSet(new long[]{0x0000000000000400L});
    public static final BitSet FOLLOW_FIELDNAME_in_filter53 = new BitSet(new long[]{0x0000000000001000L});
    public static final BitSet FOLLOW_FILTERTYPE_in_filter55 = new BitSet(new long[]{0x0000000000000800L});
    public static final BitSet FOLLOW_FIELDVALUE_in_filter57 = new BitSet(new long[]{0x0000000000000002L});

}
