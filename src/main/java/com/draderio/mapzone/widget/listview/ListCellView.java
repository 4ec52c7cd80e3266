/*
 * Wraps one TextView in a horizontal LinearLayout so a list can treat a single cell as a view with
 * its own text, colour, size, padding and line settings. The constructor builds the TextView once
 * with 16-unit black text. Every setter after that, including the overridden background and
 * padding methods, writes to that inner TextView and not to the layout. setTileSize applies preset
 * styles, such as the bold white single-line style MZListview gives its column headings.
 */
package com.draderio.mapzone.widget.listview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 列表控件的基础单元，表示列表上的单个单元格。
 *
 */
public class ListCellView extends LinearLayout{
	/**
	 * Initial size given to the TextView in initView; later setTextSize calls change the TextView
	 * only and leave this field as it is.
	 */
	private int textSize = 16;
	private int textColor = Color.BLACK;
	/**
	 * setLineHeight caps any larger request at this many lines and ends it with an ellipsis.
	 */
	private int lineLimit = 3;
	/**
	 * 单元格中文本内容的行数。
	 */
	private int lines = 0;
	/**
	 * The only child added to this layout.
	 */
	private TextView textView;
	public enum TileSize{
		TileSizeH1,
		TileSizeH2,
		TileSizeH3,
		TileSizeH4,
	}
	private LinearLayout container;
	private Context context;
	private String text;
	
	public ListCellView(Context context){
		super(context);
		this.context=context;
		initView();
	}
	/**
	 * Runs once from the constructor. text is still null here, so the TextView starts empty until
	 * setText is called.
	 */
	private void initView(){
		LayoutParams contantLayoutParams=new LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		container=new LinearLayout(context);
		container.setLayoutParams(contantLayoutParams);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(Color.WHITE);
		
		textView=new TextView(context);
		textView.setTextSize(textSize);
		textView.setText(text);
		textView.setTextColor(textColor);
		if(lines>lineLimit){
			textView.setEllipsize(TextUtils.TruncateAt.END);
		}
		
		addView(textView);
	}
	

	public String getText(){
		return textView.getText().toString();
	}

	@Override
	public void setBackgroundResource(int i){
		textView.setBackgroundResource(i);
	}

	public void setBold(boolean flag)
	{
		textView.getPaint().setFakeBoldText(flag);
	}

	public void setLineHeight(int i){
		// Example: 5 gives at most three lines ending in an ellipsis, while 2 gives exactly two
		// lines.
		if(i>lineLimit){
			textView.setMaxLines(3);
			textView.setEllipsize(TextUtils.TruncateAt.END);
		}
		else{
			textView.setLines(i);
		}
	}

	@Override
	public void setPadding(int i, int j, int k, int l){
		// The padding is applied inside the TextView, not to the cell layout.
		textView.setPadding(i, j, k, l);
	}

	public void setSingleLine(boolean flag){
		textView.setSingleLine(flag);
	}

	public void setText(String s){
		textView.setText(s);
	}

	public void setTextAlign(int i){
		textView.setGravity(i);
	}

	public void setTextBackground(int i){
		textView.setBackgroundColor(i);
	}

	public void setTextColor(int i){
		textView.setTextColor(i);
	}

	public void setTextSize(float f){
		textView.setTextSize(f);
	}

	public void setWidth(int i){
		// TextView width in pixels; MZListview gives each heading cell its column width this way.
		textView.setWidth(i);
	}
	public void setTileSize(TileSize tileSize){
		// H1 is bold white single-line, H2 is bold red single-line and H4 is plain gray
		// multi-line. H3 turns off bold and single-line but keeps the current colour.
		switch(tileSize){
		case TileSizeH1:
			textView.getPaint().setFakeBoldText(true);
			textView.setTextColor(Color.WHITE);
			textView.setSingleLine(true);
			break;
		case TileSizeH2:
			textView.getPaint().setFakeBoldText(true);
			textView.setTextColor(Color.RED);
			textView.setSingleLine(true);
			break;
		case TileSizeH4:
			textView.getPaint().setFakeBoldText(false);
			textView.setTextColor(Color.GRAY);
			textView.setSingleLine(false);
			break;
		case TileSizeH3:
			textView.getPaint().setFakeBoldText(false);
			textView.setSingleLine(false);
			break;
		}
	}
}
