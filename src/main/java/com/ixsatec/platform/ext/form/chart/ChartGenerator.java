package com.ixsatec.platform.ext.form.chart;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.base.uri.URIInstance;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 生成图表图片（PNG）：柱形图 bar、折线图 line、面积图 area、饼图 pie
 */
public class ChartGenerator {

	private static String fontName;

	/**
	 * @param inst formId、chartLabel 及记录查询参数（bq 等），可有 width、height
	 * @param form 未保存的表单定义（预览），为 null 时按 formId 取表单
	 */
	public static InputStream generate(URIInstance inst, Form form) {
		System.setProperty("java.awt.headless", "true");
		ChartData data = ChartData.load(inst, form);
		BufferedImage image = render(data);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception ex) {
			throw new RuntimeException("生成图表图片时出现异常", ex);
		}
	}

	static BufferedImage render(ChartData data) {
		int w = data.width;
		int h = data.height;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		String font = font();
		g.setFont(new Font(font, Font.BOLD, 16));
		g.setColor(Color.DARK_GRAY);
		FontMetrics fm = g.getFontMetrics();
		g.drawString(data.title, Math.max(4, (w - fm.stringWidth(data.title)) / 2), 24);
		g.setFont(new Font(font, Font.PLAIN, 11));
		boolean pie = "pie".equals(data.type);
		List<String> legendNames = pie ? data.categories : data.series;
		List<String> colors = ColorSelector.colors(legendNames.size());
		int legendWidth = drawLegend(g, legendNames, colors, w, 40);
		int left = 60;
		int top = 40;
		int right = w - legendWidth - 20;
		int bottom = h - 40;
		if (data.categories.isEmpty() || data.series.isEmpty()) {
			g.setColor(Color.GRAY);
			g.drawString("没有数据", w / 2 - 20, h / 2);
		} else if (pie) {
			drawPie(g, data, colors, left, top, right, bottom);
		} else {
			drawAxes(g, data, colors, left, top, right, bottom);
		}
		g.dispose();
		return image;
	}

	private static String font() {
		if (fontName == null) {
			String name = "SansSerif";
			try {
				Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
				for (Font f : fonts) {
					if (f.canDisplayUpTo("中文图表") == -1) {
						name = f.getFamily();
						break;
					}
				}
			} catch (Throwable ex) {
			}
			fontName = name;
		}
		return fontName;
	}

	private static int drawLegend(Graphics2D g, List<String> names, List<String> colors, int w, int top) {
		FontMetrics fm = g.getFontMetrics();
		int width = 0;
		for (String n : names) {
			width = Math.max(width, fm.stringWidth(n));
		}
		width = Math.min(width + 24, w / 3);
		int x = w - width - 10;
		int y = top;
		for (int i = 0; i < names.size(); i++) {
			g.setColor(ColorSelector.color(colors.get(i)));
			g.fillRect(x, y, 12, 12);
			g.setColor(Color.DARK_GRAY);
			g.drawString(clip(fm, names.get(i), width - 18), x + 18, y + 11);
			y += 18;
		}
		return width;
	}

	private static String clip(FontMetrics fm, String s, int width) {
		if (fm.stringWidth(s) <= width) {
			return s;
		}
		String t = s;
		while (t.length() > 1 && fm.stringWidth(t + "…") > width) {
			t = t.substring(0, t.length() - 1);
		}
		return t + "…";
	}

	private static void drawPie(Graphics2D g, ChartData data, List<String> colors, int left, int top, int right, int bottom) {
		double total = 0;
		for (double v : data.values[0]) {
			total += Math.max(0, v);
		}
		int size = Math.min(right - left, bottom - top) - 20;
		int x = left + (right - left - size) / 2;
		int y = top + (bottom - top - size) / 2;
		if (total <= 0 || size <= 0) {
			return;
		}
		double angle = 90;
		for (int c = 0; c < data.categories.size(); c++) {
			double extent = 360.0 * Math.max(0, data.values[0][c]) / total;
			g.setColor(ColorSelector.color(colors.get(c)));
			g.fillArc(x, y, size, size, (int) Math.round(angle), (int) Math.ceil(extent));
			angle += extent;
		}
		g.setColor(Color.WHITE);
		g.drawOval(x, y, size, size);
	}

	private static void drawAxes(Graphics2D g, ChartData data, List<String> colors, int left, int top, int right, int bottom) {
		double max = 0;
		double min = 0;
		for (double[] row : data.values) {
			for (double v : row) {
				max = Math.max(max, v);
				min = Math.min(min, v);
			}
		}
		double step = niceStep((max - min) / 5);
		max = Math.ceil(max / step) * step;
		min = Math.floor(min / step) * step;
		if (max == min) {
			max = min + step;
		}
		FontMetrics fm = g.getFontMetrics();
		DecimalFormat df = new DecimalFormat("#,##0.##");
		g.setColor(new Color(230, 230, 230));
		for (double v = min; v <= max + step / 2; v += step) {
			int y = yOf(v, min, max, top, bottom);
			g.setColor(new Color(230, 230, 230));
			g.drawLine(left, y, right, y);
			g.setColor(Color.DARK_GRAY);
			String s = df.format(v);
			g.drawString(s, left - fm.stringWidth(s) - 4, y + 4);
		}
		g.setColor(Color.DARK_GRAY);
		g.drawLine(left, top, left, bottom);
		int zero = yOf(0, min, max, top, bottom);
		g.drawLine(left, zero, right, zero);
		int n = data.categories.size();
		double slot = (right - left) / (double) n;
		for (int c = 0; c < n; c++) {
			String s = clip(fm, data.categories.get(c), (int) slot - 2);
			int cx = (int) (left + slot * c + slot / 2);
			g.drawString(s, cx - fm.stringWidth(s) / 2, bottom + 16);
		}
		g.drawString(data.dimensionLabel, (left + right) / 2 - fm.stringWidth(data.dimensionLabel) / 2, bottom + 32);
		int seriesCount = data.series.size();
		if ("bar".equals(data.type) || !("line".equals(data.type) || "area".equals(data.type))) {
			double barWidth = Math.max(1, (slot * 0.8) / seriesCount);
			for (int s = 0; s < seriesCount; s++) {
				g.setColor(ColorSelector.color(colors.get(s)));
				for (int c = 0; c < n; c++) {
					int x = (int) (left + slot * c + slot * 0.1 + barWidth * s);
					int y = yOf(data.values[s][c], min, max, top, bottom);
					g.fillRect(x, Math.min(y, zero), (int) Math.max(1, barWidth - 1), Math.abs(zero - y));
				}
			}
		} else {
			g.setStroke(new BasicStroke(2f));
			for (int s = 0; s < seriesCount; s++) {
				Color color = ColorSelector.color(colors.get(s));
				int[] xs = new int[n];
				int[] ys = new int[n];
				for (int c = 0; c < n; c++) {
					xs[c] = (int) (left + slot * c + slot / 2);
					ys[c] = yOf(data.values[s][c], min, max, top, bottom);
				}
				if ("area".equals(data.type)) {
					Polygon p = new Polygon();
					p.addPoint(xs[0], zero);
					for (int c = 0; c < n; c++) {
						p.addPoint(xs[c], ys[c]);
					}
					p.addPoint(xs[n - 1], zero);
					g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 90));
					g.fillPolygon(p);
				}
				g.setColor(color);
				g.drawPolyline(xs, ys, n);
				for (int c = 0; c < n; c++) {
					g.fillOval(xs[c] - 3, ys[c] - 3, 7, 7);
				}
			}
		}
	}

	private static int yOf(double v, double min, double max, int top, int bottom) {
		return (int) Math.round(bottom - (v - min) * (bottom - top) / (max - min));
	}

	private static double niceStep(double raw) {
		if (raw <= 0) {
			return 1;
		}
		double exp = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / exp;
		double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10;
		return nice * exp;
	}
}
