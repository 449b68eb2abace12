/*
 * Draws a string as wrapped lines, each over its own filled rectangle that is only as wide as that
 * line plus the horizontal padding. init fills the fields from XML attributes or defaults, and the
 * setters update the matching Paint and ask for layout or redraw. onMeasure picks a width from the
 * layout params and then calls populateLines. populateLines feeds the text to getNextString until
 * nothing is left, and each call appends one line to lines. Height is summed from those lines, and
 * onDraw walks the same list, so lines is the state that measuring and drawing share.
 */
package com.alsatro.simple;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

public class BGTextView extends View {

    private static final int DEFAULT_BACKGROUND = Color.BLACK;

    /**
     * Used as pixels, because init passes it to TextPaint.setTextSize and as the getDimension
     * fallback, so it is not scaled by screen density.
     */
    private static final int DEFAULTTEXTSIZE = 20;
    private static final int DEFAULTTEXTCOLOR = Color.WHITE;
    private static final int DEFAULTPADDING = 0;
    private static final Typeface DEFAULT_TYPEFACE = Typeface.SERIF;
    private static final String DEFAULTTEXT = "New Text";


    /**
     * Scratch rectangle that onMeasure and onDraw both reuse for glyph bounds; its contents are
     * only valid right after a getTextBounds call.
     */
    private Rect textBounds = new Rect();

    /**
     * Holds the wrapped lines from the last populateLines call; onMeasure may replace it with a
     * shorter subList view when a fixed height cannot hold every line.
     */
    private List<String> lines = new ArrayList<>();
    private String mText = "";

    private Typeface mTypeface;

    private TextPaint mTextPaint;
    private Paint mPaint;
    private float mTextSize;
    private int mTextColor;
    private int mTextBackgroundColor;
    /**
     * These padding fields are separate from View's own padding, and measuring and drawing read
     * only these fields.
     */
    private int mTextPaddingLeft;
    private int mTextPaddingRight;
    private int mTextPaddingTop;
    private int mTextPaddingBottom;

    /**
     * When false, the wrap-content width is measured with an extra W appended, which leaves room
     * for the width of a trailing W.
     */
    private boolean mDefaultTextBounds = false;
    /**
     * Title mode cuts the space below the baseline from every line except the last in onDraw.
     */
    private boolean mIsTitleText = false;

    public BGTextView(Context context) {
        super(context);
        init(null);
    }

    public BGTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BGTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Empty or null text adds nothing to the event.
        super.onPopulateAccessibilityEvent(event);

        final CharSequence text = getText();
        if (!TextUtils.isEmpty(text)) {
            event.getText().add(text);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setText(getText());
    }

    /**
     * Gets the text size.
     */
    public float getTextSize() {
        return mTextSize;
    }

    /**
     * Sets the text size.
     *
     * @param textSize the text height in pixels.
     */
    public void setTextSize(float textSize) {
        mTextSize = textSize;
        // The paint needs the new size as well, since both wrapping and drawing measure with
        // mTextPaint.
        mTextPaint.setTextSize(textSize);
        // A new layout is needed because line breaks and line heights depend on the size.
        requestLayout();
        invalidate();
    }

    /**
     * Gets the color of the text.
     */
    public int getTextColor() {
        return mTextColor;
    }

    /**
     * Sets the color of the text.
     *
     * @param textColor the text color.
     */
    public void setTextColor(int textColor) {
        mTextColor = textColor;
        // Color alone does not change line breaks, so only a redraw is asked for.
        mTextPaint.setColor(mTextColor);
        invalidate();
    }

    public void setBackgroundAlpha(int alpha) {
        // Changes only the background paint's alpha and does not invalidate, so it shows at the
        // next redraw. A later setTextBackgroundColor overrides it, because Paint.setColor also
        // takes alpha from the color.
        mPaint.setAlpha(alpha);
    }

    public int getTextBackgroundColor() {
        return mTextBackgroundColor;
    }

    public void setTextBackgroundColor(int textBackgroundColor) {
        mTextBackgroundColor = textBackgroundColor;
        mPaint.setColor(mTextBackgroundColor);
        this.invalidate();
    }

    public int getTextPaddingBottom() {
        return mTextPaddingBottom;
    }

