/*
 * Splits template text into tokens that TemplateParserParser consumes: the $MF( and )$ delimiters,
 * the @url and @url4download markers, field labels, literal text and the '/' separator. Each mX
 * method matches one token at the current CharStream position. The inherited Lexer.nextToken calls
 * mTokens and builds a token from the type and channel left in state. The numeric token types must
 * stay equal to the parser's constants, because the parser matches tokens by these numbers alone.
 */
package com.ixsatec.platform.ext.form.html;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

public class TemplateParserLexer extends Lexer {
    /**
     * Token type codes; each equals the index of the same name in TemplateParserParser.tokenNames,
     * so a change here needs the matching change there.
     */
    public static final int END_TAG=9;
    public static final int URL4DOWNLOAD=8;
    public static final int T__10=10;
    public static final int FIELDLABEL=6;
    public static final int START_TAG=5;
    public static final int LITERAL=4;
    public static final int EOF=-1;
    public static final int URL=7;

    /**
     * Leaves no input attached, so a character stream has to be set before nextToken is called.
     */
    public TemplateParserLexer() {;} 
    public TemplateParserLexer(CharStream input) {
        // Each lexer gets its own fresh shared state, which holds the current token type, the
        // channel and the error flags.
        this(input, new RecognizerSharedState());
    }
    public TemplateParserLexer(CharStream input, RecognizerSharedState state) {
        super(input,state);

    }
    public String getGrammarFileName() { return "E:\\dev\\r3.6box\\src\\TemplateParser.g"; }

    /**
     * Matches a single '/' and records T__10 on the default channel, so nextToken emits the
     * separator that the parser expects between a field label and a second label or URL marker.
     */
    public final void mT__10() throws RecognitionException {
        try {
            int _type = T__10;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
            match('/'); 

            }

            state.type = _type;
            state.channel = _channel;
        }
        finally {
        }
    }
    // $ANTLR end "T__10"

    // $ANTLR start "LITERAL"
    public final void mLITERAL() throws RecognitionException {
        // Consumes one character per pass for as long as the lookahead is any UTF-16 code unit, so
        // a literal runs until end of input, where LA returns -1.
        try {
            {
            int cnt1=0;
            loop1:
            do {
                int alt1=2;
                int LA1_0 = input.LA(1);

                if ( ((LA1_0>=0 && LA1_0<=65535)) ) {
                    alt1=1;
                }


                switch (alt1) {
            	case 1 :
            	    {
            	    if ( (input.LA(1)>=0 && input.LA(1)<=4)||(input.LA(1)>=6 && input.LA(1)<=65535) ) {
            	        input.consume();
            	    }
            	    else {
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        recover(mse);
            	        throw mse;
            	    }


            	    }
            	    break;

            	default :
            	    // An empty match is an error: with cnt1 still 0 the rule throws
            	    // EarlyExitException instead of producing a zero-length token.
            	    if ( cnt1 >= 1 ) break loop1;
                        EarlyExitException eee =
                            new EarlyExitException(1, input);
                        throw eee;
                }
                cnt1++;
            } while (true);


            }

        }
        finally {
        }
    }
    // $ANTLR end "LITERAL"

    // $ANTLR start "START_TAG"
    public final void mSTART_TAG() throws RecognitionException {
        try {
            {
            // Matches the four characters of $MF( in order; a mismatch part way through makes
            // match throw.
            match("$MF("); 



            }

        }
        finally {
        }
    }
    // $ANTLR end "START_TAG"

    // $ANTLR start "END_TAG"
    public final void mEND_TAG() throws RecognitionException {
        try {
            {
            // Matches the two-character closing delimiter )$ in order.
            match(")$"); 



            }

        }
        finally {
        }
    }
    // $ANTLR end "END_TAG"

    // $ANTLR start "URL"
    public final void mURL() throws RecognitionException {
        try {
            {
            match("@url"); 



            }

        }
        finally {
        }
    }
    // $ANTLR end "URL"

    // $ANTLR start "URL4DOWNLOAD"
    public final void mURL4DOWNLOAD() throws RecognitionException {
        try {
            {
            // This text begins with @url, so choosing between this rule and mURL requires looking
            // past the fourth character.
            match("@url4download"); 



            }

        }
        finally {
        }
    }
    // $ANTLR end "URL4DOWNLOAD"

    // $ANTLR start "FIELDLABEL"
    public final void mFIELDLABEL() throws RecognitionException {
        // Consumes one or more characters that are not the double quote, '$', the single quote,
        // '/' or '@', and the first such character ends the label; on Total Amount/@url it
        // consumes Total Amount, including the space, and stops at the '/'.
        try {
            {
            int cnt2=0;
            loop2:
            do {
                int alt2=2;
                int LA2_0 = input.LA(1);

                if ( ((LA2_0>=0 && LA2_0<=33)||LA2_0=='#'||(LA2_0>='%' && LA2_0<='&')||(LA2_0>='(' && LA2_0<='.')||(LA2_0>='0' && LA2_0<='?')||(LA2_0>='A' && LA2_0<='\uFFFF')) ) {
                    alt2=1;
                }


                switch (alt2) {
            	case 1 :
            	    {
            	    if ( (input.LA(1)>=0 && input.LA(1)<=33)||input.LA(1)=='#'||(input.LA(1)>='%' && input.LA(1)<='&')||(input.LA(1)>='(' && input.LA(1)<='.')||(input.LA(1)>='0' && input.LA(1)<='?')||(input.LA(1)>='A' && input.LA(1)<='\uFFFF') ) {
            	        input.consume();
            	    }
            	    else {
            	        MismatchedSetException mse = new MismatchedSetException(null,input);
            	        recover(mse);
            	        throw mse;
            	    }


            	    }
            	    break;

            	default :
            	    // As in mLITERAL, a label must have at least one character or
            	    // EarlyExitException is thrown.
            	    if ( cnt2 >= 1 ) break loop2;
                        EarlyExitException eee =
                            new EarlyExitException(2, input);
                        throw eee;
                }
                cnt2++;
            } while (true);


            }

        }
        finally {
        }
    }
    // $ANTLR end "FIELDLABEL"

    public void mTokens() throws RecognitionException {
        mT__10(); 
    }


 

}
