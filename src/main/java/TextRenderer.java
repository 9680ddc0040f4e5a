import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a line of text in the small system font, centred on x. The six-argument form is for the
 * dark menu background (normal white, highlighted in the menu bar's yellow); the seven-argument
 * form draws in the given colour (selected in bold).
 */
final class TextRenderer {
	static final int normalStyle = 0;
	static final int highlightStyle = 1;
	static final int plainStyle = 2;
	static final int selectedStyle = 3;

	static void drawString(Graphics graphics, String text, int x, int y, int anchor, int style) {
		drawString(graphics, text, x, y, anchor, style == highlightStyle ? 0xFFF500 : 0xFFFFFF, style);
	}

	static void drawString(Graphics graphics, String text, int x, int y, int anchor, int colour, int style) {
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, style == selectedStyle ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(colour);
		// Callers pass the centre of the text, so only the vertical part of the anchor is kept.
		graphics.drawString(text, x, y, anchor & ~Graphics.LEFT | Graphics.HCENTER);
	}
}