    public void setTextPaddingBottom(int textPaddingBottom) {
        mTextPaddingBottom = textPaddingBottom;
        // Padding changes both the width left for wrapping and the height of each line, hence the
        // new layout.
        requestLayout();
        this.invalidate();
    }

    public int getTextPaddingLeft() {
        return mTextPaddingLeft;
    }

    public void setTextPaddingLeft(int textPaddingLeft) {
        mTextPaddingLeft = textPaddingLeft;
        requestLayout();
        this.invalidate();
    }

    public int getTextPaddingRight() {
        return mTextPaddingRight;
    }

    public void setTextPaddingRight(int textPaddingRight) {
        mTextPaddingRight = textPaddingRight;
        requestLayout();
        this.invalidate();
    }

    public int getTextPaddingTop() {
        return mTextPaddingTop;
    }

    public void setTextPaddingTop(int textPaddingTop) {
        mTextPaddingTop = textPaddingTop;
        requestLayout();
        this.invalidate();
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;

        // Lines are rebuilt only when onMeasure runs, so getLines returns the old wrapping until
        // then.
        requestLayout();
    }

    public void setTitleText(boolean isTitle) {
        // Takes effect at the next onDraw; no redraw is requested here.
        mIsTitleText = isTitle;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    /**
     * Set (or change) the typeface that the text is rendered in.
     *
     * @param typeface the typeface to use.
     */
    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
        mTextPaint.setTypeface(mTypeface);
        requestLayout();
        invalidate();
    }


    public void setDefaultTextBounds() {
        // Affects only the wrap-content width in onMeasure, and no method sets the flag back to
        // false.
        mDefaultTextBounds = true;
    }

    public List<String> getLines() {
        // Returns the live list, not a copy; populateLines clears and refills it.
        return lines;
    }

    private void init(AttributeSet attrs) {
        // Defaults are assigned before any attributes are read, so the constructor without
        // attributes still ends with valid values.
        setFocusable(true);
        TypedArray typedArray = null;

        //Set the defaults
        mTextPaddingLeft = DEFAULTPADDING;
        mTextPaddingRight = DEFAULTPADDING;
        mTextPaddingTop = DEFAULTPADDING;
        mTextPaddingBottom = DEFAULTPADDING;
        mText = DEFAULTTEXT;
        mTypeface = DEFAULT_TYPEFACE;
        mTextSize = DEFAULTTEXTSIZE;
        mTextColor = DEFAULTTEXTCOLOR;
        mTextBackgroundColor = DEFAULT_BACKGROUND;

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTypeface(mTypeface);
        mTextPaint.setSubpixelText(true);

        mPaint = new Paint();
        mPaint.setSubpixelText(true);
        mPaint.setStyle(Paint.Style.FILL);

        if (attrs != null) {
            // The typeface is not read from attributes, so XML-inflated views keep the serif
            // default.
            typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.bgTextview);

            // getString returns null when the attribute is absent, which replaces the default
            // text; populateLines and onMeasure treat null like empty and produce no lines.
            mText = typedArray.getString(R.styleable.bgTextview_textContent);
            // getDimension converts dp or sp to pixels, while the fallback is used as raw pixels.
            mTextSize = typedArray.getDimension(R.styleable.bgTextview_android_textSize, DEFAULTTEXTSIZE);
            mTextColor = typedArray.getColor(R.styleable.bgTextview_android_textColor, DEFAULTTEXTCOLOR);
            mTextBackgroundColor = typedArray.getColor(R.styleable.bgTextview_bgColor, DEFAULT_BACKGROUND);

            // The casts truncate fractional pixels, so 10.7 px becomes 10.
            mTextPaddingLeft = (int) typedArray.getDimension(R.styleable.bgTextview_android_paddingLeft, DEFAULTPADDING);
            mTextPaddingRight = (int) typedArray.getDimension(R.styleable.bgTextview_android_paddingRight, DEFAULTPADDING);
            mTextPaddingTop = (int) typedArray.getDimension(R.styleable.bgTextview_android_paddingTop, DEFAULTPADDING);
            mTextPaddingBottom = (int) typedArray.getDimension(R.styleable.bgTextview_android_paddingBottom, DEFAULTPADDING);
            typedArray.recycle();
        }

