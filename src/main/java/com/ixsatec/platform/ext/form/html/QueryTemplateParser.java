package com.ixsatec.platform.ext.form.html;

import com.ixsatec.platform.ext.form.Form;

import java.util.ArrayList;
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

public class QueryTemplateParser extends Lexer {

    public static final int EOF = -1;

    public static final int END_TAG = 4;
    public static final int EVERYTHING_ELSE = 5;
    public static final int EXPR = 6;
    public static final int FIELDLABEL = 7;
    public static final int FILENAME = 8;
    public static final int ICONURL = 9;
    public static final int SPLITER = 10;
    public static final int START_TAG = 11;
    public static final int URL = 12;
    public static final int URL4DOWNLOAD = 13;

    private StringBuffer result = new StringBuffer();

    private Form form;

    private List<String> embedFields = new ArrayList<String>();
    private List<String> attachmentFields = new ArrayList<String>();
    private List<String> numberedDS = new ArrayList<String>();
    private List<String> groupByFields;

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

    public List<String> getNumberedDS() {
        return numberedDS;
    }

    private boolean embedOrAttachment = false;
    private boolean fieldChanged = false;
    private boolean spryRepeat = false;
    private boolean sumField = false;
    private boolean dsField = false;
    private boolean groupField = false;
    private int groupLevel = 0;

