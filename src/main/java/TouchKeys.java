/*
 * Draws an on-screen directional pad and turns pointer events into key codes for the Game.
 * pointerPressed either starts a drag on the handle strip or, while the pad is toggled on, maps a
 * hit rectangle to a negative key code, calls keyPressed and stores the code in the game's w.
 * pointerDragged tracks the drag offset, and pointerReleased moves the pad or flips the toggle,
 * then releases the stored w. Every handler does nothing until enabled is set.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TouchKeys {
	boolean enabled;
	boolean visible;
	public TouchKeys(int x, int y, Game game) {

		try {
			normalImage = Image.createImage("/img/touchkey0.png");
			pressedImage = Image.createImage("/img/touchkey1.png");
		} catch (IOException e) {
		}
		// The start position is fixed at (110, 13); paint adds the current drag offset to it.
		originX = 110;
		originY = 13;
		visible = true;
		this.listener = game;
	}

	public final void paint(Graphics g) {
		if (!enabled) {
			return;
		}
		if (toggled) {
			g.drawImage(pressedImage, originX + dragDx, originY + dragDy, 0);
		} else {
			g.drawImage(normalImage, originX + dragDx, originY + dragDy, 0);
		}
	}

	/**
	 * Returns true when the press is consumed; while the pad is toggled off, only the handle
	 * responds.
	 */
	public final boolean pointerPressed(int i, int j) {
		if (!enabled) {
			return false;
		}
		// the strip at the top is the drag handle
		if (contains(i, j, originX + 60, originY, 20, 15)) {
			dragging = true;
			downX = i;
			downY = j;
			return true;
		}
		if (toggled) {

			// Hit rectangles are relative to the origin. With origin (110, 13), this one accepts
			// 136 < x < 164 and 29 < y < 50.
			if (contains(i, j, originX + 26, originY + 16, 28, 21)) {
				this.listener.keyPressed(-1);
				this.listener.w = -1;
				return true;
			}
			if (contains(i, j, originX + 27, originY + 64, 25, 17)) {
				this.listener.keyPressed(-2);
				this.listener.w = -2;
				return true;
			}
			if (contains(i, j, originX + 53, originY + 38, 17, 26)) {
				this.listener.keyPressed(-4);
				this.listener.w = -4;
				return true;
			}
			if (contains(i, j, originX + 10, originY + 37, 15, 28)) {
				this.listener.keyPressed(-3);
				this.listener.w = -3;
				return true;
			}
			if (contains(i, j, originX + 26, originY + 38, 26, 25)) {
				this.listener.keyPressed(-5);
				this.listener.w = -5;
				return true;
			}
		}
		return false;
	}

	public final boolean pointerReleased() {
		if (!enabled) {
			return false;
		}

		if (dragging) {
			dragging = false;
			// a tap on the handle without moving toggles the pad
			if (Math.abs(dragDx) < 2 && Math.abs(dragDy) < 2) {
				toggled = !toggled;
			}
			// The origin moves by the final drag offset, and the offsets are reset so that paint
			// draws at the new origin.
			originX += dragDx;
			originY += dragDy;
			dragDx = 0;
			dragDy = 0;

		}
		// The code in w is released even after a drag or a press that hit nothing, so it is
		// whichever code was last pressed.
		this.listener.keyReleased(this.listener.w);
		return true;

	}

	public final boolean pointerDragged(int i, int j) {
		if (!enabled) {
			return false;
		}
		if (dragging) {
			dragDx = i - downX;
			dragDy = j - downY;
			return true;
		}
		return false;
	}

	private static boolean contains(int px, int py, int x, int y, int w, int h) {
		// The comparisons are strict, so points lying exactly on an edge miss.
		if (px > x && px < x + w && py > y && py < y + h) {
			return true;
		} else {
			return false;
		}
	}

	private int originX;
	private int originY;
	private Image normalImage;
	private Image pressedImage;
	private boolean dragging;
	private int downX;
	private int downY;
	private int dragDx;
	private int dragDy;
	private Game listener;
	private boolean toggled = true;

}