        // The paints are set after the attributes are read, so both paths end with the paints
        // matching the fields.
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);

        mPaint.setColor(mTextBackgroundColor);
    }

    // Wrap the text into lines that fit into the given width
    public void populateLines(int measuredWidth) {
        if (lines == null) {
            lines = new ArrayList<>();
        } else {
            // If lines is a subList view left by onMeasure, clearing it also removes those entries
            // from the backing list.
            lines.clear();
        }

        // Null or empty text leaves lines empty. Otherwise the width left for text excludes left
        // and right padding, and the loop ends when the returned rest is empty.
        if (mText != null && !mText.isEmpty()) {
            String origText = getNextString(mText, measuredWidth - (mTextPaddingLeft + mTextPaddingRight));
            while (origText.length() > 0) {
                origText = getNextString(origText, measuredWidth - (mTextPaddingLeft + mTextPaddingRight));
            }
        }
    }

    // Break the next line off the String and return the rest
    private String getNextString(String origText, int width) {
        String newText = null;

        // breakText measures forward and returns how many leading characters fit in width, for
        // example 9 for "hello world" when only "hello wor" fits.
        int nextPos = mTextPaint.breakText(origText, 0, origText.length(), true, width, null);
        // when only the last character is left out, take the whole text
        if (nextPos + 1 == origText.length())
            nextPos = origText.length();

        int lastSpace;

        // If the text doesn't all fit, break at the last space at or before nextPos. With no
        // space, break just after the last hyphen so it stays on this line, e.g. "well-" then
        // "known". A hyphen at the start is no break point.
        if (nextPos != origText.length()) {
            // Continuing that example, the last space at or before index 9 is 5, so the line
            // becomes "hello" and the rest "world".
            lastSpace = origText.lastIndexOf(' ', nextPos);
            if (lastSpace == -1) {
                lastSpace = origText.lastIndexOf('-', nextPos);
                if (lastSpace > 0 && (lastSpace + 1) < origText.length())
                    lastSpace = lastSpace + 1;
                else if (lastSpace == 0)
                    lastSpace = -1;
            }
        } else {
            lastSpace = nextPos;
        }

        if (lastSpace == -1) {
            // With no break point, one more character than fits is taken: "abcdefgh" with 5
            // fitting gives "abcdef". The width check below can take that character back.
            lastSpace = nextPos + 1;
        }

        newText = origText.substring(0, lastSpace);
        float newTextWidth = mTextPaint.measureText(newText);

        //if the newly broken substring exceeds the allowed width,
        //go back one space and cut string that way.
        //A single character stays, so each line takes at least one.
        if (newTextWidth - width > mTextPaddingRight && newText.length() > 1) {
            // This fallback looks for the last space in the whole remaining text, not just before
            // nextPos. The cut there is used only if it stays within width plus right padding;
            // otherwise the line loses its final character.
            lastSpace = origText.lastIndexOf(' ', origText.length());
            if (lastSpace != -1) {
                String tempText = origText.substring(0, lastSpace);
                float tempTextWidth = mTextPaint.measureText(tempText);
                if (tempTextWidth - width > mTextPaddingRight) {
                    lastSpace = newText.length() - 1;
                    newText = newText.substring(0, lastSpace);
                } else {

                    newText = tempText;
                }
            } else {
                // With no space anywhere, one character is dropped, so "abcdef" from the example
                // above becomes "abcde" with lastSpace 5.
                lastSpace = newText.length() - 1;
                newText = newText.substring(0, lastSpace);
            }
        }


        // Trimming removes the space left at either end by a break.
        newText = newText.trim();
        try {
            // The line is stored here rather than returned; if the add throws, the line is skipped
            // but the rest is still returned.
            lines.add(newText);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //remove the substringed text from the original text
        return origText.substring(lastSpace).trim();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        // An UNSPECIFIED width falls back to View's default sizing and skips populateLines, so
        // lines keeps what the previous pass produced.
        if (wmode == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int combinedTextWidth = 0;
            int measuredHeight;
            // getLayoutParams must be non-null here, so the view needs layout params before it is
            // measured.
            if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                if (mText != null && !mText.isEmpty()) {
                    //measure the text preferred space
                    if (!mDefaultTextBounds)
                        mTextPaint.getTextBounds(mText + "W", 0, mText.length() + 1, textBounds);
                    else
                        mTextPaint.getTextBounds(mText, 0, mText.length(), textBounds);

                    // Example: text bounds 120 px wide with 8 px of padding on each side give a
                    // width of 136.
                    combinedTextWidth = textBounds.width() + mTextPaddingRight + mTextPaddingLeft;
                }
            } else if (getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
                combinedTextWidth = MeasureSpec.getSize(widthMeasureSpec);
            } else {
                combinedTextWidth = getLayoutParams().width;
                // A zero layout width falls back to the size the parent offers.
                if (combinedTextWidth == 0)
                    combinedTextWidth = MeasureSpec.getSize(widthMeasureSpec);
            }
            // Wrapping uses the spec size, not combinedTextWidth, so a wrap-content view breaks
            // its lines against the width the parent offers.
            populateLines(MeasureSpec.getSize(widthMeasureSpec));
            if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                measuredHeight = 0;
                if (lines.size() > 0) {
                    for (String line : lines) {
                        mTextPaint.getTextBounds(line, 0, line.length(), textBounds);
                        // Each line counts its glyph height plus top and bottom padding, the same
                        // step onDraw advances by for non-title lines.
                        measuredHeight += (textBounds.height() + mTextPaddingBottom + mTextPaddingTop);
                    }
                }
            } else if (getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
                measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            } else {
                measuredHeight = getLayoutParams().height;
                //calculate the total min height of the label
                if (lines.size() > 0) {
                    int minheight = 0;
                    for (String line : lines) {
                        mTextPaint.getTextBounds(line, 0, line.length(), textBounds);
                        minheight += (textBounds.height() + mTextPaddingBottom + mTextPaddingTop);
                    }
                    // When the fixed height is too small for all lines, only lines whose running
                    // total stays below it are kept. The line that reaches it ends the loop but
                    // its height stays in tmpHeight. Example: fixed 50 and lines of 20 give totals
                    // of 20 and 40, then 60 breaks, so two lines are kept and the measured height
                    // is 60.
                    if (measuredHeight < minheight) {
                        int tmpHeight = 0;
                        int numberLines = 0;
                        for (String line : lines) {
                            Rect textBounds = new Rect();
                            mTextPaint.getTextBounds(line, 0, line.length(), textBounds);
                            tmpHeight += (textBounds.height() + mTextPaddingBottom + mTextPaddingTop);
                            if (tmpHeight < measuredHeight) {
                                numberLines++;
                            } else {
                                break;
                            }
                        }
                        measuredHeight = tmpHeight;
                        //now resize the number of lines for the UI
                        lines = lines.subList(0, numberLines);
                    }
                } else {
                    // With no lines the height is zero, even though a fixed height was requested.
                    measuredHeight = 0;
                }
            }
            // Plain sizes: a measure-spec mode OR'd in would read as measured-state bits.
            setMeasuredDimension(combinedTextWidth, measuredHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // top is the y of the current row's rectangle; rows start at 0, and View's own padding is
        // ignored.
        float top = 0;
        float bottom;

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // title lines other than the last are cut at the baseline of a capital letter
            if (mIsTitleText && i != lines.size() - 1) {
                // Bounds of "A" are relative to the baseline, so its bottom marks the baseline.
                // Cutting the line's bounds there drops the descender space below it.
                mTextPaint.getTextBounds("A", 0, 1, textBounds);
                int upToY = textBounds.bottom;
                mTextPaint.getTextBounds(line, 0, line.length(), textBounds);
                textBounds.set(textBounds.left, textBounds.top, textBounds.right, upToY);
            } else {
                mTextPaint.getTextBounds(line, 0, line.length(), textBounds);
            }
            // Each row's background is only as wide as its own text, so rows of different lengths
            // give a ragged edge.
            float right = textBounds.width() + mTextPaddingLeft + mTextPaddingRight;
            bottom = textBounds.height() + top + mTextPaddingTop;
            canvas.drawRect(0, top, right, bottom + mTextPaddingBottom, mPaint);

            // textBounds.top is negative above the baseline, so subtracting it puts the top of the
            // line's tallest glyph mTextPaddingTop below the row's top.
            canvas.drawText(line, mTextPaddingLeft, -textBounds.top + top + mTextPaddingTop, mTextPaint);
            //increment the top by the size between the bottom of the text and the top of the rendered text
            top += (textBounds.height() + mTextPaddingTop + mTextPaddingBottom);
        }
    }
}
