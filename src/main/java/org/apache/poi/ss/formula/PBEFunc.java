/*
 * Spreadsheet formula function that encrypts or decrypts text with a password, using jasypt's
 * BasicTextEncryptor. It takes the text, the password and a mode, in that order. Each argument is
 * first unwrapped from a cell reference, and any error value is passed straight through. A new
 * encryptor is built on every call, so evaluations share no state.
 */
package org.apache.poi.ss.formula;

import org.apache.poi.ss.formula.eval.BlankEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.util.text.BasicTextEncryptor;

public class PBEFunc implements FreeRefFunction {
    public PBEFunc() {
    }

    /**
     * Exactly three arguments are required, and any other count gives #VALUE!. Errors are checked
     * in argument order, so when several arguments are errors the first one is returned.
     */
    public ValueEval evaluate(ValueEval args[], OperationEvaluationContext ec) {
        switch (args.length) {
        case 3:
            break;
        default:
            return ErrorEval.VALUE_INVALID;
        }
        ValueEval arg = args[0];
        if (arg instanceof RefEval) {
            RefEval re = (RefEval) arg;
            arg = re.getInnerValueEval();
        }
        if (arg instanceof ErrorEval) {
            return arg;
        }
        // A blank first argument is returned as is, so an empty cell gives an empty result rather
        // than an error.
        if (arg instanceof BlankEval) {
            return arg;
        }
        String text = ((StringEval) arg).getStringValue();
        ValueEval arg1 = args[1];
        if (arg1 instanceof RefEval) {
            RefEval re = (RefEval) arg1;
            arg1 = re.getInnerValueEval();
        }
        if (arg1 instanceof ErrorEval) {
            return arg1;
        }
        if (!(arg1 instanceof StringEval)) {
            return ErrorEval.VALUE_INVALID;
        }
        String password = ((StringEval) arg1).getStringValue();
        ValueEval arg2 = args[2];
        if (arg2 instanceof RefEval) {
            RefEval re = (RefEval) arg2;
            arg2 = re.getInnerValueEval();
        }
        if (arg2 instanceof ErrorEval) {
            return arg2;
        }
        // Text made only of whitespace, such as "  ", gets #VALUE! before any encryptor is
        // created.
        if (text == null || text.trim().length() == 0) {
            return ErrorEval.VALUE_INVALID;
        }
        String type = ((StringEval) arg2).getStringValue();
        BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
        textEncryptor.setPassword(password);
        // "E" encrypts, anything else decrypts
        if ("E".equals(type)) {
            return new StringEval(textEncryptor.encrypt(text));
        } else {
            // Jasypt throws this exception when the password differs from the one used to encrypt,
            // or when the text is not valid ciphertext. That case maps to #VALUE!.
            try {
                return new StringEval(textEncryptor.decrypt(text));
            } catch (EncryptionOperationNotPossibleException e) {
                return ErrorEval.VALUE_INVALID;
            }
        }
    }
}
