/*
 * A button view that paints the user's coin balance into an offscreen bitmap and shows that bitmap
 * as its own background. Either initialize overload must run first, since it sets bounds and
 * allocates the bitmap that drawBalance draws into. It then paints a "---" placeholder and calls
 * update, which fetches the balance through BalanceFactory and redraws the number on success.
 * drawBalance fits a 3:1 box centered in the bounds, scales a layout designed for a 148-unit width
 * to that box, and carves the box into icon, label and value rectangles with splitHorizontal and
 * splitVertical. A click opens the bank UI and refreshes on dismiss, and window visibility adds or
 * removes the view as an ActivityHolder listener.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.GameSettings;
import com.ralnevan.android.jp.ActivityHolder;
import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.StringResources;

public final class JPBalanceButton extends BalanceButton {
	/**
	 * Sizes in design units for each drawn part; drawBalance fills a fresh instance and scales it
	 * by outer width / 148.
	 */
	final class Layout {
		public final class Section {
			public float textSize = 0.0F;
			public float width = 0.0F;
			public float height = 0.0F;
			public RectF padding = new RectF();

			/**
			 * Multiplies every field in place, so calling it twice on the same Section compounds
			 * the factor.
			 */
			public final void scale(final float scale) {
				textSize *= scale;
				width *= scale;
				height *= scale;
				padding.top *= scale;
				padding.left *= scale;
				padding.bottom *= scale;
				padding.right *= scale;
			}
		}

		public Section balance = new Section();
		public Section icon = new Section();
		public Section label = new Section();
		public Section value = new Section();
		public float cornerRadius;
		public int strokeWidth;
	}

	/**
	 * The shared drawing surface returned by getImage; each drawBalance overwrites it rather than
	 * allocating a new one. The icon and its source bounds are decoded once and cached.
	 */
	Bitmap bitmap;
	Bitmap icon = null;
	Rect iconBounds = null;
	String label;

	/**
	 * Copy of the initialize frame; drawBalance takes the bitmap size and layout box from it.
	 */
	Rect bounds;

	public JPBalanceButton(Context context) {
		super(context);
	}

	public JPBalanceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JPBalanceButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final void initialize(Rect frame) {
		bounds = new Rect(frame);
		this.setFrame(bounds.left, bounds.top, bounds.right, bounds.bottom);
		this.setAlpha(0xE5);
		// The bitmap matches the bounds size; createBitmap throws for zero width or height, so an
		// empty frame fails here.
		bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(),
				Bitmap.Config.ARGB_8888);
		// The placeholder stays visible until a balance arrives, and it remains if the fetch
		// errors.
		drawBalance("---");

		this.update();

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Service.showBankUi(new Service.OnDialogComplete() {
					@Override
					public final void onDismiss() {
						JPBalanceButton.this.update();
					}
				});
			}
		});
	}

	@Override
	public final void initialize(int width, int height) {
		// Same setup as the Rect overload, with bounds anchored at the origin.
		bounds = new Rect(0, 0, width, height);
		this.setFrame(bounds.left, bounds.top, bounds.right, bounds.bottom);
		this.setAlpha(0xE5);
		bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(),
				Bitmap.Config.ARGB_8888);
		drawBalance("---");

		this.update();

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Service.showBankUi(new Service.OnDialogComplete() {
					@Override
					public final void onDismiss() {
						JPBalanceButton.this.update();
					}
				});
			}
		});
	}

	@Override
	public final void update() {
		// Each call issues a new BalanceFactory request. Success redraws with the integer balance;
		// an error is only logged and leaves the last drawn text.
		BalanceFactory.create(this).getBalance(new BalanceFactory.OnGetBalanceComplete() {
			@Override
			public final void onSuccess(BalanceFactory.Balance b) {
				Logger.info("JPBalanceButton", "getBalance is successed! balance="
						+ b.balance + ", limitation=" + b.limitation
						+ ", state=" + b.state);
				drawBalance(Integer.toString(b.balance));
			}

			@Override
			public final void onError(com.ralnevan.android.Error e) {
				Logger.error("JPBalanceButton", "getBalance error:" + e.toString());
			}
		});
	}

	@Override
	public final Bitmap getImage() {
		return bitmap;
	}

	/**
	 * drawBalance
	 *
	 * @param balanceValue
	 */
	private void drawBalance(String balanceValue) {
		// init
		this.setBackgroundDrawable(null);
		// The canvas writes straight into the shared bitmap, so the earlier image is cleared and
		// replaced.
		Canvas canvas = new Canvas(bitmap);

		// Built fresh per call, which keeps the in-place scaling below from compounding across
		// redraws.
		Layout defaultLayout = new Layout();
		{
			// balance
			defaultLayout.balance.width = 85.0F;
			defaultLayout.balance.height = 40.0F;
			defaultLayout.balance.padding.left = 5.0F;
			defaultLayout.balance.padding.bottom = 2.0F;
			defaultLayout.balance.padding.right = 3.0F;
			defaultLayout.balance.padding.top = 3.0F;

			// icon
			defaultLayout.icon.width = 42.0F;
			defaultLayout.icon.height = 42.0F;
			defaultLayout.icon.padding.top = 3.0F;
			defaultLayout.icon.padding.right = 5.0F;
			defaultLayout.icon.padding.bottom = 1.0F;

			// label
			defaultLayout.label.height = 15.0F;
			defaultLayout.label.padding.bottom = 3.0F;
			defaultLayout.label.textSize = 11.0F;

			// value
			defaultLayout.value.textSize = 18.0F;

			// cornerRadius
			defaultLayout.cornerRadius = 6.0F;

			// strokeWidth
			defaultLayout.strokeWidth = 2;
		}

		// clear canvas
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// calc
		int frameHeight = bounds.height();
		int frameWidth = bounds.width();
		int calcHeight = frameHeight;
		int calcWidth = frameWidth;
		// Keeps a 3:1 box inside the frame. Frame 300x60: 180 is not more than 300, so the width
		// becomes 180 and the height stays 60. Frame 150x80: 240 > 150, so the height becomes 50.
		if (calcHeight * 3 > calcWidth) {
			calcHeight = calcWidth / 3;
		} else {
			calcWidth = calcHeight * 3;
		}
		Rect outer = new Rect();
		{
			// Centers the box. For 300x60, left = (300-180)/2 = 60 and top = 0. With an outer
			// width of 296 the scale is 2.0, so the icon becomes 84 wide and the value text 36.
			outer.top = (frameHeight - calcHeight) / 2;
			outer.left = (frameWidth - calcWidth) / 2;
			outer.bottom = outer.top + calcHeight;
			outer.right = outer.left + calcWidth;
		}

		// measure and align
		float scale = outer.width() / 148.0F;
		{
			// defaultLayout is scaled in place, so every read of it below sees scaled values. The
			// int cast makes the stroke 0 below scale 0.5.
			defaultLayout.balance.scale(scale);
			defaultLayout.icon.scale(scale);
			defaultLayout.label.scale(scale);
			defaultLayout.value.scale(scale);

			defaultLayout.cornerRadius = (defaultLayout.cornerRadius * scale);
			defaultLayout.strokeWidth = ((int) (defaultLayout.strokeWidth * scale));
		}

		// split into sections
		Rect balanceSection = null;
		Rect nameSection = null;
		Rect iconSection = null;
		Rect textSection = null;

		{
			Rect[] sections;
			// calc total width
			int width = (int) Math.floor(defaultLayout.balance.padding.left
					+ defaultLayout.balance.width
					+ defaultLayout.balance.padding.right);
			// At scale 1 the left part is 5+85+3 = 93 units wide; workSection keeps the remaining
			// 55 units on the right for the icon.
			sections = splitHorizontal(outer, width);

			Rect workSection = sections[1];

			// calc total width
			width = (int) Math.floor(defaultLayout.balance.padding.left
					+ defaultLayout.balance.width);
			// Drops the right padding, leaving 90 units.
			sections = splitHorizontal(sections[0], width);

			// text area
			int height = (int) Math.floor(defaultLayout.balance.padding.top
					+ defaultLayout.balance.height);
			// Takes the top 3+40 = 43 units, then strips the 5-unit left and 3-unit top padding,
			// giving textSection 85x40 at scale 1.
			sections = splitVertical(sections[0], height);
			sections = splitHorizontal(sections[0],
					(int) Math.floor(defaultLayout.balance.padding.left));
			sections = splitVertical(sections[1],
					(int) Math.floor(defaultLayout.balance.padding.top));
			textSection = sections[1];

			// icon area
			width = (int) Math.floor(defaultLayout.icon.width);
			// The height adds padding.top to icon.width rather than icon.height; both are 42, so
			// the icon slot is square (42x42 after removing the 3-unit top).
			height = (int) Math.floor(defaultLayout.icon.padding.top
					+ defaultLayout.icon.width);
			sections = splitHorizontal(workSection, width);
			sections = splitVertical(sections[0], height);
			sections = splitVertical(sections[0],
					(int) Math.floor(defaultLayout.icon.padding.top));
			iconSection = sections[1];

			// balance/name area
			height = (int) Math.floor(defaultLayout.label.height
					+ defaultLayout.label.padding.bottom);
			// The top 15+3 = 18 units go to the label, and the rest of textSection (22 at scale 1)
			// becomes balanceSection. nameSection is the top 15 units of that label strip.
			sections = splitVertical(textSection, height);
			balanceSection = sections[1];

			height = (int) Math.floor(defaultLayout.label.height);
			sections = splitVertical(sections[0], height);
			nameSection = sections[0];
		}

		createPaint(Color.BLACK);
		createPaint(Color.RED);
		createPaint(Color.BLUE);
		createPaint(0xFFFF6600);
		createPaint(0xFFFFCC00);

		// paint background color
		Paint paint;
		// The background covers the whole bitmap, not just the centered box, so any slack on the
		// sides is still filled.
		Rect rect = new Rect(0, 0, bounds.width(), bounds.height());
		float radius = defaultLayout.cornerRadius;
		int strokeWidth = defaultLayout.strokeWidth;

		canvas.drawARGB(0x00, 0x00, 0x00, 0x00);

		int outCol = 0xFF2359AF;
		int inCol = 0xFF1D3760;

		// Vertical gradient from outCol at the top to inCol at the bottom, using the scaled corner
		// radius and stroke.
		int[] bgRound = new int[] { outCol, inCol };
		GradientDrawable gradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, bgRound);
		gradient.setCornerRadius(radius);
		gradient.setStroke(strokeWidth, 0xFF000A15);
		gradient.setBounds(rect);
		gradient.setAlpha(0xE5);

		gradient.draw(canvas);

		// icon
		if (this.icon == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			Resources res = ActivityStateManager.getInstance().getActivity()
					.getResources();
			this.icon = BitmapFactory.decodeResource(res,
					GameSettings.getInstance().getCoinDrawableId(), options);
			this.iconBounds = new Rect(0, 0, icon.getWidth(),
					icon.getHeight());
		}

		{
			Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			canvas.drawBitmap(this.icon, this.iconBounds, iconSection,
					iconPaint);

		}

		// label
		int textSize = (int) defaultLayout.label.textSize;
		String labelText;
		// The label is looked up through StringResources once and cached for later redraws.
		if (this.label != null) {
			labelText = this.label;
		} else {
			this.label = StringResources.getString("\u30e2\u30d0\u30b3\u30a4\u30f3");
			labelText = this.label;
		}

		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.create("DroidSansJapanese", Typeface.NORMAL));

		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		// Placing the baseline at bottom minus fontMetrics.bottom makes descenders end on
		// nameSection's bottom edge.
		canvas.drawText(labelText, nameSection.left, nameSection.bottom
				- fontMetrics.bottom, paint);

		// balance
		textSize = (int) defaultLayout.value.textSize;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paint.setColor(0xFFF7DA10);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.create("DroidSans-Bold", Typeface.BOLD));

		fontMetrics = paint.getFontMetricsInt();
		// fontMetrics.top is negative, so top - fontMetrics.top puts the tallest glyph's top on
		// balanceSection's top.
		canvas.drawText(balanceValue, balanceSection.left, balanceSection.top
				- fontMetrics.top, paint);

		// A new BitmapDrawable over the same bitmap is set on every call, so the view picks up the
		// redrawn image.
		this.setBackgroundDrawable(new BitmapDrawable(ActivityStateManager
				.getInstance().getActivity().getResources(), bitmap));
	}

	@Override
	protected final void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Only View.VISIBLE registers the view; INVISIBLE and GONE both remove it.
		if (visibility == View.VISIBLE) {
			ActivityHolder holder = ActivityHolder.getInstance();
			holder.addListener(this);
		} else {
			ActivityHolder holder = ActivityHolder.getInstance();
			holder.removeListener(this);
		}
	}

	/**
	 * Gives the rect width x measured from its left edge.
	 */
	private static void setRight(Rect rect, int x) {
		rect.right = rect.left + x;
	}

	/**
	 * Moves only the right edge, by x (negative shrinks).
	 */
	private static void growRight(Rect rect, int x) {
		rect.right += x;
	}

	private static void setBottom(Rect rect, int y) {
		rect.bottom = rect.top + y;
	}

	private static void growBottom(Rect rect, int y) {
		rect.bottom += y;
	}

	/**
	 * A positive width gives first = the leftmost width columns and second = the rest. Source
	 * (0,0,100,10) with 30 gives (0,0,30,10) and (30,0,100,10). With -30, second becomes
	 * (0,0,70,10) and first is shifted to (70,0,100,10). Widths beyond the source are not clamped.
	 */
	private static Rect[] splitHorizontal(Rect source, int width) {
		Rect second = new Rect(source);
		Rect first = new Rect(source);
		if (width < 0) {
			setRight(first, -width);
			growRight(second, width);
			first.offset(second.width(), 0);
		} else {
			setRight(first, width);
			second.offset(width, 0);
			growRight(second, -width);
		}
		return new Rect[] { first, second };
	}

	/**
	 * Same as splitHorizontal along y: a positive height takes the top rows first, and a negative
	 * height takes them from the bottom.
	 */
	private static Rect[] splitVertical(Rect source, int height) {
		Rect second = new Rect(source);
		Rect first = new Rect(source);
		if (height < 0) {
			setBottom(first, -height);
			growBottom(second, height);
			first.offset(0, second.height());
		} else {
			setBottom(first, height);
			second.offset(0, height);
			growBottom(second, -height);
		}
		return new Rect[] { first, second };
	}

	private static void createPaint(int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAlpha(0x33);
	}
}
