package com.ixsatec.platform.ext.form.html;

import com.ixsatec.platform.ext.form.Form;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;

public class TemplateParser extends Lexer {
    public static final int EOF=-1;
    public static final int END_TAG=4;
    public static final int END_TAGM=5;
    public static final int EVERYTHING_ELSE=6;
    public static final int EXPR=7;
    public static final int FIELDLABEL=8;
    public static final int FILENAME=9;
    public static final int ICONURL=10;
    public static final int MACRO=11;
    public static final int MACRO_CURRENTDATE=12;
    public static final int MACRO_CURRENTDATE_NAME=13;
    public static final int MACRO_PAGENO=14;
    public static final int MACRO_PAGENO_NAME=15;
    public static final int MACRO_PARAM=16;
    public static final int MACRO_PARAM_END=17;
    public static final int MACRO_PARAM_START=18;
    public static final int MACRO_TOTALPAGES=19;
    public static final int MACRO_TOTALPAGES_NAME=20;
    public static final int MEXPR=21;
    public static final int SPLITER=22;
    public static final int START_TAG=23;
    public static final int START_TAGM=24;
    public static final int URL=25;
    public static final int URL4DOWNLOAD=26;

    private StringBuffer result = new StringBuffer();
    
    private Form form;
    
    private List<String> embedFields = new ArrayList<String>();
    private List<String> attachmentFields = new ArrayList<String>();
    private List<String> numberedDS = new ArrayList<String>();
    
    private boolean embedOrAttachment = false;
    private boolean fieldChanged = false;
    
    // set for embed/attachment/image fields; if no sub-command follows, the opening { is removed again at the end tag
    private boolean spryRepeat = false;

    private int pageNo;
    private int totalPages;
    
    private String param;
    
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

    public String getResult() {
        return result.toString();
    }
	
	public void setForm(Form form) {
		this.form = form;
	}
	
	public List<String> getAttachmentFields() {
		return attachmentFields;
	}

	public List<String> getNumberedDS() {
		return numberedDS;
	}

	public List<String> getEmbedFields() {
		return embedFields;
	}

