/*
 * Renders a quote and its author as text over a background drawable into a 600x400 bitmap.
 * generate builds an off-screen RelativeLayout and lays out one TextView per text at the
 * rectangles held in the fields. It then draws the layout onto a canvas backed by a new bitmap.
 * Callers set imageResourceID, the texts, colors, sizes and typefaces before calling generate.
 */
package com.dralara.arpera.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralara.arpera.Tools;
import com.dralara.arpera.tools.CGRect;

public class ImageWithQuote {

  public String quoteText, authorText;
  public int quoteColor, authorColor;
  public CGRect quoteRect, authorRect;
  public float quoteSize, authorSize;
  public Typeface quoteTypeface, authorTypeface;
  public int imageResourceID;

  public ImageWithQuote(){

    quoteText = "";
    authorText = "";
    quoteColor = Color.WHITE;
    authorColor = Color.WHITE;
    // Both fields point to one CGRect, so the authorRect.y write in generate also moves quoteRect.
    quoteRect = authorRect = new CGRect();
    quoteSize = 62;
    authorSize = 0;

  }

  // Placeholder content; the flag is not checked
  public ImageWithQuote(boolean mock) {
    quoteText = "quote";
    authorText = "author";
    quoteColor = Color.WHITE;
    authorColor = Color.WHITE;
    quoteRect = new CGRect(60, 60, 480, 240);
    authorRect = new CGRect(60, 300, 480, 56);
    quoteSize = 30;
    authorSize = 15;
  }
  public Bitmap generate(Context context){

    RelativeLayout myLayout = new RelativeLayout(context);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(600,400);
    myLayout.setLayoutParams(lp);
    myLayout.setBackgroundResource(imageResourceID);
    myLayout.layout(0, 0, 600, 400);

    TextView quoteTextView = new TextView(context);

    quoteTextView.setText(quoteText);
    quoteTextView.setTextColor(quoteColor);
    // The quote size is in raw pixels, while the author view's setTextSize uses the default
    // TextView unit.
    quoteTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, quoteSize);
    quoteTextView.setTypeface(quoteTypeface);
    quoteTextView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
    float quoteMarginTop = 0;
    int quoteLines = Tools.countLines(quoteText, (int) quoteRect.width, quoteSize, quoteTypeface);
    int quoteTextHeight = 0;
    if(quoteLines <= 2){ // wrapin two lines
      // quoteTextHeight is 0, so the top margin is the rect height divided by 3 for two lines or
      // by 2 for fewer, e.g. height 240 gives 80 or 120; three or more lines get no margin.
      quoteMarginTop = ((quoteRect.height - quoteTextHeight)/(quoteLines == 2 ? 3 : 2));
    }


    quoteTextView.layout((int) quoteRect.x, (int) (quoteRect.y + quoteMarginTop), (int) quoteRect.getXFromReference(), (int) (quoteRect.getYFromReference()+ quoteTextHeight));
    myLayout.addView(quoteTextView);

    TextView authorTextView = new TextView(context);

    authorTextView.setText(authorText);
    authorTextView.setTextColor(authorColor);
    authorTextView.setTextSize(authorSize);
    authorTextView.setTypeface(authorTypeface);
    authorTextView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);

    myLayout.addView(authorTextView);

    int authorMarginTop = (int) Tools.convertDpToPixel(35,context);

    // The author top comes from 35dp converted to pixels, replacing any y given by the
    // constructor.
    authorRect.y = authorMarginTop;

    authorTextView.layout((int) authorRect.x, (int) authorRect.y, (int) authorRect.getXFromReference(), (int) (authorRect.getYFromReference()));

    // The bitmap matches the layout bounds set above, so the whole layout is drawn; ARGB_8888
    // keeps alpha.
    Bitmap b = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(b);

    myLayout.draw(canvas);
    return b;
  }
}
