package com.ixsatec.platform.ext.form.trigger.context;

import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.trigger.context.FormulaBook.Formula;

import java.util.Date;

import org.w3c.dom.Node;

/**
 * 消息公式：接收人（用户账号，逗号分隔或 $V(...)$）、邮件地址、手机号、主题、内容、发送时间
 * 
 * <pre>
 * &lt;message enable="true" sendmail="false" sendsms="false"&gt;
 *     &lt;receivers&gt;MFUSERID()&lt;/receivers&gt;&lt;mailtos/&gt;&lt;smstos/&gt;
 *     &lt;subject&gt;"库存变化"&lt;/subject&gt;&lt;content&gt;产品&amp;"入库"&lt;/content&gt;&lt;firetime/&gt;
 * &lt;/message&gt;
 * </pre>
 */
public class MessageFormulas {

	private FormulaBook book;

	private boolean enable = false;

	private boolean sendmail = false;

	private boolean sendsms = false;

	private Formula receivers;

	private Formula mailtos;

	private Formula smstos;

	private Formula subject;

	private Formula content;

	private Formula firetime;

	private EvalError toEvalError;

	private EvalError contentEvalError;

	private EvalError subjectEvalError;

	private EvalError whenEvalError;

	public MessageFormulas(FormulaBook book, Node messageNode) {
		this.book = book;
		if (messageNode != null) {
			enable = XmlNodes.isTrue(messageNode, "enable", true);
			sendmail = XmlNodes.isTrue(messageNode, "sendmail", false);
			sendsms = XmlNodes.isTrue(messageNode, "sendsms", false);
		}
		receivers = book.compile(XmlNodes.childText(messageNode, "receivers"));
		mailtos = book.compile(XmlNodes.childText(messageNode, "mailtos"));
		smstos = book.compile(XmlNodes.childText(messageNode, "smstos"));
		subject = book.compile(XmlNodes.childText(messageNode, "subject"));
		content = book.compile(XmlNodes.childText(messageNode, "content"));
		firetime = book.compile(XmlNodes.childText(messageNode, "firetime"));
	}

	public boolean isEnable() {
		return enable && (!receivers.isEmpty() || !mailtos.isEmpty() || !smstos.isEmpty());
	}

	public boolean isSendmail() {
		return sendmail;
	}

	public boolean isSendsms() {
		return sendsms;
	}

	private String text(Formula f, int kind) {
		EvalError[] err = new EvalError[1];
		Object val = book.evaluate(f, err);
		switch (kind) {
		case 0:
			toEvalError = err[0];
			break;
		case 1:
			contentEvalError = err[0];
			break;
		case 2:
			subjectEvalError = err[0];
			break;
		default:
			whenEvalError = err[0];
		}
		return val == null ? null : ValueConverter.toText(val);
	}

	public String getReceivers() {
		return text(receivers, 0);
	}

	public String getMailtos() {
		return text(mailtos, 0);
	}

	public String getSmstos() {
		return text(smstos, 0);
	}

	public String getContent() {
		return text(content, 1);
	}

	public String getSubject() {
		return text(subject, 2);
	}

	/**
	 * 发送时间，没有设置或无法识别时为当前时间
	 */
	public Date getFireTime() {
		EvalError[] err = new EvalError[1];
		Object val = book.evaluate(firetime, err);
		whenEvalError = err[0];
		try {
			Date d = ValueConverter.toDate(val);
			return d == null ? new Date() : d;
		} catch (Exception ex) {
			whenEvalError = FormulaBook.error(ex.getMessage(), null);
			return new Date();
		}
	}

	public EvalError getToEvalError() {
		return toEvalError;
	}

	public EvalError getContentEvalError() {
		return contentEvalError;
	}

	public EvalError getSubjectEvalError() {
		return subjectEvalError;
	}

	public EvalError getWhenEvalError() {
		return whenEvalError;
	}
}
