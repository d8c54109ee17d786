package com.ixsatec.platform.ext.form.chart;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * 图表的颜色：先用一组常用颜色，不够时按色相均匀生成
 */
public class ColorSelector {

	private static final String[] PALETTE = { "#3366CC", "#DC3912", "#FF9900", "#109618", "#990099", "#0099C6", "#DD4477", "#66AA00", "#B82E2E", "#316395", "#994499", "#22AA99", "#AAAA11", "#6633CC", "#E67300", "#8B0707" };

	public static List<String> colors(int n) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			if (i < PALETTE.length) {
				list.add(PALETTE[i]);
			} else {
				float hue = (float) ((i * 0.618033988749895) % 1.0);
				float brightness = 0.65f + 0.25f * ((i / PALETTE.length) % 2);
				Color c = Color.getHSBColor(hue, 0.7f, brightness);
				list.add(String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue()));
			}
		}
		return list;
	}

	static Color color(String hex) {
		try {
			return Color.decode(hex);
		} catch (Exception ex) {
			return Color.GRAY;
		}
	}
}
