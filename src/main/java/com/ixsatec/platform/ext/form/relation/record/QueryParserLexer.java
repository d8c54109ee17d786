package com.ixsatec.platform.ext.form.relation.record;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;

/**
 * 记录查询语言（bq）的词法分析器，与QueryParserParser配合使用。
 * 
 * bq : filter (CONCAT filter)* ;
 * filter : NOT? FIELDNAME FILTERTYPE FIELDVALUE ;
 * 
 * CONCAT     : '&&' | '||' ;
 * NOT        : '!' ;
 * FIELDNAME  : ~('('|')'|':'|'&'|'|'|'!'|' '|'\t'|'\r'|'\n')+ ;
 * FILTERTYPE : '(' ('a'..'z'|'A'..'Z'|'0'..'9'|'_')+ ')' ;
 * FIELDVALUE : ':' (~('&'|'|') | '&' ~'&' | '|' ~'|')* ;    直到下一个连接符
 * SPACE      : (' '|'\t'|'\r'|'\n')+ {$channel=HIDDEN;} ;
 */
public class QueryParserLexer extends Lexer {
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

    public QueryParserLexer() {;} 
    public QueryParserLexer(CharStream input) {
        this(input, new RecognizerSharedState());
    }
    public QueryParserLexer(CharStream input, RecognizerSharedState state) {
        super(input,state);
    }
    public String getGrammarFileName() { return "QueryParser.g"; }

    // $ANTLR start "CONCAT"
    public final void mCONCAT() throws RecognitionException {
        try {
            int _type = CONCAT;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            int LA1_0 = input.LA(1);
            if ( LA1_0=='&' ) {
                match("&&"); 
            }
            else if ( LA1_0=='|' ) {
                match("||"); 
            }
            else {
                NoViableAltException nvae = new NoViableAltException("", 1, 0, input);
                throw nvae;
            }
            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "CONCAT"

    // $ANTLR start "NOT"
    public final void mNOT() throws RecognitionException {
        try {
            int _type = NOT;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            match('!'); 
            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "NOT"

    // $ANTLR start "SPACE"
    public final void mSPACE() throws RecognitionException {
        try {
            int _type = SPACE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            int cnt2=0;
            loop2:
            do {
                int LA2_0 = input.LA(1);
                if ( isSpace(LA2_0) ) {
                    input.consume();
                }
                else {
                    if ( cnt2 >= 1 ) break loop2;
                    EarlyExitException eee = new EarlyExitException(2, input);
                    throw eee;
                }
                cnt2++;
            } while (true);
            _channel = HIDDEN;
            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "SPACE"

    // $ANTLR start "FILTERTYPE"
    public final void mFILTERTYPE() throws RecognitionException {
        try {
            int _type = FILTERTYPE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            match('('); 
            int cnt3=0;
            loop3:
            do {
                int LA3_0 = input.LA(1);
                if ( (LA3_0>='a' && LA3_0<='z')||(LA3_0>='A' && LA3_0<='Z')||(LA3_0>='0' && LA3_0<='9')||LA3_0=='_' ) {
                    input.consume();
                }
                else {
                    if ( cnt3 >= 1 ) break loop3;
                    EarlyExitException eee = new EarlyExitException(3, input);
                    throw eee;
                }
                cnt3++;
            } while (true);
            match(')'); 
            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "FILTERTYPE"

    // $ANTLR start "FIELDVALUE"
    public final void mFIELDVALUE() throws RecognitionException {
        try {
            int _type = FIELDVALUE;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            match(':'); 
            loop4:
            do {
                int LA4_0 = input.LA(1);
                if ( LA4_0==EOF ) {
                    break loop4;
                }
                if ( (LA4_0=='&' && input.LA(2)=='&') || (LA4_0=='|' && input.LA(2)=='|') ) {
                    break loop4;
                }
                input.consume();
            } while (true);
            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "FIELDVALUE"

    // $ANTLR start "FIELDNAME"
    public final void mFIELDNAME() throws RecognitionException {
        try {
            int _type = FIELDNAME;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            int cnt5=0;
            loop5:
            do {
                int LA5_0 = input.LA(1);
                if ( isNameChar(LA5_0) ) {
                    input.consume();
                }
                else {
                    if ( cnt5 >= 1 ) break loop5;
                    if ( LA5_0==EOF ) {
                        EarlyExitException eee = new EarlyExitException(5, input);
                        throw eee;
                    }
                    MismatchedSetException mse = new MismatchedSetException(null,input);
                    recover(mse);
                    throw mse;
                }
                cnt5++;
            } while (true);
            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "FIELDNAME"

    public void mTokens() throws RecognitionException {
        // CONCAT | NOT | SPACE | FILTERTYPE | FIELDVALUE | FIELDNAME
        int alt6=6;
        int LA6_0 = input.LA(1);
        if ( (LA6_0=='&' && input.LA(2)=='&') || (LA6_0=='|' && input.LA(2)=='|') ) {
            alt6=1;
        }
        else if ( LA6_0=='!' ) {
            alt6=2;
        }
        else if ( isSpace(LA6_0) ) {
            alt6=3;
        }
        else if ( LA6_0=='(' ) {
            alt6=4;
        }
        else if ( LA6_0==':' ) {
            alt6=5;
        }
        else if ( isNameChar(LA6_0) ) {
            alt6=6;
        }
        else {
            NoViableAltException nvae = new NoViableAltException("", 6, 0, input);
            throw nvae;
        }
        switch (alt6) {
            case 1 :
                mCONCAT(); 
                break;
            case 2 :
                mNOT(); 
                break;
            case 3 :
                mSPACE(); 
                break;
            case 4 :
                mFILTERTYPE(); 
                break;
            case 5 :
                mFIELDVALUE(); 
                break;
            case 6 :
                mFIELDNAME(); 
                break;
        }
    }

    private static boolean isSpace(int c) {
        return c==' ' || c=='\t' || c=='\r' || c=='\n';
    }

    private static boolean isNameChar(int c) {
        if ( c==EOF || c==Token.EOF ) return false;
        return c!='(' && c!=')' && c!=':' && c!='&' && c!='|' && c!='!' && !isSpace(c);
    }
}
