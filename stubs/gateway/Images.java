// Part of the stand-in for the messaging gateway, for running and testing the client: the images it draws.
package gateway;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/** PNG images drawn headless: captchas, avatars, and pictures scaled to a thumbnail. */
final class Images {
	// seven segments a..g of each digit, as bits 0..6
	private static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
	// each segment as x1,y1,x2,y2 in a 1 x 2 box
	private static final float[][] LINES = {{0, 0, 1, 0}, {1, 0, 1, 1}, {1, 1, 1, 2}, {0, 2, 1, 2}, {0, 1, 0, 2}, {0, 0, 0, 1}, {0, 1, 1, 1}};

	static byte[] png(BufferedImage im) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(im, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The digits, each turned and shifted a little, over noise. */
	static byte[] captcha(String digits, int w, int h) {
		Random r = new Random();
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(230 + r.nextInt(25), 230 + r.nextInt(25), 230 + r.nextInt(25)));
		g.fillRect(0, 0, w, h);
		for (int i = 0; i < w * h / 25; i++) {
			g.setColor(new Color(150 + r.nextInt(90), 150 + r.nextInt(90), 150 + r.nextInt(90)));
			g.fillRect(r.nextInt(w), r.nextInt(h), 1 + r.nextInt(2), 1 + r.nextInt(2));
		}
		int cell = w / (digits.length() + 1);
		boolean fonts = true;
		for (int i = 0; i < digits.length(); i++) {
			int x = cell / 2 + i * cell + r.nextInt(Math.max(1, cell / 3));
			AffineTransform keep = g.getTransform();
			g.rotate((r.nextDouble() - 0.5) * 0.6, x + cell / 2.0, h / 2.0);
			g.setColor(new Color(r.nextInt(90), r.nextInt(90), 60 + r.nextInt(100)));
			char d = digits.charAt(i);
			if (fonts) {
				try {
					g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h * 7 / 10));
					g.drawString(String.valueOf(d), x, h * 3 / 4 + r.nextInt(Math.max(1, h / 8)));
				} catch (Throwable noFonts) { // a JDK without fonts: draw segments
					fonts = false;
				}
			}
			if (!fonts) {
				float sw = cell * 0.55f, sh = h * 0.3f, y0 = h * 0.18f + r.nextInt(Math.max(1, h / 10));
				g.setStroke(new BasicStroke(Math.max(2, h / 12f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				for (int seg = 0; seg < 7; seg++) {
					if ((SEGMENTS[d - '0'] & (1 << seg)) != 0) {
						float[] l = LINES[seg];
						g.drawLine((int) (x + l[0] * sw), (int) (y0 + l[1] * sh), (int) (x + l[2] * sw), (int) (y0 + l[3] * sh));
					}
				}
			}
			g.setTransform(keep);
		}
		g.setStroke(new BasicStroke(1));
		for (int i = 0; i < 3; i++) {
			g.setColor(new Color(100 + r.nextInt(100), 100 + r.nextInt(100), 100 + r.nextInt(100)));
			g.drawLine(0, r.nextInt(h), w, r.nextInt(h));
		}
		g.dispose();
		return png(im);
	}

	/** A symmetric 5 x 5 pattern in a colour, both taken from the name, so every user has a recognisable picture. */
	static byte[] avatar(String name, int size) {
		int hash = name.hashCode() * 31 + 7;
		BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(240, 240, 240));
		g.fillRect(0, 0, size, size);
		g.setColor(Color.getHSBColor(((hash >>> 16) & 0xff) / 255f, 0.6f, 0.75f));
		int cell = Math.max(1, size / 6), off = (size - cell * 5) / 2;
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 3; x++) {
				if (((hash >>> (y * 3 + x)) & 1) != 0) {
					g.fillRect(off + x * cell, off + y * cell, cell, cell);
					g.fillRect(off + (4 - x) * cell, off + y * cell, cell, cell);
				}
			}
		}
		g.dispose();
		return png(im);
	}

	/** An emoticon of the given label (see Handler.EMOTICONS): a face, or a heart, a star or a thumb. */
	static byte[] emoticon(String label, int size) {
		BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float u = size / 12f;
		g.scale(u, u);
		g.setStroke(new BasicStroke(1f));
		if (label.equals("heart")) {
			g.setColor(new Color(220, 30, 50));
			g.fillOval(1, 2, 6, 6);
			g.fillOval(5, 2, 6, 6);
			g.fillPolygon(new int[] {1, 11, 6}, new int[] {6, 6, 11}, 3);
		} else if (label.equals("star")) {
			g.setColor(new Color(250, 190, 0));
			int[] x = new int[10], y = new int[10];
			for (int i = 0; i < 10; i++) {
				double r = i % 2 == 0 ? 5.8 : 2.4, a = Math.PI * i / 5 - Math.PI / 2;
				x[i] = (int) Math.round(6 + r * Math.cos(a));
				y[i] = (int) Math.round(6.3 + r * Math.sin(a));
			}
			g.fillPolygon(x, y, 10);
		} else if (label.equals("thumbs up")) {
			g.setColor(new Color(240, 180, 120));
			g.fillRoundRect(2, 5, 8, 6, 2, 2);
			g.fillRoundRect(4, 1, 3, 6, 2, 2);
			g.setColor(new Color(150, 90, 40));
			g.drawRoundRect(2, 5, 8, 6, 2, 2);
		} else {
			g.setColor(new Color(255, 215, 0));
			g.fillOval(0, 0, 11, 11);
			g.setColor(new Color(120, 80, 0));
			g.drawOval(0, 0, 11, 11);
			g.setColor(Color.BLACK);
			if (label.equals("wink")) {
				g.drawLine(3, 4, 4, 4);
			} else {
				g.fillRect(3, 3, 2, 2);
			}
			g.fillRect(7, 3, 2, 2);
			if (label.equals("cool")) {
				g.fillRect(2, 3, 8, 2);
			}
			if (label.equals("cry")) {
				g.setColor(new Color(60, 140, 255));
				g.fillRect(3, 5, 1, 3);
				g.setColor(Color.BLACK);
			}
			if (label.equals("sad") || label.equals("cry")) {
				g.drawArc(3, 7, 6, 4, 0, 180);
			} else if (label.equals("surprise") || label.equals("kiss")) {
				g.drawOval(label.equals("kiss") ? 5 : 4, 6, label.equals("kiss") ? 2 : 3, label.equals("kiss") ? 2 : 3);
			} else if (label.equals("laugh")) {
				g.fillArc(3, 4, 6, 5, 180, 180);
			} else {
				g.drawArc(3, 4, 6, 4, 180, 180);
				if (label.equals("tongue")) {
					g.setColor(new Color(230, 60, 80));
					g.fillRect(6, 8, 2, 2);
				}
			}
		}
		g.dispose();
		return png(im);
	}

	static boolean isImage(byte[] b) {
		return b.length > 4 && ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 || (b[0] & 0xff) == 0x89 && b[1] == 'P' || b[0] == 'G' && b[1] == 'I');
	}

	/** The picture scaled down to fit w x h, as PNG; the bytes as they are when they cannot be decoded. */
	static byte[] fit(byte[] data, int w, int h) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
			if (src == null) {
				return data;
			}
			double f = Math.min(1.0, Math.min(w / (double) src.getWidth(), h / (double) src.getHeight()));
			int tw = Math.max(1, (int) (src.getWidth() * f)), th = Math.max(1, (int) (src.getHeight() * f));
			BufferedImage im = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = im.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, tw, th, null);
			g.dispose();
			return png(im);
		} catch (IOException e) {
			return data;
		}
	}
}
