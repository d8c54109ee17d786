// Stand-in for JCaptcha 2.0's SimpleImageCaptchaServlet as this project calls it (no registry serves it).
package com.octo.captcha.module.servlet.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * GET answers a PNG of a random short text and keeps the text in the session;
 * validateResponse checks an answer against it once.
 */
public class SimpleImageCaptchaServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String ANSWER = SimpleImageCaptchaServlet.class.getName() + ".answer";
	private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final int LENGTH = 5;
	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		StringBuilder answer = new StringBuilder();
		for (int i = 0; i < LENGTH; i++) {
			answer.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		}
		request.getSession(true).setAttribute(ANSWER, answer.toString());

		BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 150, 50);
		g.setStroke(new BasicStroke(1.5f));
		for (int i = 0; i < 8; i++) {
			g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
			g.drawLine(RANDOM.nextInt(150), RANDOM.nextInt(50), RANDOM.nextInt(150), RANDOM.nextInt(50));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
		for (int i = 0; i < LENGTH; i++) {
			Graphics2D c = (Graphics2D) g.create();
			c.translate(12 + i * 27, 37);
			c.rotate((RANDOM.nextDouble() - 0.5) * 0.6);
			c.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
			c.drawString(String.valueOf(answer.charAt(i)), 0, 0);
			c.dispose();
		}
		g.dispose();

		response.setContentType("image/png");
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		ImageIO.write(image, "png", response.getOutputStream());
	}

	/** Whether the answer matches the text last shown to this session (case ignored); the text is used up. */
	public static boolean validateResponse(HttpServletRequest request, String userCaptchaResponse) {
		HttpSession session = request.getSession(false);
		if (session == null) {
			return false;
		}
		Object answer = session.getAttribute(ANSWER);
		session.removeAttribute(ANSWER);
		return answer != null && userCaptchaResponse != null
				&& answer.toString().equalsIgnoreCase(userCaptchaResponse.trim());
	}
}
