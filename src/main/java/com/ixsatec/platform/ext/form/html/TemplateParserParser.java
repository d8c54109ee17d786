/*
 * Parses the token stream from TemplateParserLexer, copying literal text through and rewriting
 * each $MF(...)$ field reference. process loops over the input and appends literals and expr
 * results to a shared StringBuffer. expr resolves field labels against the Form given to setForm
 * and records embed, attachment and image fields in two lists as it goes. setForm must be called
 * before process, and getResult, getEmbedFields and getAttachmentFields are read afterwards.
 * Recognition errors are reported and recovered from inside each rule, so process returns normally
 * with whatever was built up to that point.
 */
package com.ixsatec.platform.ext.form.html;

import com.ixsatec.platform.ext.form.Form;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public class TemplateParserParser extends Parser {
    /**
     * Indexed by token type so that error messages can print names; entry 10 is the '/' literal.
     */
    public static final String[] tokenNames = new String[] {
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "LITERAL", "START_TAG", "FIELDLABEL", "URL", "URL4DOWNLOAD", "END_TAG", "'/'"
    };
    public static final int END_TAG=9;
    public static final int URL4DOWNLOAD=8;
    public static final int T__10=10;
    public static final int FIELDLABEL=6;
    public static final int LITERAL=4;
    public static final int START_TAG=5;
    public static final int EOF=-1;
    public static final int URL=7;


        public TemplateParserParser(TokenStream input) {
            this(input, new RecognizerSharedState());
        }
        public TemplateParserParser(TokenStream input, RecognizerSharedState state) {
            super(input, state);
             
        }
        

    public String[] getTokenNames() { return TemplateParserParser.tokenNames; }
    public String getGrammarFileName() { return "E:\\dev\\r3.6box\\src\\TemplateParser.g"; }



    /**
     * Accumulates across calls, so a second process run on the same parser appends to the earlier
     * result.
     */
    private StringBuffer result = new StringBuffer();
    private Form form;
    /**
     * Both lists gain one entry per matching reference, so a field used twice appears twice; the
     * getters return these lists themselves.
     */
    private List<String> embedFields = new ArrayList<String>();
    private List<String> attachmentFields = new ArrayList<String>();

    public String getResult() {
    	return result.toString();
    }


    public void setForm(Form form) {
    	this.form = form;
    }


    public List<String> getAttachmentFields() {
    	return attachmentFields;
    }


    public List<String> getEmbedFields() {
    	return embedFields;
    }

    /**
     * Resolves the type that decides the suffix in expr: a reference field yields its
     * sourceFieldType attribute, and any other field yields its own type. A null from
     * form.fieldType would throw NullPointerException at equals.
     */
    private String getSourceFieldType(String fieldName) {
    	String fieldType = form.fieldType(fieldName);
    	if (fieldType.equals("reference")) {
    		return form.fieldAttr(fieldName, "sourceFieldType");
    	}
    	return fieldType;
    }



    // $ANTLR start "process"
    // process : ( LITERAL | expr )+ ;
    public final void process() throws RecognitionException {
        // Needs at least one LITERAL or START_TAG token; each pass chooses by one token of
        // lookahead, and any other token, including EOF, ends the loop once an item has been read.
        Token LITERAL1=null;
        TemplateParserParser.expr_return expr2 = null;


        try {
            {
            int cnt1=0;
            loop1:
            do {
                int alt1=3;
                int LA1_0 = input.LA(1);

                if ( (LA1_0==LITERAL) ) {
                    alt1=1;
                }
                else if ( (LA1_0==START_TAG) ) {
                    alt1=2;
                }


                switch (alt1) {
            	case 1 :
            	    {
            	    LITERAL1=(Token)match(input,LITERAL,FOLLOW_LITERAL_in_process33); 
            	    result.append((LITERAL1!=null?LITERAL1.getText():null));

            	    }
            	    break;
            	case 2 :
            	    {
            	    // pushFollow and the _fsp decrement below must stay paired, because the follow
            	    // stack steers error recovery inside expr.
            	    pushFollow(FOLLOW_expr_in_process36);
            	    expr2=expr();

            	    state._fsp--;

            	    // Appends the stream text that spans the tokens from expr2.start to
            	    // expr2.stop.
            	    result.append((expr2!=null?input.toString(expr2.start,expr2.stop):null));

            	    }
            	    break;

            	default :
            	    // An input that begins with neither LITERAL nor START_TAG throws
            	    // EarlyExitException, which the catch below reports.
            	    if ( cnt1 >= 1 ) break loop1;
                        EarlyExitException eee =
                            new EarlyExitException(1, input);
                        throw eee;
                }
                cnt1++;
            } while (true);


            }

        }
        catch (RecognitionException re) {
            // recover skips tokens until it reaches one in the follow set, and the method still
            // returns with result holding what was appended so far.
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end "process"

    public static class expr_return extends ParserRuleReturnScope {
        public String value;
    };

    // $ANTLR start "expr"
    // expr returns [String value] : START_TAG f1= FIELDLABEL ( '/' f2= FIELDLABEL )? ( '/' ( URL | URL4DOWNLOAD ) )? END_TAG ;
    public final TemplateParserParser.expr_return expr() throws RecognitionException {
        // Builds value from '{' and the resolved field name, then '::' for embed, attachment or
        // image types, then an optional second name, an optional '/' plus the marker text, and
        // '}'. Example: START_TAG, FIELDLABEL Photo, '/', URL, END_TAG, where Photo maps to an
        // image field named photo, gives {photo::/@url} and adds photo to attachmentFields.
        TemplateParserParser.expr_return retval = new TemplateParserParser.expr_return();
        // start marks the first token of the reference; process uses it together with stop to copy
        // the matched span.
        retval.start = input.LT(1);

        Token f1=null;
        Token f2=null;
        Token URL3=null;
        Token URL4DOWNLOAD4=null;

        try {
            {
            match(input,START_TAG,FOLLOW_START_TAG_in_expr53); 
            f1=(Token)match(input,FIELDLABEL,FOLLOW_FIELDLABEL_in_expr57); 

            		String fieldLabel = f1.getText();
            		// The form maps the label to a field name, and the type checks below use that
            		// mapped name.
            		String fieldName = form.fieldNameByLabel(fieldLabel);
            		retval.value = "{" + fieldName;
    				String fieldType = getSourceFieldType(fieldName);
            		if ("embed".equals(fieldType)) {
            			embedFields.add(fieldName);
            			retval.value += "::";
            		} else
            		if ("attachment".equals(fieldType)) {
            			attachmentFields.add(fieldName);
            			retval.value += "::";
            		} else
            		if ("image".equals(fieldType)) {
            			attachmentFields.add(fieldName);
            			retval.value += "::";
            		}
            	
            int alt2=2;
            int LA2_0 = input.LA(1);

            // The second label is taken only when '/' is directly followed by FIELDLABEL; a '/'
            // followed by a URL marker is left for the next optional part.
            if ( (LA2_0==10) ) {
                int LA2_1 = input.LA(2);

                if ( (LA2_1==FIELDLABEL) ) {
                    alt2=1;
                }
            }
            switch (alt2) {
                case 1 :
                    {
                    match(input,10,FOLLOW_10_in_expr60); 
                    f2=(Token)match(input,FIELDLABEL,FOLLOW_FIELDLABEL_in_expr64); 

                    		  String fieldLabel2 = f2.getText();
                    		  String fieldName2 = form.fieldNameByLabel(fieldLabel2);
                    		  // No separator is inserted, so plain fields x and y give {xy}.
                    		  retval.value += fieldName2;
                    		

                    }
                    break;

            }

            int alt4=2;
            int LA4_0 = input.LA(1);

            if ( (LA4_0==10) ) {
                alt4=1;
            }
            switch (alt4) {
                case 1 :
                    {
                    match(input,10,FOLLOW_10_in_expr69); 
                    int alt3=2;
                    int LA3_0 = input.LA(1);

                    if ( (LA3_0==URL) ) {
                        alt3=1;
                    }
                    else if ( (LA3_0==URL4DOWNLOAD) ) {
                        alt3=2;
                    }
                    else {
                        // A '/' at this point must be followed by @url or @url4download; anything
                        // else throws NoViableAltException, which the catch below handles.
                        NoViableAltException nvae =
                            new NoViableAltException("", 3, 0, input);

                        throw nvae;
                    }
                    switch (alt3) {
                        case 1 :
                            {
                            URL3=(Token)match(input,URL,FOLLOW_URL_in_expr71); 
                            retval.value += "/" + (URL3!=null?URL3.getText():null);

                            }
                            break;
                        case 2 :
                            {
                            URL4DOWNLOAD4=(Token)match(input,URL4DOWNLOAD,FOLLOW_URL4DOWNLOAD_in_expr74); 
                            retval.value += "/" + (URL4DOWNLOAD4!=null?URL4DOWNLOAD4.getText():null);

                            }
                            break;

                    }


                    }
                    break;

            }

            match(input,END_TAG,FOLLOW_END_TAG_in_expr80); 
            retval.value += "}";

            }

            // stop is set only after END_TAG has matched; after an error it stays unset and value
            // holds the partial text.
            retval.stop = input.LT(-1);


        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return retval;
    }
    // $ANTLR end "expr"


 

    public static final BitSet FOLLOW_LITERAL_in_process33 = new BitSet(new long[]{0x0000000000000032L});
    /**
     * Follow sets passed to match and pushFollow; during recovery, tokens are consumed until a
     * member of the active set is reached.
     */
    public static final BitSet FOLLOW_expr_in_process36 = new BitSet(new long[]{0x0000000000000032L});
    public static final BitSet FOLLOW_START_TAG_in_expr53 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_FIELDLABEL_in_expr57 = new BitSet(new long[]{0x0000000000000600L});
    public static final BitSet FOLLOW_10_in_expr60 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_FIELDLABEL_in_expr64 = new BitSet(new long[]{0x0000000000000600L});
    public static final BitSet FOLLOW_10_in_expr69 = new BitSet(new long[]{0x0000000000000180L});
    public static final BitSet FOLLOW_URL_in_expr71 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_URL4DOWNLOAD_in_expr74 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_END_TAG_in_expr80 = new BitSet(new long[]{0x0000000000000002L});

}