    private String transformIndex(String idx) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < idx.length(); i++) {
            char c = idx.charAt(i);
            switch (c) {
                case '－': {
                    sb.append('_');
                    break;
                }
                case '-': {
                    sb.append('_');
                    break;
                }
                case '０': {
                    sb.append('0');
                    break;
                }
                case '１': {
                    sb.append('1');
                    break;
                }
                case '２': {
                    sb.append('2');
                    break;
                }
                case '３': {
                    sb.append('3');
                    break;
                }
                case '４': {
                    sb.append('4');
                    break;
                }
                case '５': {
                    sb.append('5');
                    break;
                }
                case '６': {
                    sb.append('6');
                    break;
                }
                case '７': {
                    sb.append('7');
                    break;
                }
                case '８': {
                    sb.append('8');
                    break;
                }
                case '９': {
                    sb.append('9');
                    break;
                }
                case 'ａ': {
                    sb.append('a');
                    break;
                }
                case 'ｌ': {
                    sb.append('l');
                    break;
                }
                case 'ｓ': {
                    sb.append('s');
                    break;
                }
                case 'ｔ': {
                    sb.append('t');
                    break;
                }
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private String getSourceFieldType(String fieldName) {
        String fieldType = form.fieldType(fieldName);
        if (fieldType.equals("reference")) {
            return form.fieldAttr(fieldName, "sourceFieldType");
        } else {
            return fieldType;
        }
    }

    private String getSourceFieldName(String embedFieldName, String label) {
        String sformId = form.fieldAttr(embedFieldName, "sourceFormId");
        Form sform = new Form();
        sform.setId(sformId);
        sform = (Form) sform.getContext().load(sform);
        return sform.fieldNameByLabel(label);
    }

    public QueryTemplateParser(Form form, CharStream input, String templateId) {
        this(input);
        this.form = form;
        this.groupByFields = form.getGroupByFieldNames(templateId);
    }

    public Lexer[] getDelegates() {
        return new Lexer[]
                {};
    }

    public QueryTemplateParser() {
        ;
    }

    public QueryTemplateParser(CharStream input) {
        this(input, new RecognizerSharedState());
    }

    public QueryTemplateParser(CharStream input, RecognizerSharedState state) {
        super(input, state);

    }

    public String getGrammarFileName() {
        return "C:\\work\\r5trunck\\src\\QueryTemplateParser.g";
    }

    // Filter mode: characters that start no token are skipped
    public Token nextToken() {
        while (true) {
            if (input.LA(1) == CharStream.EOF) {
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
                state.backtracking = 1;
                state.failed = false;
                mTokens();
                state.backtracking = 0;
                if (state.failed) {
                    input.rewind(m);
                    input.consume();
                } else {
                    emit();
                    return state.token;
                }
            } catch (RecognitionException re) {
                reportError(re);
                recover(re);
            }
        }
    }

    @Override
    public void memoize(IntStream input, int ruleIndex, int ruleStartIndex) {
        if (state.backtracking > 1) {
            super.memoize(input, ruleIndex, ruleStartIndex);
        }
    }

    @Override
    public boolean alreadyParsedRule(IntStream input, int ruleIndex) {
        if (state.backtracking > 1) {
            return super.alreadyParsedRule(input, ruleIndex);
        }
        return false;
    }

    // $ANTLR start "EXPR"
    public final void mEXPR() throws RecognitionException {
        try {
            int _type = EXPR;
            int _channel = DEFAULT_TOKEN_CHANNEL;

            // START_TAG FIELDLABEL ( SPLITER FIELDLABEL )? ( SPLITER ( FILENAME | URL |
            // URL4DOWNLOAD | ICONURL ) )? END_TAG
            {
                mSTART_TAG();
                if (state.failed) return;

                int f1Start = getCharIndex();
                int f1StartLine = getLine();
                int f1StartCharPos = getCharPositionInLine();
                mFIELDLABEL();
                if (state.failed) return;
                CommonToken f1 = new CommonToken(input, Token.INVALID_TOKEN_TYPE, Token.DEFAULT_CHANNEL, f1Start, getCharIndex() - 1);
                f1.setLine(f1StartLine);
                f1.setCharPositionInLine(f1StartCharPos);

                if (state.backtracking == 1) {
                    embedOrAttachment = false;
                    spryRepeat = false;
                    fieldChanged = false;
                    sumField = false;
                    groupField = false;
                    dsField = false;

                    String value = "";

                    String fieldLabel = f1.getText();
                    if (fieldLabel.startsWith("^") || fieldLabel.startsWith("＾")) {
                        if (fieldLabel.indexOf("#") == -1 && fieldLabel.indexOf("＃") == -1) {
                            value = fieldLabel.substring(1);
                            String fieldName = form.fieldNameByLabel(value);
                            if (fieldName != null) {
                                int i = groupByFields.indexOf(fieldName);
                                if (i == 0) {
                                    result.append("{_main::" + fieldName);
                                    groupField = true;
                                } else if (i == -1) {
                                    result.append(fieldLabel);
                                } else {
                                    result.append("{" + groupByFields.get(i - 1) + "_groupBy::" + fieldName);
                                    groupField = true;
                                }
                            } else {
                                result.append(fieldLabel);
                            }
                        } else {
                            value = fieldLabel.substring(1);
                            String[] parts = value.split("[#|＃]");
                            value = parts[0];
                            String fieldName = form.fieldNameByLabel(value);
                            if (fieldName != null) {
                                int i = groupByFields.indexOf(fieldName);
                                if (i == 0) {
                                    result.append("{_main::" + fieldName + "_" + parts[1]);
                                    groupField = true;
                                } else if (i == -1) {
                                    result.append(fieldLabel);
                                } else {
                                    result.append("{" + groupByFields.get(i - 1) + "_groupBy::" + fieldName + "_" + parts[1]);
                                    groupField = true;
                                }
                            } else {
                                result.append(fieldLabel);
                            }
                        }
                    } else if ((fieldLabel.startsWith("!") || fieldLabel.startsWith("！"))) {
                        sumField = true;
                        value = fieldLabel.substring(1);
                        result.append("{_sum::" + value);
                    } else if ("次序".equals(fieldLabel)) {
                        result.append("{_main::no");
                    } else {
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
                        if (fieldName != null) {
                            value = fieldName;
                            String fieldType = getSourceFieldType(fieldName);
                            if ("embed".equals(fieldType)) {
                                if (!embedFields.contains(fieldName))
                                    embedFields.add(fieldName);
                                result.append("{" + value);

                                embedOrAttachment = true;
                                spryRepeat = true;
                            } else if ("attachment".equals(fieldType)) {
                                if (!attachmentFields.contains(fieldName))
                                    attachmentFields.add(fieldName);
                                if (index1 > 0 && index2 > 0) {
                                    value = fieldName + "_" + transformIndex(oldFieldLabel.substring(index1 + 1, index2));
                                    if (!numberedDS.contains(value)) {
                                        numberedDS.add(value);
                                    }
                                }
                                if (index3 > 0 && index4 > 0) {
                                    String idx = oldFieldLabel.substring(index3 + 1, index4);
                                    value = fieldName + "_" + transformIndex(idx);
                                    if (!numberedDS.contains(value)) {
                                        numberedDS.add(value);
                                    }
                                }
                                result.append("{" + value);

                                embedOrAttachment = true;
                                spryRepeat = true;
                            } else if ("image".equals(fieldType)) {
                                if (!attachmentFields.contains(fieldName))
                                    attachmentFields.add(fieldName);
                                if (index1 > 0 && index2 > 0) {
                                    value = fieldName + "_" + transformIndex(oldFieldLabel.substring(index1 + 1, index2));
                                    if (!numberedDS.contains(value)) {
                                        numberedDS.add(value);
                                    }
                                }
                                if (index3 > 0 && index4 > 0) {
                                    String idx = oldFieldLabel.substring(index3 + 1, index4);
                                    value = fieldName + "_" + transformIndex(idx);
                                    if (!numberedDS.contains(value)) {
                                        numberedDS.add(value);
                                    }
                                }
                                result.append("{" + value);

                                embedOrAttachment = true;
                                spryRepeat = true;
                            } else {
                                if (groupByFields.size() > 0) {
                                    result.append("{_detail::" + value);
                                } else {
                                    result.append("{_main::" + value);
                                }
                            }
                        } else {
                            result.append(fieldLabel);
                        }
                    }
                }
                {
                    int alt2 = 2;
                    int LA2_0 = input.LA(1);
                    if ((LA2_0 == 47 || LA2_0 == 65295)) {
                        int LA2_1 = input.LA(2);
                        if ((LA2_1 >= '\u0000' && LA2_1 <= '!') || LA2_1 == '#' || (LA2_1 >= '%' && LA2_1 <= '&') || (LA2_1 >= '*' && LA2_1 <= '.') || (LA2_1 >= '0' && LA2_1 <= '?') || (LA2_1 >= 'A' && LA2_1 <= '\uFF03') || (LA2_1 >= '\uFF05' && LA2_1 <= '\uFF0E') || (LA2_1 >= '\uFF10' && LA2_1 <= '\uFF1F') || (LA2_1 >= '\uFF21' && LA2_1 <= '\uFF5A') || LA2_1 == '\uFF5C' || (LA2_1 >= '\uFF5E' && LA2_1 <= '\uFFFF')) {
                            alt2 = 1;
                        }
                    }
                    switch (alt2) {
                        case 1:
                            // SPLITER FIELDLABEL
                        {
                            mSPLITER();
                            if (state.failed) return;
                            int f2Start = getCharIndex();
                            int f2StartLine = getLine();
                            int f2StartCharPos = getCharPositionInLine();
                            mFIELDLABEL();
                            if (state.failed) return;
                            CommonToken f2 = new CommonToken(input, Token.INVALID_TOKEN_TYPE, Token.DEFAULT_CHANNEL, f2Start, getCharIndex() - 1);
                            f2.setLine(f2StartLine);
                            f2.setCharPositionInLine(f2StartCharPos);

                            if (state.backtracking == 1) {
                                spryRepeat = false;

                                String value = "";

                                String fieldLabel = f1.getText();
                                String fieldLabel2 = f2.getText();

                                if ("次序".equals(fieldLabel2)) {
                                    result.append("::ds_RowNumberPlus1");
                                } else {
                                    String fieldName = form.fieldNameByLabel(fieldLabel);
                                    fieldChanged = (fieldName == null || fieldName.trim().length() == 0);

                                    if (!fieldChanged) {
                                        fieldName = getSourceFieldName(fieldName, fieldLabel2);
                                        if (fieldName != null) {
                                            value = value + "::" + fieldName;
                                            result.append(value);
                                        } else {
                                            result.append("::" + fieldLabel2);
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    }
                }
                int alt6 = 2;
                int LA6_0 = input.LA(1);
                if ((LA6_0 == 47 || LA6_0 == 65295)) {
                    alt6 = 1;
                }
                switch (alt6) {
                    case 1:
                        // SPLITER ( FILENAME | URL | URL4DOWNLOAD | ICONURL )
                    {
                        mSPLITER();
                        if (state.failed) return;

                        int alt5 = 4;
                        int LA5_0 = input.LA(1);
                        if ((LA5_0 == 64)) {
                            int LA5_1 = input.LA(2);
                            if ((LA5_1 == 110)) {
                                alt5 = 1;
                            } else if ((LA5_1 == 117)) {
                                int LA5_3 = input.LA(3);
                                if ((LA5_3 == 114)) {
                                    int LA5_5 = input.LA(4);
                                    if ((LA5_5 == 108)) {
                                        int LA5_7 = input.LA(5);
                                        if ((LA5_7 == 52)) {
                                            alt5 = 3;
                                        } else if ((LA5_7 == 41 || LA5_7 == 65373)) {
                                            alt5 = 2;
                                        } else {
                                            if (state.backtracking > 0) {
                                                state.failed = true;
                                                return;
                                            }
                                            NoViableAltException nvae =
                                                    new NoViableAltException("", 2, 9, input);
                                            throw nvae;
                                        }
                                    } else {
                                        if (state.backtracking > 0) {
                                            state.failed = true;
                                            return;
                                        }
                                        NoViableAltException nvae =
                                                new NoViableAltException("", 2, 7, input);
                                        throw nvae;
                                    }
                                } else {
                                    if (state.backtracking > 0) {
                                        state.failed = true;
                                        return;
                                    }
                                    NoViableAltException nvae =
                                            new NoViableAltException("", 2, 4, input);
                                    throw nvae;
                                }
                            } else if ((LA5_1 == 105)) {
                                alt5 = 4;
                            } else {
                                if (state.backtracking > 0) {
                                    state.failed = true;
                                    return;
                                }
                                NoViableAltException nvae =
                                        new NoViableAltException("", 2, 1, input);
                                throw nvae;
                            }
                        } else if ((LA5_0 == 65312)) {
                            int LA5_2 = input.LA(2);
                            if ((LA5_2 == 65358)) {
                                alt5 = 1;
                            } else if ((LA5_2 == 65365)) {
                                int LA5_4 = input.LA(3);
                                if ((LA5_4 == 65362)) {
                                    int LA5_6 = input.LA(4);
                                    if ((LA5_6 == 65356)) {
                                        int LA5_8 = input.LA(5);
                                        if ((LA5_8 == 65300)) {
                                            alt5 = 3;
                                        } else if ((LA5_8 == 41 || LA5_8 == 65373)) {
                                            alt5 = 2;
                                        } else {
                                            if (state.backtracking > 0) {
                                                state.failed = true;
                                                return;
                                            }
                                            NoViableAltException nvae =
                                                    new NoViableAltException("", 2, 10, input);
                                            throw nvae;
                                        }
                                    } else {
                                        if (state.backtracking > 0) {
                                            state.failed = true;
                                            return;
                                        }
                                        NoViableAltException nvae =
                                                new NoViableAltException("", 2, 8, input);
                                        throw nvae;
                                    }
                                } else {
                                    if (state.backtracking > 0) {
                                        state.failed = true;
                                        return;
                                    }
                                    NoViableAltException nvae =
                                            new NoViableAltException("", 2, 6, input);
                                    throw nvae;
                                }
                            } else if ((LA5_2 == 65353)) {
                                alt5 = 4;
                            } else {
                                if (state.backtracking > 0) {
                                    state.failed = true;
                                    return;
                                }
                                NoViableAltException nvae =
                                        new NoViableAltException("", 2, 2, input);
                                throw nvae;
                            }
                        } else {
                            if (state.backtracking > 0) {
                                state.failed = true;
                                return;
                            }
                            NoViableAltException nvae =
                                    new NoViableAltException("", 2, 0, input);
                            throw nvae;
                        }
                        switch (alt5) {
                            case 1:
                                // FILENAME
                            {
                                mFILENAME();
                                if (state.failed) return;

                                if (state.backtracking == 1) {
                                    spryRepeat = false;
                                    if (!fieldChanged) {
                                        String value = "";
                                        value = value + (embedOrAttachment ? "::" : "") + "@name";
                                        result.append(value);
                                    }
                                }
                            }
                            break;
                            case 2:
                                // URL
                            {
                                mURL();
                                if (state.failed) return;

                                if (state.backtracking == 1) {
                                    spryRepeat = false;
                                    if (!fieldChanged) {
                                        String value = "";
                                        value = value + (embedOrAttachment ? "::" : "") + "@url";
                                        result.append(value);
                                    }
                                }
                            }
                            break;
                            case 3:
                                // URL4DOWNLOAD
                            {
                                mURL4DOWNLOAD();
                                if (state.failed) return;

                                if (state.backtracking == 1) {
                                    spryRepeat = false;
                                    if (!fieldChanged) {
                                        String value = "";
                                        value = value + (embedOrAttachment ? "::" : "") + "@url4download";
                                        result.append(value);
                                    }
                                }
                            }
                            break;
                            case 4:
                                // ICONURL
                            {
                                mICONURL();
                                if (state.failed) return;

                                if (state.backtracking == 1) {
                                    spryRepeat = false;
                                    if (!fieldChanged) {
                                        String value = "";
                                        value = value + (embedOrAttachment ? "::" : "") + "@iconurl";
                                        result.append(value);
                                    }
                                }
                            }
                            break;

                        }

                    }
                    break;

                }

                mEND_TAG();
                if (state.failed) return;

                if (state.backtracking == 1) {
                    if (sumField || dsField || groupField) {
                        result.append("}");
                    } else if (spryRepeat) {
                        int i = result.lastIndexOf("{");
                        result.deleteCharAt(i);
                    } else if (!fieldChanged) {
                        String value = "";
                        value = value + "}";
                        result.append(value);
                    }
                }
            }

            state.type = _type;
            state.channel = _channel;
        } finally {
        }
    }
    // $ANTLR end "EXPR"

    // $ANTLR start "START_TAG"
    public final void mSTART_TAG() throws RecognitionException {
        try {
            // ( '$MF(' | '＄ＭＦ｛' )
            int alt7 = 2;
            int LA7_0 = input.LA(1);
            if ((LA7_0 == '$')) {
                alt7 = 1;
            } else if ((LA7_0 == '＄')) {
                alt7 = 2;
            } else {
                if (state.backtracking > 0) {
                    state.failed = true;
                    return;
                }
                NoViableAltException nvae =
                        new NoViableAltException("", 4, 0, input);
                throw nvae;
            }
            switch (alt7) {
                case 1:
                    // '$MF('
                {
                    match("$MF(");
                    if (state.failed) return;

                }
                break;
                case 2:
                    // '＄ＭＦ｛'
                {
                    match("＄ＭＦ｛");
                    if (state.failed) return;

                }
                break;

            }
        } finally {
        }
    }
    // $ANTLR end "START_TAG"

    // $ANTLR start "END_TAG"
    public final void mEND_TAG() throws RecognitionException {
        try {
            // ( ')$' | '｝＄' )
            int alt8 = 2;
            int LA8_0 = input.LA(1);
            if ((LA8_0 == ')')) {
                alt8 = 1;
            } else if ((LA8_0 == '｝')) {
                alt8 = 2;
            } else {
                if (state.backtracking > 0) {
                    state.failed = true;
                    return;
                }
                NoViableAltException nvae =
                        new NoViableAltException("", 5, 0, input);
                throw nvae;
            }
            switch (alt8) {
                case 1:
                    // ')$'
                {
                    match(")$");
                    if (state.failed) return;

                }
                break;
                case 2:
                    // '｝＄'
                {
                    match("｝＄");
                    if (state.failed) return;

                }
                break;

            }
        } finally {
        }
    }
    // $ANTLR end "END_TAG"

    // $ANTLR start "URL"
    public final void mURL() throws RecognitionException {
        try {
            // ( '@url' | '＠ｕｒｌ' )
            int alt9 = 2;
            int LA9_0 = input.LA(1);
            if ((LA9_0 == '@')) {
                alt9 = 1;
            } else if ((LA9_0 == '＠')) {
                alt9 = 2;
            } else {
                if (state.backtracking > 0) {
                    state.failed = true;
                    return;
                }
                NoViableAltException nvae =
                        new NoViableAltException("", 6, 0, input);
                throw nvae;
            }
            switch (alt9) {
                case 1:
                    // '@url'
                {
                    match("@url");
                    if (state.failed) return;

                }
                break;
                case 2:
                    // '＠ｕｒｌ'
                {
                    match("＠ｕｒｌ");
                    if (state.failed) return;

                }
                break;

            }
        } finally {
        }
    }
    // $ANTLR end "URL"

    // $ANTLR start "URL4DOWNLOAD"
    public final void mURL4DOWNLOAD() throws RecognitionException {
        try {
            // ( '@url4download' | '＠ｕｒｌ４ｄｏｗｎｌｏａｄ' )
            int alt10 = 2;
            int LA10_0 = input.LA(1);
            if ((LA10_0 == '@')) {
                alt10 = 1;
            } else if ((LA10_0 == '＠')) {
                alt10 = 2;
            } else {
                if (state.backtracking > 0) {
                    state.failed = true;
                    return;
                }
                NoViableAltException nvae =
                        new NoViableAltException("", 7, 0, input);
                throw nvae;
            }
            switch (alt10) {
                case 1:
                    // '@url4download'
                {
                    match("@url4download");
                    if (state.failed) return;

                }
                break;
                case 2:
                    // '＠ｕｒｌ４ｄｏｗｎｌｏａｄ'
                {
                    match("＠ｕｒｌ４ｄｏｗｎｌｏａｄ");
                    if (state.failed) return;

                }
                break;

            }
        } finally {
        }
    }
    // $ANTLR end "URL4DOWNLOAD"

    // $ANTLR start "ICONURL"
    public final void mICONURL() throws RecognitionException {
        try {
            // ( '@iconurl' | '＠ｉｃｏｎｕｒｌ' )
            int alt11 = 2;
            int LA11_0 = input.LA(1);
            if ((LA11_0 == '@')) {
                alt11 = 1;
            } else if ((LA11_0 == '＠')) {
                alt11 = 2;
            } else {
                if (state.backtracking > 0) {
                    state.failed = true;
                    return;
                }
                NoViableAltException nvae =
                        new NoViableAltException("", 8, 0, input);
                throw nvae;
            }
            switch (alt11) {
                case 1:
                    // '@iconurl'
                {
                    match("@iconurl");
                    if (state.failed) return;

                }
                break;
                case 2:
                    // '＠ｉｃｏｎｕｒｌ'
                {
                    match("＠ｉｃｏｎｕｒｌ");
                    if (state.failed) return;

                }
                break;

            }
        } finally {
        }
    }
    // $ANTLR end "ICONURL"

    // $ANTLR start "FILENAME"
    public final void mFILENAME() throws RecognitionException {
        try {
            // ( '@name' | '＠ｎａｍｅ' )
            int alt12 = 2;
            int LA12_0 = input.LA(1);
            if ((LA12_0 == '@')) {
                alt12 = 1;
            } else if ((LA12_0 == '＠')) {
                alt12 = 2;
            } else {
                if (state.backtracking > 0) {
                    state.failed = true;
                    return;
                }
                NoViableAltException nvae =
                        new NoViableAltException("", 9, 0, input);
                throw nvae;
            }
            switch (alt12) {
                case 1:
                    // '@name'
                {
                    match("@name");
                    if (state.failed) return;

                }
                break;
                case 2:
                    // '＠ｎａｍｅ'
                {
                    match("＠ｎａｍｅ");
                    if (state.failed) return;

                }
                break;

            }
        } finally {
        }
    }
    // $ANTLR end "FILENAME"

    // $ANTLR start "FIELDLABEL"
    public final void mFIELDLABEL() throws RecognitionException {
        try {
            // One or more characters other than '"', '$', '\'', '(', ')', '/', '@'
            // and the full-width '＄', '／', '＠', '｛', '｝'
            {
                int cnt13 = 0;
                loop13:
                do {
                    int alt13 = 2;
                    int LA13_0 = input.LA(1);
                    if (((LA13_0 >= '\u0000' && LA13_0 <= '!') || LA13_0 == '#' || (LA13_0 >= '%' && LA13_0 <= '&') || (LA13_0 >= '*' && LA13_0 <= '.') || (LA13_0 >= '0' && LA13_0 <= '?') || (LA13_0 >= 'A' && LA13_0 <= '\uFF03') || (LA13_0 >= '\uFF05' && LA13_0 <= '\uFF0E') || (LA13_0 >= '\uFF10' && LA13_0 <= '\uFF1F') || (LA13_0 >= '\uFF21' && LA13_0 <= '\uFF5A') || LA13_0 == '\uFF5C' || (LA13_0 >= '\uFF5E' && LA13_0 <= '\uFFFF'))) {
                        alt13 = 1;
                    }

                    switch (alt13) {
                        case 1:
                        {
                            if ((input.LA(1) >= '\u0000' && input.LA(1) <= '!') || input.LA(1) == '#' || (input.LA(1) >= '%' && input.LA(1) <= '&') || (input.LA(1) >= '*' && input.LA(1) <= '.') || (input.LA(1) >= '0' && input.LA(1) <= '?') || (input.LA(1) >= 'A' && input.LA(1) <= '\uFF03') || (input.LA(1) >= '\uFF05' && input.LA(1) <= '\uFF0E') || (input.LA(1) >= '\uFF10' && input.LA(1) <= '\uFF1F') || (input.LA(1) >= '\uFF21' && input.LA(1) <= '\uFF5A') || input.LA(1) == '\uFF5C' || (input.LA(1) >= '\uFF5E' && input.LA(1) <= '\uFFFF'))
                            {
                                input.consume();
                                state.failed = false;
                            } else {
                                if (state.backtracking > 0) {
                                    state.failed = true;
                                    return;
                                }
                                MismatchedSetException mse = new MismatchedSetException(null, input);
                                recover(mse);
                                throw mse;
                            }

                        }
                        break;

                        default:
                            if (cnt13 >= 1) break loop13;
                            if (state.backtracking > 0) {
                                state.failed = true;
                                return;
                            }
                            EarlyExitException eee =
                                    new EarlyExitException(10, input);
                            throw eee;
                    }
                    cnt13++;
                } while (true);

            }
        } finally {
        }
    }
    // $ANTLR end "FIELDLABEL"

    // $ANTLR start "SPLITER"
    public final void mSPLITER() throws RecognitionException {
        try {
            // ( '/' | '／' )
            {
                if (input.LA(1) == '/' || input.LA(1) == '／') {
                    input.consume();
                    state.failed = false;
                } else {
                    if (state.backtracking > 0) {
                        state.failed = true;
                        return;
                    }
                    MismatchedSetException mse = new MismatchedSetException(null, input);
                    recover(mse);
                    throw mse;
                }

            }

        } finally {
        }
    }
    // $ANTLR end "SPLITER"

    // $ANTLR start "EVERYTHING_ELSE"
    public final void mEVERYTHING_ELSE() throws RecognitionException {
        try {
            int _type = EVERYTHING_ELSE;
            int _channel = DEFAULT_TOKEN_CHANNEL;

            // ( . )
            {
                int c = input.LA(1);

                matchAny();
                if (state.failed) return;
                if (state.backtracking == 1) result.append((char) c);

            }

            state.type = _type;
            state.channel = _channel;
        } finally {
        }
    }
    // $ANTLR end "EVERYTHING_ELSE"

    public void mTokens() throws RecognitionException {
        // ( EXPR | EVERYTHING_ELSE )
        int alt14 = 2;
        int LA14_0 = input.LA(1);
        if ((LA14_0 == '$')) {
            int LA14_1 = input.LA(2);
            if ((synpred1_QueryTemplateParser())) {
                alt14 = 1;
            } else {
                alt14 = 2;
            }

        } else if (((LA14_0 >= '\u0000' && LA14_0 <= '#') || (LA14_0 >= '%' && LA14_0 <= '\uFF03') || (LA14_0 >= '\uFF05' && LA14_0 <= '\uFFFF'))) {
            alt14 = 2;
        } else if ((LA14_0 == '＄')) {
            int LA14_3 = input.LA(2);
            if ((synpred1_QueryTemplateParser())) {
                alt14 = 1;
            } else {
                alt14 = 2;
            }

        } else {
            if (state.backtracking > 0) {
                state.failed = true;
                return;
            }
            NoViableAltException nvae =
                    new NoViableAltException("", 11, 0, input);
            throw nvae;
        }
        switch (alt14) {
            case 1:
                // EXPR
            {
                mEXPR();
                if (state.failed) return;

            }
            break;
            case 2:
                // EVERYTHING_ELSE
            {
                mEVERYTHING_ELSE();
                if (state.failed) return;

            }
            break;

        }

    }

    // $ANTLR start synpred1_QueryTemplateParser
    public final void synpred1_QueryTemplateParser_fragment() throws RecognitionException {
        // EXPR
        {
            mEXPR();
            if (state.failed) return;

        }

    }
    // $ANTLR end synpred1_QueryTemplateParser

    public final boolean synpred1_QueryTemplateParser() {
        state.backtracking++;
        int start = input.mark();
        try {
            synpred1_QueryTemplateParser_fragment(); // can never throw
            // exception
        } catch (RecognitionException re) {
            System.err.println("impossible: " + re);
        }
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed = false;
        return success;
    }

}
