package com.ralnevan.android.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The coin balance button that Service.getBalanceButton hands to the game. The region's button
 * (jp.widget.JPBalanceButton) draws the balance and opens the bank UI on a tap.
 */
public abstract class BalanceButton extends ImageButton {

	/**
	 * The constructors match ImageButton's, so a subclass can also be inflated from layout XML.
	 */
	public BalanceButton(Context context) {
		super(context);
	}

	public BalanceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BalanceButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Sizes and places the button at the frame (parent coordinates) and fetches the balance. */
	public abstract void initialize(Rect frame);

	/** Sizes the button and fetches the balance. */
	public abstract void initialize(int width, int height);

	/** Fetches the balance again and redraws. */
	public abstract void update();

	/** The button's face as drawn last. */
	public abstract Bitmap getImage();
}
