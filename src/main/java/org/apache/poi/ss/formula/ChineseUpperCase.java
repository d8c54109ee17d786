package org.apache.poi.ss.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数字转换为人民币金额的中文大写（或中文小写）
 */
public class ChineseUpperCase {

	private static final String[] UPPER_DIGITS = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };

	private static final String[] UPPER_UNITS = { "", "拾", "佰", "仟" };

	private static final String[] SMALL_DIGITS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	private static final String[] SMALL_UNITS = { "", "十", "百", "千" };

	private static final String[] GROUP_UNITS = { "", "万", "亿", "万亿" };

	private static final String[] FRACTION_UNITS = { "角", "分", "厘" };

	public ChineseUpperCase() {
	}

	/**
	 * 大写金额，digits 为保留的小数位数（0 到 3）
	 */
	public String NumToRMBStr(double val, int digits) {
		return convert(val, digits, UPPER_DIGITS, UPPER_UNITS);
	}

	/**
	 * 小写中文金额，digits 为保留的小数位数（0 到 3）
	 */
	public String NumToRMBStrSmall(double val, int digits) {
		return convert(val, digits, SMALL_DIGITS, SMALL_UNITS);
	}

	private String convert(double val, int digits, String[] nums, String[] units) {
		if (Double.isNaN(val) || Double.isInfinite(val)) {
			return "";
		}
		if (digits < 0) {
			digits = 0;
		}
		if (digits > 3) {
			digits = 3;
		}
		BigDecimal bd = new BigDecimal(String.valueOf(val)).setScale(digits, RoundingMode.HALF_UP);
		StringBuffer sb = new StringBuffer();
		if (bd.signum() < 0) {
			sb.append("负");
			bd = bd.negate();
		}
		String plain = bd.toPlainString();
		String intPart = plain;
		String fracPart = "";
		int dot = plain.indexOf('.');
		if (dot > -1) {
			intPart = plain.substring(0, dot);
			fracPart = plain.substring(dot + 1);
		}
		boolean hasFraction = fracPart.replace("0", "").length() > 0;
		boolean hasInteger = !intPart.replace("0", "").isEmpty();

		if (hasInteger) {
			sb.append(integerString(intPart, nums, units));
			sb.append("元");
		} else if (!hasFraction) {
			sb.append(nums[0]).append("元");
		}
		if (!hasFraction) {
			sb.append("整");
			return sb.toString();
		}
		boolean zero = false;
		for (int i = 0; i < fracPart.length(); i++) {
			int d = fracPart.charAt(i) - '0';
			if (d == 0) {
				zero = true;
				continue;
			}
			if (zero && (hasInteger || sb.length() > 0 && !"负".equals(sb.toString()))) {
				sb.append(nums[0]);
			}
			zero = false;
			sb.append(nums[d]).append(FRACTION_UNITS[i]);
		}
		return sb.toString();
	}

	private String integerString(String intPart, String[] nums, String[] units) {
		// 去掉前导零
		int start = 0;
		while (start < intPart.length() - 1 && intPart.charAt(start) == '0') {
			start++;
		}
		intPart = intPart.substring(start);
		StringBuffer sb = new StringBuffer();
		int len = intPart.length();
		boolean pendingZero = false;
		for (int i = 0; i < len; i++) {
			int d = intPart.charAt(i) - '0';
			int pos = len - 1 - i;
			int unitIndex = pos % 4;
			int groupIndex = pos / 4;
			if (d == 0) {
				pendingZero = true;
			} else {
				if (pendingZero && sb.length() > 0) {
					sb.append(nums[0]);
				}
				pendingZero = false;
				sb.append(nums[d]).append(units[unitIndex]);
			}
			if (unitIndex == 0 && groupIndex > 0) {
				// 该四位组不全为零时加上万、亿
				int groupStart = Math.max(0, i - 3);
				String group = intPart.substring(groupStart, i + 1);
				if (group.replace("0", "").length() > 0) {
					sb.append(groupIndex < GROUP_UNITS.length ? GROUP_UNITS[groupIndex] : "");
				}
			}
		}
		return sb.toString();
	}
}