	private String transformIndex(String idx) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < idx.length(); i++) {
            char c = idx.charAt(i);
            
            switch(c) {
            case '-' : {
            	sb.append('_');
            	break;
            }
            case 0xFF0D : {
            	sb.append('_');
            	break;
            }
            case 0xFF41 : {
            	sb.append('a');
            	break;
            }
            case 0xFF4c : {
            	sb.append('l');
            	break;
            }
            case 0xFF53 : {
            	sb.append('s');
            	break;
            }
            case 0xFF54 : {
            	sb.append('t');
            	break;
            }
            case 0xFF10 : {
            	sb.append('0');
            	break;
            }
            case 0xFF11 : {
            	sb.append('1');
            	break;
            }
            case 0xFF12 : {
            	sb.append('2');
            	break;
            }
            case 0xFF13 : {
            	sb.append('3');
            	break;
            }
            case 0xFF14 : {
            	sb.append('4');
            	break;
            }
            case 0xFF15 : {
            	sb.append('5');
            	break;
            }
            case 0xFF16 : {
            	sb.append('6');
            	break;
            }
            case 0xFF17 : {
            	sb.append('7');
            	break;
            }
            case 0xFF18 : {
            	sb.append('8');
            	break;
            }
            case 0xFF19 : {
            	sb.append('9');
            	break;
            }
            default : {
            	sb.append(c);
            	break;
            }
            }
        }

        return sb.toString();
    }

    private String getSourceFieldType(String fieldName) {
    	String fieldType = form.fieldType(fieldName);
    	
    	if (fieldType.equals("reference")) {
    		return form.fieldAttr(fieldName, "sourceFieldType");
    	}
    	
    	return fieldType;
    }
    
    private String getSourceFieldName(String embedFieldName, String label) {
    	String sformId = form.fieldAttr(embedFieldName, "sourceFormId");
    	Form sform = new Form(); sform.setId(sformId);
    	sform = (Form) sform.getContext().load(sform);
    	return sform.fieldNameByLabel(label);
    }

    public TemplateParser(Form form, CharStream input) {
    	this(input);
    	this.form = form;
    }

    public Lexer[] getDelegates() {
        return new Lexer[] {};
    }

    public TemplateParser() {} 
    public TemplateParser(CharStream input) {
        this(input, new RecognizerSharedState());
    }
    public TemplateParser(CharStream input, RecognizerSharedState state) {
        super(input,state);

    }
    public String getGrammarFileName() { return "C:\\work\\r5.0\\src\\TemplateParser.g"; }

    public Token nextToken() {
        while (true) {
            if ( input.LA(1)==CharStream.EOF ) {
                Token eof = new CommonToken(input, Token.EOF, Token.DEFAULT_CHANNEL, input.index(), input.index());
                eof.setLine(getLine());
                eof.setCharPositionInLine(getCharPositionInLine());
                return eof;
            }
            state.token = null;
    	state.channel = Token.DEFAULT_CHANNEL;
            state.tokenStartCharIndex = input.index();
            state.tokenStartCharPositionInLine = input.getCharPositionInLine();
            state.tokenStartLine = input.getLine();
    	state.text = null;
            try {
                int m = input.mark();
                state.backtracking=1; 
                state.failed=false;
                mTokens();
                state.backtracking=0;

                if ( state.failed ) {
                    input.rewind(m);
                    input.consume(); 
                }
                else {
                    emit();
                    return state.token;
                }
            }
            catch (RecognitionException re) {

                reportError(re);
                recover(re);
            }
        }
    }

    @Override
    public void memoize(IntStream input,
            int ruleIndex,
            int ruleStartIndex)
    {
    if ( state.backtracking>1 ) super.memoize(input, ruleIndex, ruleStartIndex);
    }

    @Override
    public boolean alreadyParsedRule(IntStream input, int ruleIndex) {
    if ( state.backtracking>1 ) return super.alreadyParsedRule(input, ruleIndex);
    return false;
    }
    // $ANTLR start MACRO
    public final void mMACRO() throws RecognitionException {
        try {
            int _type = MACRO;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            int alt1=2;
            int LA1_0 = input.LA(1);

            if ( (LA1_0=='$'||LA1_0=='\uFF04') ) {
                alt1=1;
            }
            else if ( (LA1_0=='#'||LA1_0=='\uFF03') ) {
                alt1=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 1, 0, input);

                throw nvae;
            }
            switch (alt1) {
                case 1 :
                    {
                    mEXPR(); if (state.failed) return ;

                    }
                    break;
                case 2 :
                    {
                    mMEXPR(); if (state.failed) return ;

                    }
                    break;

            }


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end MACRO

    // $ANTLR start EXPR
    public final void mEXPR() throws RecognitionException {
        try {
            int _type = EXPR;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            Token f1=null;
            Token f2=null;

            {
            mSTART_TAG(); if (state.failed) return ;

            int f1Start47 = getCharIndex();
            int f1StartLine47 = getLine();
            int f1StartCharPos47 = getCharPositionInLine();
            mFIELDLABEL(); if (state.failed) return ;
            f1 = new CommonToken(input, Token.INVALID_TOKEN_TYPE, Token.DEFAULT_CHANNEL, f1Start47, getCharIndex()-1);
            f1.setLine(f1StartLine47);
            f1.setCharPositionInLine(f1StartCharPos47);

            if ( state.backtracking==1 ) {
            embedOrAttachment=false;fieldChanged=false;spryRepeat=false;
            	    	
            	String value = "";
                String fieldLabel = (f1!=null?f1.getText():null);
                String oldFieldLabel = fieldLabel;
                
                int index1 = fieldLabel.indexOf("[");
                int index2 = fieldLabel.indexOf("]");
                if (index1 > 0 && index2 > 0) {
                	fieldLabel = fieldLabel.substring(0, index1);
                }
                
                int index3 = fieldLabel.indexOf("［");
                int index4 = fieldLabel.indexOf("］");
                if (index3 > 0 && index4 > 0) {
                	fieldLabel = fieldLabel.substring(0, index3);
                }
                
                String fieldName = form.fieldNameByLabel(fieldLabel);
                
                fieldChanged = (fieldName == null || fieldName.trim().length() == 0);
                
                if (!fieldChanged) {
                	value = fieldName;
                	
                    String fieldType = getSourceFieldType(fieldName);
                    if ("embed".equals(fieldType)) {
                    	if (!embedFields.contains(fieldName)) {
                    		embedFields.add(fieldName);
                    	}

                    	result.append("{" + value);
                    	embedOrAttachment = true;
                    	spryRepeat = true;
                    } else if ("attachment".equals(fieldType)) {
                    	if (!attachmentFields.contains(fieldName)) {
                    		attachmentFields.add(fieldName);
                    	}

                        if (index1 > 0 && index2 > 0) {
                        	value = fieldName + "_" + transformIndex(oldFieldLabel.substring(index1+1, index2));
                            if (!numberedDS.contains(value)) {
                            	numberedDS.add(value);
                            }
                        }                                
                        if (index3 > 0 && index4 > 0) {
                        	String idx = oldFieldLabel.substring(index3+1, index4);
                        	value = fieldName + "_" + transformIndex(idx);
                            if (!numberedDS.contains(value)) {
                            	numberedDS.add(value);
                            }
                        }                                

                    	result.append("{" + value);
                    	embedOrAttachment = true;
                        spryRepeat = true;
                    } else if ("image".equals(fieldType)) {
                    	if (!attachmentFields.contains(fieldName)) {
                    		attachmentFields.add(fieldName);
                    	}

                        if (index1 > 0 && index2 > 0) {
                        	value = fieldName + "_" + transformIndex(oldFieldLabel.substring(index1+1, index2));
                            if (!numberedDS.contains(value)) {
                            	numberedDS.add(value);
                            }
                        }                                
                        if (index3 > 0 && index4 > 0) {
                        	String idx = oldFieldLabel.substring(index3+1, index4);
                        	value = fieldName + "_" + transformIndex(idx);
                            if (!numberedDS.contains(value)) {
                            	numberedDS.add(value);
                            }
                        }                                

                    	result.append("{" + value);
                    	embedOrAttachment = true;
                        spryRepeat = true;
                    } else {
                    	result.append("{_main" + "::" + value);
                    }
                } else {
					result.append(fieldLabel);
                }
             }
            int alt2=2;
            int LA2_0 = input.LA(1);

            if ( (LA2_0=='/'||LA2_0=='\uFF0F') ) {
                int LA2_1 = input.LA(2);

                if ( ((LA2_1 >= '\u0000' && LA2_1 <= '!')||LA2_1=='#'||(LA2_1 >= '%' && LA2_1 <= '&')||(LA2_1 >= '*' && LA2_1 <= '.')||(LA2_1 >= '0' && LA2_1 <= '?')||(LA2_1 >= 'A' && LA2_1 <= '\uFF03')||(LA2_1 >= '\uFF05' && LA2_1 <= '\uFF0E')||(LA2_1 >= '\uFF10' && LA2_1 <= '\uFF1F')||(LA2_1 >= '\uFF21' && LA2_1 <= '\uFF5A')||LA2_1=='\uFF5C'||(LA2_1 >= '\uFF5E' && LA2_1 <= '\uFFFF')) ) {
                    alt2=1;
                }
            }
            switch (alt2) {
                case 1 :
                    {
                    mSPLITER(); if (state.failed) return ;
                    int f2Start54 = getCharIndex();
                    int f2StartLine54 = getLine();
                    int f2StartCharPos54 = getCharPositionInLine();
                    mFIELDLABEL(); if (state.failed) return ;
                    f2 = new CommonToken(input, Token.INVALID_TOKEN_TYPE, Token.DEFAULT_CHANNEL, f2Start54, getCharIndex()-1);
                    f2.setLine(f2StartLine54);
                    f2.setCharPositionInLine(f2StartCharPos54);

                    if ( state.backtracking==1 ) {
                    spryRepeat=false;
                    	    	
                    	String value = "";
                        String fieldLabel = (f1!=null?f1.getText():null);
                        String fieldLabel2 = (f2!=null?f2.getText():null);

                        if ("次序".equals(fieldLabel2)) {
                        	result.append("::no");
                        	break;
                        }
                        
                        String fieldName = form.fieldNameByLabel(fieldLabel);
                        
                        fieldChanged = (fieldName == null || fieldName.trim().length() == 0);	
                        
                        if (fieldName != null) {
                        	String fieldName2 = getSourceFieldName(fieldName, fieldLabel2);
                        	
                        	if (fieldName2 != null) {
                        		value += "::" + fieldName2;
                        		result.append(value);
                        	} else {
                        		result.append("::" + fieldLabel2);
                        	}
                        }
                     }

                    }
                    break;

            }

            int alt4=2;
            int LA4_0 = input.LA(1);

            if ( (LA4_0=='/'||LA4_0=='\uFF0F') ) {
                alt4=1;
            }
            switch (alt4) {
                case 1 :
                    {
                    mSPLITER(); if (state.failed) return ;
                    int alt3=4;
                    int LA3_0 = input.LA(1);

                    if ( (LA3_0=='@') ) {
                        switch ( input.LA(2) ) {
                        case 'i':
                            {
                            alt3=4;
                            }
                            break;
                        case 'n':
                            {
                            alt3=1;
                            }
                            break;
                        case 'u':
                            {
                            int LA3_4 = input.LA(3);

                            if ( (LA3_4=='r') ) {
                                int LA3_7 = input.LA(4);

                                if ( (LA3_7=='l') ) {
                                    int LA3_9 = input.LA(5);

                                    if ( (LA3_9=='4') ) {
                                        alt3=3;
                                    }
                                    else if ( (LA3_9==')'||LA3_9=='\uFF5D') ) {
                                        alt3=2;
                                    }
                                    else {
                                        if (state.backtracking>0) {state.failed=true; return ;}
                                        NoViableAltException nvae =
                                            new NoViableAltException("", 3, 9, input);

                                        throw nvae;
                                    }
                                }
                                else {
                                    if (state.backtracking>0) {state.failed=true; return ;}
                                    NoViableAltException nvae =
                                        new NoViableAltException("", 3, 7, input);

                                    throw nvae;
                                }
                            }
                            else {
                                if (state.backtracking>0) {state.failed=true; return ;}
                                NoViableAltException nvae =
                                    new NoViableAltException("", 3, 4, input);

                                throw nvae;
                            }
                            }
                            break;
                        default:
                            if (state.backtracking>0) {state.failed=true; return ;}
                            NoViableAltException nvae =
                                new NoViableAltException("", 3, 1, input);

                            throw nvae;
                        }

                    }
                    else if ( (LA3_0=='\uFF20') ) {
                        switch ( input.LA(2) ) {
                        case '\uFF49':
                            {
                            alt3=4;
                            }
                            break;
                        case '\uFF4E':
                            {
                            alt3=1;
                            }
                            break;
                        case '\uFF55':
                            {
                            int LA3_6 = input.LA(3);

                            if ( (LA3_6=='\uFF52') ) {
                                int LA3_8 = input.LA(4);

                                if ( (LA3_8=='\uFF4C') ) {
                                    int LA3_10 = input.LA(5);

                                    if ( (LA3_10=='\uFF14') ) {
                                        alt3=3;
                                    }
                                    else if ( (LA3_10==')'||LA3_10=='\uFF5D') ) {
                                        alt3=2;
                                    }
                                    else {
                                        if (state.backtracking>0) {state.failed=true; return ;}
                                        NoViableAltException nvae =
                                            new NoViableAltException("", 3, 10, input);

                                        throw nvae;
                                    }
                                }
                                else {
                                    if (state.backtracking>0) {state.failed=true; return ;}
                                    NoViableAltException nvae =
                                        new NoViableAltException("", 3, 8, input);

                                    throw nvae;
                                }
                            }
                            else {
                                if (state.backtracking>0) {state.failed=true; return ;}
                                NoViableAltException nvae =
                                    new NoViableAltException("", 3, 6, input);

                                throw nvae;
                            }
                            }
                            break;
                        default:
                            if (state.backtracking>0) {state.failed=true; return ;}
                            NoViableAltException nvae =
                                new NoViableAltException("", 3, 2, input);

                            throw nvae;
                        }

                    }
                    else {
                        if (state.backtracking>0) {state.failed=true; return ;}
                        NoViableAltException nvae =
                            new NoViableAltException("", 3, 0, input);

                        throw nvae;
                    }
                    switch (alt3) {
                        case 1 :
                            {
                            mFILENAME(); if (state.failed) return ;
                            if ( state.backtracking==1 ) {
                            // embed/attachment fields get a :: separator before the sub-command
                            spryRepeat=false;if (!fieldChanged) {String value = "";value += (embedOrAttachment?"::":"") + "@name";result.append(value);}
                            }

                            }
                            break;
                        case 2 :
                            {
                            mURL(); if (state.failed) return ;
                            if ( state.backtracking==1 ) {
                            spryRepeat=false;if (!fieldChanged) {String value = "";value += (embedOrAttachment?"::":"") + "@url";result.append(value);}
                            }

                            }
                            break;
                        case 3 :
                            {
                            mURL4DOWNLOAD(); if (state.failed) return ;
                            if ( state.backtracking==1 ) {
                            spryRepeat=false;if (!fieldChanged) {String value = "";value += (embedOrAttachment?"::":"") + "@url4download";result.append(value);}
                            }

                            }
                            break;
                        case 4 :
                            {
                            mICONURL(); if (state.failed) return ;
                            if ( state.backtracking==1 ) {
                            spryRepeat=false;if (!fieldChanged) {String value = "";value += (embedOrAttachment?"::":"") + "@iconurl";result.append(value);}
                            }

                            }
                            break;

                    }


                    }
                    break;

            }

            mEND_TAG(); if (state.failed) return ;
            if ( state.backtracking==1 ) {
            if (spryRepeat) {
            	result.deleteCharAt(result.lastIndexOf("{"));
            }else{
            if (!fieldChanged) {
            		String value = "";
            		
            		value += 		 		 "}";
            		    	
            		result.append(value);
            	}
             }
            }


            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end EXPR

    // $ANTLR start MEXPR
    public final void mMEXPR() throws RecognitionException {
        try {
            int _type = MEXPR;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            mSTART_TAGM(); if (state.failed) return ;
            int alt5=3;
            switch ( input.LA(1) ) {
            case 'C':
            case '\uFF23':
                {
                alt5=1;
                }
                break;
            case 'P':
            case '\uFF30':
                {
                alt5=2;
                }
                break;
            case 'T':
            case '\uFF34':
                {
                alt5=3;
                }
                break;
            default:
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 5, 0, input);

                throw nvae;
            }

            switch (alt5) {
                case 1 :
                    {
                    mMACRO_CURRENTDATE(); if (state.failed) return ;

                    }
                    break;
                case 2 :
                    {
                    mMACRO_PAGENO(); if (state.failed) return ;

                    }
                    break;
                case 3 :
                    {
                    mMACRO_TOTALPAGES(); if (state.failed) return ;

                    }
                    break;

            }


            mEND_TAGM(); if (state.failed) return ;

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end MEXPR

    // $ANTLR start MACRO_CURRENTDATE
    public final void mMACRO_CURRENTDATE() throws RecognitionException {
        try {
            int _type = MACRO_CURRENTDATE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            Token MACRO_PARAM1=null;

            {
            mMACRO_CURRENTDATE_NAME(); if (state.failed) return ;
            mMACRO_PARAM_START(); if (state.failed) return ;
            int alt6=2;
            int LA6_0 = input.LA(1);

            if ( (LA6_0=='\"'||LA6_0=='&'||LA6_0=='\uFF02') ) {
                alt6=1;
            }
            switch (alt6) {
                case 1 :
                    {
                    int MACRO_PARAM1Start112 = getCharIndex();
                    int MACRO_PARAM1StartLine112 = getLine();
                    int MACRO_PARAM1StartCharPos112 = getCharPositionInLine();
                    mMACRO_PARAM(); if (state.failed) return ;
                    MACRO_PARAM1 = new CommonToken(input, Token.INVALID_TOKEN_TYPE, Token.DEFAULT_CHANNEL, MACRO_PARAM1Start112, getCharIndex()-1);
                    MACRO_PARAM1.setLine(MACRO_PARAM1StartLine112);
                    MACRO_PARAM1.setCharPositionInLine(MACRO_PARAM1StartCharPos112);


                    }
                    break;

            }

            if ( state.backtracking==1 ) {
            param = MACRO_PARAM1 != null ? MACRO_PARAM1.getText() : null;
            if (param != null && param.trim().length() != 0) {
            	if (param.startsWith("\"") || param.startsWith("\uFF02")) {
            		param = param.substring(1, param.length() - 1);
            	}
            	else {
            		param = param.substring(6, param.length() - 6);
        		}
            } else {
            	param = "yyyy-MM-dd";
            }
            }
            mMACRO_PARAM_END(); if (state.failed) return ;
            if ( state.backtracking==1 ) {
            try {
            		if (param == null || param.trim().length() == 0) {
            			param = "yyyy-MM-dd";
            		}
            		SimpleDateFormat sdf = new SimpleDateFormat(param);
            		result.append(sdf.format(new Date()));
            		} catch (Exception ex) {
            		result.append(ex.getMessage());
            	}
            }

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end MACRO_CURRENTDATE

    // $ANTLR start MACRO_PAGENO
    public final void mMACRO_PAGENO() throws RecognitionException {
        try {
            int _type = MACRO_PAGENO;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            mMACRO_PAGENO_NAME(); if (state.failed) return ;
            if ( state.backtracking==1 ) {
            result.append(pageNo);
            }
            mMACRO_PARAM_START(); if (state.failed) return ;
            int alt7=2;
            int LA7_0 = input.LA(1);

            if ( (LA7_0=='\"'||LA7_0=='&'||LA7_0=='\uFF02') ) {
                alt7=1;
            }
            switch (alt7) {
                case 1 :
                    {
                    mMACRO_PARAM(); if (state.failed) return ;

                    }
                    break;

            }

            mMACRO_PARAM_END(); if (state.failed) return ;

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end MACRO_PAGENO

    // $ANTLR start MACRO_TOTALPAGES
    public final void mMACRO_TOTALPAGES() throws RecognitionException {
        try {
            int _type = MACRO_TOTALPAGES;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            mMACRO_TOTALPAGES_NAME(); if (state.failed) return ;
            if ( state.backtracking==1 ) {
            result.append(totalPages);
            }
            mMACRO_PARAM_START(); if (state.failed) return ;
            int alt8=2;
            int LA8_0 = input.LA(1);

            if ( (LA8_0=='\"'||LA8_0=='&'||LA8_0=='\uFF02') ) {
                alt8=1;
            }
            switch (alt8) {
                case 1 :
                    {
                    mMACRO_PARAM(); if (state.failed) return ;

                    }
                    break;

            }

            mMACRO_PARAM_END(); if (state.failed) return ;

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end MACRO_TOTALPAGES

    // $ANTLR start START_TAG
    public final void mSTART_TAG() throws RecognitionException {
        try {
            int alt9=2;
            int LA9_0 = input.LA(1);

            if ( (LA9_0=='$') ) {
                alt9=1;
            }
            else if ( (LA9_0=='\uFF04') ) {
                alt9=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 9, 0, input);

                throw nvae;
            }
            switch (alt9) {
                case 1 :
                    {
                    match("$MF("); if (state.failed) return ;


                    }
                    break;
                case 2 :
                    {
                    match("\uFF04\uFF2D\uFF26\uFF5B"); if (state.failed) return ;


                    }
                    break;

            }
        }
        finally {
        }
    }
    // $ANTLR end START_TAG

    // $ANTLR start START_TAGM
    public final void mSTART_TAGM() throws RecognitionException {
        try {
            int alt10=2;
            int LA10_0 = input.LA(1);

            if ( (LA10_0=='#') ) {
                alt10=1;
            }
            else if ( (LA10_0=='\uFF03') ) {
                alt10=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 10, 0, input);

                throw nvae;
            }
            switch (alt10) {
                case 1 :
                    {
                    match("#MF{"); if (state.failed) return ;


                    }
                    break;
                case 2 :
                    {
                    match("\uFF03\uFF2D\uFF26\uFF5B"); if (state.failed) return ;


                    }
                    break;

            }
        }
        finally {
        }
    }
    // $ANTLR end START_TAGM

    // $ANTLR start END_TAG
    public final void mEND_TAG() throws RecognitionException {
        try {
            int alt11=2;
            int LA11_0 = input.LA(1);

            if ( (LA11_0==')') ) {
                alt11=1;
            }
            else if ( (LA11_0=='\uFF5D') ) {
                alt11=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 11, 0, input);

                throw nvae;
            }
            switch (alt11) {
                case 1 :
                    {
                    match(")$"); if (state.failed) return ;


                    }
                    break;
                case 2 :
                    {
                    match("\uFF5D\uFF04"); if (state.failed) return ;


                    }
                    break;

            }
        }
        finally {
        }
    }
    // $ANTLR end END_TAG

    // $ANTLR start END_TAGM
    public final void mEND_TAGM() throws RecognitionException {
        try {
            int alt12=2;
            int LA12_0 = input.LA(1);

            if ( (LA12_0=='}') ) {
                alt12=1;
            }
            else if ( (LA12_0=='\uFF5D') ) {
                alt12=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 12, 0, input);

                throw nvae;
            }
            switch (alt12) {
                case 1 :
                    {
                    match("}#"); if (state.failed) return ;


                    }
                    break;
                case 2 :
                    {
                    match("\uFF5D\uFF03"); if (state.failed) return ;


                    }
                    break;

            }
        }
        finally {
        }
    }
    // $ANTLR end END_TAGM

    // $ANTLR start URL
    public final void mURL() throws RecognitionException {
        try {
            int alt13=2;
            int LA13_0 = input.LA(1);

            if ( (LA13_0=='@') ) {
                alt13=1;
            }
            else if ( (LA13_0=='\uFF20') ) {
                alt13=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 13, 0, input);

                throw nvae;
            }
            switch (alt13) {
                case 1 :
                    {
                    match("@url"); if (state.failed) return ;


                    }
                    break;
                case 2 :
                    {
                    match("\uFF20\uFF55\uFF52\uFF4C"); if (state.failed) return ;


                    }
                    break;

            }
        }
        finally {
        }
    }
    // $ANTLR end URL

    // $ANTLR start URL4DOWNLOAD
    public final void mURL4DOWNLOAD() throws RecognitionException {
        try {
            int alt14=2;
            int LA14_0 = input.LA(1);

            if ( (LA14_0=='@') ) {
                alt14=1;
            }
            else if ( (LA14_0=='\uFF20') ) {
                alt14=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 14, 0, input);

                throw nvae;
            }
            switch (alt14) {
                case 1 :
                    {
                    match("@url4download"); if (state.failed) return ;


                    }
                    break;
                case 2 :
                    {
                    match("\uFF20\uFF55\uFF52\uFF4C\uFF14\uFF44\uFF4F\uFF57\uFF4E\uFF4C\uFF4F\uFF41\uFF44"); if (state.failed) return ;


                    }
                    break;

            }
        }
        finally {
        }
    }
    // $ANTLR end URL4DOWNLOAD

    // $ANTLR start ICONURL
    public final void mICONURL() throws RecognitionException {
        try {
            int alt15=2;
            int LA15_0 = input.LA(1);

            if ( (LA15_0=='@') ) {
                alt15=1;
            }
            else if ( (LA15_0=='\uFF20') ) {
                alt15=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 15, 0, input);

                throw nvae;
            }
            switch (alt15) {
                case 1 :
                    {
                    match("@iconurl"); if (state.failed) return ;


                    }
                    break;
                case 2 :
                    {
                    match("\uFF20\uFF49\uFF43\uFF4F\uFF4E\uFF55\uFF52\uFF4C"); if (state.failed) return ;


                    }
                    break;

            }
        }
        finally {
        }
    }
    // $ANTLR end ICONURL

    // $ANTLR start FILENAME
    public final void mFILENAME() throws RecognitionException {
        try {
            int alt16=2;
            int LA16_0 = input.LA(1);

            if ( (LA16_0=='@') ) {
                alt16=1;
            }
            else if ( (LA16_0=='\uFF20') ) {
                alt16=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 16, 0, input);

                throw nvae;
            }
            switch (alt16) {
                case 1 :
                    {
                    match("@name"); if (state.failed) return ;


                    }
                    break;
                case 2 :
                    {
                    match("\uFF20\uFF4E\uFF41\uFF4D\uFF45"); if (state.failed) return ;


                    }
                    break;

            }
        }
        finally {
        }
    }
    // $ANTLR end FILENAME

    // $ANTLR start MACRO_CURRENTDATE_NAME
    public final void mMACRO_CURRENTDATE_NAME() throws RecognitionException {
        try {
            int alt17=2;
            int LA17_0 = input.LA(1);

            if ( (LA17_0=='C') ) {
                alt17=1;
            }
            else if ( (LA17_0=='\uFF23') ) {
                alt17=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 17, 0, input);

                throw nvae;
            }
            switch (alt17) {
                case 1 :
                    {
                    match("CURRENTDATE"); if (state.failed) return ;


                    }
                    break;
                case 2 :
                    {
                    match("\uFF23\uFF35\uFF32\uFF32\uFF25\uFF2E\uFF34\uFF24\uFF21\uFF34\uFF25"); if (state.failed) return ;


                    }
                    break;

            }
        }
        finally {
        }
    }
    // $ANTLR end MACRO_CURRENTDATE_NAME

    // $ANTLR start MACRO_PAGENO_NAME
    public final void mMACRO_PAGENO_NAME() throws RecognitionException {
        try {
            int alt18=2;
            int LA18_0 = input.LA(1);

            if ( (LA18_0=='P') ) {
                alt18=1;
            }
            else if ( (LA18_0=='\uFF30') ) {
                alt18=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 18, 0, input);

                throw nvae;
            }
            switch (alt18) {
                case 1 :
                    {
                    match("PAGENO"); if (state.failed) return ;


                    }
                    break;
                case 2 :
                    {
                    match("\uFF30\uFF21\uFF27\uFF25\uFF2E\uFF2F"); if (state.failed) return ;


                    }
                    break;

            }
        }
        finally {
        }
    }
    // $ANTLR end MACRO_PAGENO_NAME

    // $ANTLR start MACRO_TOTALPAGES_NAME
    public final void mMACRO_TOTALPAGES_NAME() throws RecognitionException {
        try {
            int alt19=2;
            int LA19_0 = input.LA(1);

            if ( (LA19_0=='T') ) {
                alt19=1;
            }
            else if ( (LA19_0=='\uFF34') ) {
                alt19=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 19, 0, input);

                throw nvae;
            }
            switch (alt19) {
                case 1 :
                    {
                    match("TOTALPAGES"); if (state.failed) return ;


                    }
                    break;
                case 2 :
                    {
                    match("\uFF34\uFF2F\uFF34\uFF21\uFF2C\uFF30\uFF21\uFF27\uFF25\uFF33"); if (state.failed) return ;


                    }
                    break;

            }
        }
        finally {
        }
    }
    // $ANTLR end MACRO_TOTALPAGES_NAME

    // $ANTLR start FIELDLABEL
    public final void mFIELDLABEL() throws RecognitionException {
        try {
            {
            int cnt20=0;
            loop20:
            do {
                int alt20=2;
                int LA20_0 = input.LA(1);

                if ( ((LA20_0 >= '\u0000' && LA20_0 <= '!')||LA20_0=='#'||(LA20_0 >= '%' && LA20_0 <= '&')||(LA20_0 >= '*' && LA20_0 <= '.')||(LA20_0 >= '0' && LA20_0 <= '?')||(LA20_0 >= 'A' && LA20_0 <= '\uFF03')||(LA20_0 >= '\uFF05' && LA20_0 <= '\uFF0E')||(LA20_0 >= '\uFF10' && LA20_0 <= '\uFF1F')||(LA20_0 >= '\uFF21' && LA20_0 <= '\uFF5A')||LA20_0=='\uFF5C'||(LA20_0 >= '\uFF5E' && LA20_0 <= '\uFFFF')) ) {
                    alt20=1;
                }


                switch (alt20) {
            	case 1 :
            	    {
            	    if ( (input.LA(1) >= '\u0000' && input.LA(1) <= '!')||input.LA(1)=='#'||(input.LA(1) >= '%' && input.LA(1) <= '&')||(input.LA(1) >= '*' && input.LA(1) <= '.')||(input.LA(1) >= '0' && input.LA(1) <= '?')||(input.LA(1) >= 'A' && input.LA(1) <= '\uFF03')||(input.LA(1) >= '\uFF05' && input.LA(1) <= '\uFF0E')||(input.LA(1) >= '\uFF10' && input.LA(1) <= '\uFF1F')||(input.LA(1) >= '\uFF21' && input.LA(1) <= '\uFF5A')||input.LA(1)=='\uFF5C'||(input.LA(1) >= '\uFF5E' && input.LA(1) <= '\uFFFF') ) {
            	        input.consume();
            	    state.failed=false;
            	    }
            	    else {
            	        if (state.backtracking>0) {state.failed=true; return ;}
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        recover(mse);
            	        throw mse;
            	    }


            	    }
            	    break;

            	default :
            	    if ( cnt20 >= 1 ) break loop20;
            	    if (state.backtracking>0) {state.failed=true; return ;}
                        EarlyExitException eee =
                            new EarlyExitException(20, input);
                        throw eee;
                }
                cnt20++;
            } while (true);


            }

        }
        finally {
        }
    }
    // $ANTLR end FIELDLABEL

    // $ANTLR start MACRO_PARAM_START
    public final void mMACRO_PARAM_START() throws RecognitionException {
        try {
            {
            if ( input.LA(1)=='('||input.LA(1)=='\uFF08' ) {
                input.consume();
            state.failed=false;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recover(mse);
                throw mse;
            }


            }

        }
        finally {
        }
    }
    // $ANTLR end MACRO_PARAM_START

    // $ANTLR start MACRO_PARAM
    public final void mMACRO_PARAM() throws RecognitionException {
        try {
            {
            int alt21=3;
            switch ( input.LA(1) ) {
            case '\"':
                {
                alt21=1;
                }
                break;
            case '\uFF02':
                {
                alt21=2;
                }
                break;
            case '&':
                {
                alt21=3;
                }
                break;
            default:
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 21, 0, input);

                throw nvae;
            }

            switch (alt21) {
                case 1 :
                    {
                    match('\"'); if (state.failed) return ;

                    }
                    break;
                case 2 :
                    {
                    match('\uFF02'); if (state.failed) return ;

                    }
                    break;
                case 3 :
                    {
                    match("&quot;"); if (state.failed) return ;


                    }
                    break;

            }

            int cnt22=0;
            loop22:
            do {
                int alt22=2;
                int LA22_0 = input.LA(1);

                if ( (LA22_0=='\uFF02') ) {
                    int LA22_2 = input.LA(2);

                    if ( ((LA22_2 >= '\u0000' && LA22_2 <= '\"')||(LA22_2 >= '$' && LA22_2 <= '\'')||(LA22_2 >= '*' && LA22_2 <= 'z')||LA22_2=='|'||(LA22_2 >= '\u007E' && LA22_2 <= '\uFFFF')) ) {
                        alt22=1;
                    }


                }
                else if ( (LA22_0=='&') ) {
                    int LA22_3 = input.LA(2);

                    if ( (LA22_3=='q') ) {
                        int LA22_5 = input.LA(3);

                        if ( (LA22_5=='u') ) {
                            int LA22_6 = input.LA(4);

                            if ( (LA22_6=='o') ) {
                                int LA22_7 = input.LA(5);

                                if ( (LA22_7=='t') ) {
                                    int LA22_8 = input.LA(6);

                                    if ( (LA22_8==';') ) {
                                        int LA22_9 = input.LA(7);

                                        if ( ((LA22_9 >= '\u0000' && LA22_9 <= '\"')||(LA22_9 >= '$' && LA22_9 <= '\'')||(LA22_9 >= '*' && LA22_9 <= 'z')||LA22_9=='|'||(LA22_9 >= '\u007E' && LA22_9 <= '\uFFFF')) ) {
                                            alt22=1;
                                        }


                                    }
                                    else if ( ((LA22_8 >= '\u0000' && LA22_8 <= '\"')||(LA22_8 >= '$' && LA22_8 <= '\'')||(LA22_8 >= '*' && LA22_8 <= ':')||(LA22_8 >= '<' && LA22_8 <= 'z')||LA22_8=='|'||(LA22_8 >= '\u007E' && LA22_8 <= '\uFFFF')) ) {
                                        alt22=1;
                                    }


                                }
                                else if ( ((LA22_7 >= '\u0000' && LA22_7 <= '\"')||(LA22_7 >= '$' && LA22_7 <= '\'')||(LA22_7 >= '*' && LA22_7 <= 's')||(LA22_7 >= 'u' && LA22_7 <= 'z')||LA22_7=='|'||(LA22_7 >= '\u007E' && LA22_7 <= '\uFFFF')) ) {
                                    alt22=1;
                                }


                            }
                            else if ( ((LA22_6 >= '\u0000' && LA22_6 <= '\"')||(LA22_6 >= '$' && LA22_6 <= '\'')||(LA22_6 >= '*' && LA22_6 <= 'n')||(LA22_6 >= 'p' && LA22_6 <= 'z')||LA22_6=='|'||(LA22_6 >= '\u007E' && LA22_6 <= '\uFFFF')) ) {
                                alt22=1;
                            }


                        }
                        else if ( ((LA22_5 >= '\u0000' && LA22_5 <= '\"')||(LA22_5 >= '$' && LA22_5 <= '\'')||(LA22_5 >= '*' && LA22_5 <= 't')||(LA22_5 >= 'v' && LA22_5 <= 'z')||LA22_5=='|'||(LA22_5 >= '\u007E' && LA22_5 <= '\uFFFF')) ) {
                            alt22=1;
                        }


                    }
                    else if ( ((LA22_3 >= '\u0000' && LA22_3 <= '\"')||(LA22_3 >= '$' && LA22_3 <= '\'')||(LA22_3 >= '*' && LA22_3 <= 'p')||(LA22_3 >= 'r' && LA22_3 <= 'z')||LA22_3=='|'||(LA22_3 >= '\u007E' && LA22_3 <= '\uFFFF')) ) {
                        alt22=1;
                    }


                }
                else if ( ((LA22_0 >= '\u0000' && LA22_0 <= '!')||(LA22_0 >= '$' && LA22_0 <= '%')||LA22_0=='\''||(LA22_0 >= '*' && LA22_0 <= 'z')||LA22_0=='|'||(LA22_0 >= '~' && LA22_0 <= '\uFF01')||(LA22_0 >= '\uFF03' && LA22_0 <= '\uFFFF')) ) {
                    alt22=1;
                }


                switch (alt22) {
            	case 1 :
            	    {
            	    if ( (input.LA(1) >= '\u0000' && input.LA(1) <= '!')||(input.LA(1) >= '$' && input.LA(1) <= '\'')||(input.LA(1) >= '*' && input.LA(1) <= 'z')||input.LA(1)=='|'||(input.LA(1) >= '~' && input.LA(1) <= '\uFFFF') ) {
            	        input.consume();
            	    state.failed=false;
            	    }
            	    else {
            	        if (state.backtracking>0) {state.failed=true; return ;}
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        recover(mse);
            	        throw mse;
            	    }


            	    }
            	    break;

            	default :
            	    if ( cnt22 >= 1 ) break loop22;
            	    if (state.backtracking>0) {state.failed=true; return ;}
                        EarlyExitException eee =
                            new EarlyExitException(22, input);
                        throw eee;
                }
                cnt22++;
            } while (true);

            int alt23=3;
            switch ( input.LA(1) ) {
            case '\"':
                {
                alt23=1;
                }
                break;
            case '\uFF02':
                {
                alt23=2;
                }
                break;
            case '&':
                {
                alt23=3;
                }
                break;
            default:
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 23, 0, input);

                throw nvae;
            }

            switch (alt23) {
                case 1 :
                    {
                    match('\"'); if (state.failed) return ;

                    }
                    break;
                case 2 :
                    {
                    match('\uFF02'); if (state.failed) return ;

                    }
                    break;
                case 3 :
                    {
                    match("&quot;"); if (state.failed) return ;


                    }
                    break;

            }


            }

        }
        finally {
        }
    }
    // $ANTLR end MACRO_PARAM

    // $ANTLR start MACRO_PARAM_END
    public final void mMACRO_PARAM_END() throws RecognitionException {
        try {
            {
            if ( input.LA(1)==')'||input.LA(1)=='\uFF09' ) {
                input.consume();
            state.failed=false;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recover(mse);
                throw mse;
            }


            }

        }
        finally {
        }
    }
    // $ANTLR end MACRO_PARAM_END

    // $ANTLR start SPLITER
    public final void mSPLITER() throws RecognitionException {
        try {
            {
            if ( input.LA(1)=='/'||input.LA(1)=='\uFF0F' ) {
                input.consume();
            state.failed=false;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recover(mse);
                throw mse;
            }


            }

        }
        finally {
        }
    }
    // $ANTLR end SPLITER

    // $ANTLR start EVERYTHING_ELSE
    public final void mEVERYTHING_ELSE() throws RecognitionException {
        try {
            int _type = EVERYTHING_ELSE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            int c=input.LA(1);
            matchAny(); if (state.failed) return ;
            if ( state.backtracking==1 ) {
            result.append((char)c);
            }

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end EVERYTHING_ELSE

    public void mTokens() throws RecognitionException {
        int alt24=7;
        int LA24_0 = input.LA(1);

        if ( (LA24_0=='$'||LA24_0=='\uFF04') ) {
            int LA24_1 = input.LA(2);

            if ( (synpred1_TemplateParser()) ) {
                alt24=1;
            }
            else if ( (synpred2_TemplateParser()) ) {
                alt24=2;
            }
            else {
                alt24=7;}
        }
        else if ( (LA24_0=='#'||LA24_0=='\uFF03') ) {
            int LA24_2 = input.LA(2);

            if ( (synpred1_TemplateParser()) ) {
                alt24=1;
            }
            else if ( (synpred3_TemplateParser()) ) {
                alt24=3;
            }
            else {
                alt24=7;}
        }
        else if ( (LA24_0=='C'||LA24_0=='\uFF23') ) {
            int LA24_3 = input.LA(2);

            if ( (synpred4_TemplateParser()) ) {
                alt24=4;
            }
            else {
                alt24=7;}
        }
        else if ( (LA24_0=='P'||LA24_0=='\uFF30') ) {
            int LA24_4 = input.LA(2);

            if ( (synpred5_TemplateParser()) ) {
                alt24=5;
            }
            else {
                alt24=7;}
        }
        else if ( (LA24_0=='T'||LA24_0=='\uFF34') ) {
            int LA24_5 = input.LA(2);

            if ( (synpred6_TemplateParser()) ) {
                alt24=6;
            }
            else {
                alt24=7;}
        }
        else if ( ((LA24_0 >= '\u0000' && LA24_0 <= '\"')||(LA24_0 >= '%' && LA24_0 <= 'B')||(LA24_0 >= 'D' && LA24_0 <= 'O')||(LA24_0 >= 'Q' && LA24_0 <= 'S')||(LA24_0 >= 'U' && LA24_0 <= '\uFF02')||(LA24_0 >= '\uFF05' && LA24_0 <= '\uFF22')||(LA24_0 >= '\uFF24' && LA24_0 <= '\uFF2F')||(LA24_0 >= '\uFF31' && LA24_0 <= '\uFF33')||(LA24_0 >= '\uFF35' && LA24_0 <= '\uFFFF')) ) {
            alt24=7;
        }

        else {
            if (state.backtracking>0) {state.failed=true; return;}
            NoViableAltException nvae =
                new NoViableAltException("", 24, 0, input);
            throw nvae;

        }
        switch (alt24) {
            case 1 :
                {
                mMACRO(); if (state.failed) return ;

                }
                break;
            case 2 :
                {
                mEXPR(); if (state.failed) return ;

                }
                break;
            case 3 :
                {
                mMEXPR(); if (state.failed) return ;

                }
                break;
            case 4 :
                {
                mMACRO_CURRENTDATE(); if (state.failed) return ;

                }
                break;
            case 5 :
                {
                mMACRO_PAGENO(); if (state.failed) return ;

                }
                break;
            case 6 :
                {
                mMACRO_TOTALPAGES(); if (state.failed) return ;

                }
                break;
            case 7 :
                {
                mEVERYTHING_ELSE(); if (state.failed) return ;

                }
                break;

        }

    }

    // $ANTLR start synpred1_TemplateParser
    public final void synpred1_TemplateParser_fragment() throws RecognitionException {   
        {
        mMACRO(); if (state.failed) return ;

        }
    }
    // $ANTLR end synpred1_TemplateParser

    // $ANTLR start synpred2_TemplateParser
    public final void synpred2_TemplateParser_fragment() throws RecognitionException {   
        {
        mEXPR(); if (state.failed) return ;

        }
    }
    // $ANTLR end synpred2_TemplateParser

    // $ANTLR start synpred3_TemplateParser
    public final void synpred3_TemplateParser_fragment() throws RecognitionException {   
        {
        mMEXPR(); if (state.failed) return ;

        }
    }
    // $ANTLR end synpred3_TemplateParser

    // $ANTLR start synpred4_TemplateParser
    public final void synpred4_TemplateParser_fragment() throws RecognitionException {   
        {
        mMACRO_CURRENTDATE(); if (state.failed) return ;

        }
    }
    // $ANTLR end synpred4_TemplateParser

    // $ANTLR start synpred5_TemplateParser
    public final void synpred5_TemplateParser_fragment() throws RecognitionException {   
        {
        mMACRO_PAGENO(); if (state.failed) return ;

        }
    }
    // $ANTLR end synpred5_TemplateParser

    // $ANTLR start synpred6_TemplateParser
    public final void synpred6_TemplateParser_fragment() throws RecognitionException {   
        {
        mMACRO_TOTALPAGES(); if (state.failed) return ;

        }
    }
    // $ANTLR end synpred6_TemplateParser

    public final boolean synpred1_TemplateParser() {
        state.backtracking++;
        int start = input.mark();
        try {
            synpred1_TemplateParser_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed=false;
        return success;
    }
    public final boolean synpred5_TemplateParser() {
        state.backtracking++;
        int start = input.mark();
        try {
            synpred5_TemplateParser_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed=false;
        return success;
    }
    public final boolean synpred2_TemplateParser() {
        state.backtracking++;
        int start = input.mark();
        try {
            synpred2_TemplateParser_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed=false;
        return success;
    }
    public final boolean synpred3_TemplateParser() {
        state.backtracking++;
        int start = input.mark();
        try {
            synpred3_TemplateParser_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed=false;
        return success;
    }
    public final boolean synpred6_TemplateParser() {
        state.backtracking++;
        int start = input.mark();
        try {
            synpred6_TemplateParser_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed=false;
        return success;
    }
    public final boolean synpred4_TemplateParser() {
        state.backtracking++;
        int start = input.mark();
        try {
            synpred4_TemplateParser_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed=false;
        return success;
    }


 

}
