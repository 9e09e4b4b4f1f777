/*
 * Draws a paged grid of item snapshots with titles, a selector image that slides between cells,
 * one-row page scrolling and a scrolling marquee for long titles. setAdapter builds one View per
 * adapter item and its title, and init loads the first page into mBmps/mTexts. Key presses change
 * position (absolute index) and pos_new (slot on the page), and move(int) then either animates the
 * selector through handler messages 0–3 or loads the next row into hideBmps/hideTexts and scrolls
 * through messages 4/5. The handler re-posts itself until the animation target is reached, and a
 * separate thread running run() shifts the selected title while marquee is true. The constructor
 * casts the Context to VideoIndex, and titles are read through the VideoPlayer Adapter type.
 */
package Newpo.ch.animview;

import Newpo.VideoPlayer.Adapter;
import Newpo.VideoPlayer.VideoIndex;
import Newpo.ch.utils.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Runnable so the view itself is the marquee thread's body; that thread writes x_text
 * and sum while onDraw reads them.
 */
public class AnimView extends View implements Runnable{
	// 行数 (必须大于0)
	private int mRows = 4;
	// 列数 (必须大于0)
	private int mColumns = 4;
	// GridView横向间距
	private float mHorizontalSpace = 20;
	// GridView纵向间距
	private float mVerticalSpace = 20;

	// 移动速度 (由于没有加速度, 正数越大速度越慢)
	private int delay = 0;
	/**
	 * Pixels the selector moves per handler step horizontally and vertically; setSpeed only
	 * accepts positive values.
	 */
	private float x_spec = 12;
	private float y_spec = 12;

	/**
	 * One View per adapter position, indexed by absolute position; key handling uses its size as
	 * the item count.
	 */
	private ArrayList<View>	mItems;	// GridView的Views
	private ListAdapter mAdapter;	// Adapter (抽象接口)

	/**
	 * setAdapter rebuilds mAllTexts from the adapter only while this is true, and sets it back to
	 * true after every call.
	 */
	private boolean resetTexts = true;
	/**
	 * Titles by absolute position; getClickPos maps a touched title back to its position with
	 * indexOf.
	 */
	private List<String> mAllTexts;	// 所有文本
	/**
	 * Titles of the visible page, parallel to mBmps by slot.
	 */
	private List<String> mTexts;	// 待绘文本
	/**
	 * Titles of the row being scrolled in, parallel to hideBmps, shortened with filterStr before
	 * drawing.
	 */
	private List<String> hideTexts;	// 隐藏文本

	/**
	 * Bitmaps of the visible page; index 0 is the top-left slot and indices run row by row.
	 */
	private ArrayList<Bitmap> mBmps; // 待绘图片
	private ArrayList<Bitmap> hideBmps; // 隐藏图片

	/**
	 * Set when the selector stops; run() keeps scrolling only while it is true, and
	 * setMarqueeFalse clears it on every move.
	 */
	private boolean marquee;
	
	/**
	 * Selector position stepped by the handler; mDraw uses y as the selector's top and centres it
	 * horizontally from width.
	 */
	private float x,y;	// 画图起始坐标
	/**
	 * Current left edge of the scrolling title, decremented by run().
	 */
	private float x_text;
	/**
	 * Start of the scrolled title, also the left edge of the window in which its characters are
	 * visible.
	 */
	private float x_orig;	// 滚动文字开始起始位置
	private float padding_left;
	private float padding_right;
	private float padding_top;
	private float padding_bottom;
	
	private int imgTextSpace;	// 图片和文字间距离
	
	private Paint paint_unselected;	// 绘文字画笔(未选)
	private Paint paint_selected;	// 绘文字画笔(选中)
	private Paint paint_tran;	// 绘文字画笔(透明)
	
	private Rect rect;
	
	/**
	 * Set in onSizeChanged and zero before layout, which makes setSelection retry through message
	 * 6.
	 */
	private int width,height;

	private Bitmap background;
	/**
	 * background scaled to cell size on the first draw with drawBack set, then reused on later
	 * draws.
	 */
	private Bitmap autoSizeBackground;
	
	private boolean drawBack;
	/**
	 * While false, the selector image and the selected-text paint are not used.
	 */
	private boolean animFinished = true;
	
	/**
	 * Hosting activity; its animviewFocusDrawable, animView, backMng, requestFocus and clearBack
	 * are used here.
	 */
	private VideoIndex context;
	
	/**
	 * Chooses the branch in mDraw; 1 and 2 last only while a page scroll runs and are reset to 0
	 * by messages 4 and 5.
	 */
	private int dir;	// 绘制方向 (0:不翻页, 1:下翻页, 2:上翻页)
	/**
	 * Slots run from 0 to mRows*mColumns-1; with 4 columns and a page starting at item 8, position
	 * 10 is slot 2.
	 */
	private int pos_old, pos_new;	// 指向上一个选中项和当前选中项
	/**
	 * toPosition keeps the setSelection target so message 6 can retry it.
	 */
	private int position, toPosition;
	/**
	 * inited means the marquee state for the current selection is built; hasFocus is set and
	 * cleared by messages 7 and 8.
	 */
	private boolean inited, hasFocus;
	/**
	 * sum counts pixels scrolled since the last wrap; len_text is the selected title's drawn
	 * width.
	 */
	private int sum, len_text;
	/**
	 * Selected title split into single characters so each can be drawn visible or transparent on
	 * its own.
	 */
	private ArrayList<String> texts;
	private Thread thread;
	/**
	 * Set by getClickPos when the touched slot has a blank title; cleared by every key press.
	 */
	private boolean clickedNone;
	/**
	 * Message 8 hides the selector after focus loss only while this is false.
	 */
	private boolean menued;
	
	private AdapterView.OnItemClickListener onItemClickListener;
	private AdapterView.OnItemSelectedListener onItemSelectedListener;

	public AnimView(Context context) {
		super(context);
		initPaint(context);
	}
	public AnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }
	public AnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }
	/**
	 * Setting true also re-selects item 0.
	 */
	public void setAnimFinished(boolean animFinished){
		this.animFinished = animFinished;
		if(animFinished) setSelection(0);
		invalidate();
	}
	public void setDrawBack(boolean drawBack){
		this.drawBack = drawBack;
		invalidate();
	}
	/**
	 * 设置行数与列数 (4,4为默认)
	 * @param rows
	 * @param numColumns
	 */
	public void setNumRowsCols(int rows,int numColumns){
		// Rejecting values below 1 keeps the divisions and modulos by mRows and mColumns from
		// dividing by zero; no redraw happens here.
		if(rows < 1 || numColumns < 1) return;
		mRows = rows;
		mColumns = numColumns;
	}
	/**
	 * 设置横向空格
	 * @param horizontalSpace
	 */
	public void setHorizontalSpace(int horizontalSpace){
		// Used as the gap between rows: getY and getItemHeight add it once per row.
		mHorizontalSpace = horizontalSpace;
	}
	/**
	 * 设置纵向空格
	 * @param verticalSpace
	 */
	public void setVerticalSpace(int verticalSpace){
		// Used as the gap between columns: getX and getItemWidth add it once per column.
		mVerticalSpace = verticalSpace;
	}
	/**
	 * 设置选中项背景图
	 * @param resId
	 */
	public void setSelector(int resId){
		// The decoded bitmap is scaled to the cell size later in mDraw.
		background = BitmapFactory.decodeResource(getResources(), resId);        
	}
	/**
	 * 设置各向速度
	 * @param x_spec 横向速度
	 * @param y_spec 竖向速度
	 * @param delay  重画延时
	 */
	public void setSpeed(float x_spec,float y_spec, int delay){
		// Non-positive speeds and negative delays are ignored and the previous value is kept.
		if(x_spec > 0) 	this.x_spec = x_spec;
		if(y_spec > 0) 	this.y_spec = y_spec;
		if(delay >= 0) 	this.delay = delay;
	}
	/**
	 * 边界留白
	 * @param padding_left
	 * @param padding_top
	 * @param padding_right
	 * @param padding_bottom
	 */
	public void setPaddings(float padding_left, float padding_top, float padding_right, float padding_bottom) {
		this.padding_left = padding_left;
		this.padding_top = padding_top;
		this.padding_right = padding_right;
		this.padding_bottom = padding_bottom;
	}
	/**
	 * 初始化画笔
	 * @param imgTextSpace 图片 - 文字间距
	 * @param textSize 文字大小
	 */
	public void initPaint(int imgTextSpace, int textSize){
		// Unselected text is half-transparent white, selected text black; the transparent paint
		// hides characters outside the marquee window.
		this.imgTextSpace = imgTextSpace;
		
		paint_unselected = new Paint();
		paint_unselected.setColor(Color.argb(127, 255, 255, 255));
		paint_unselected.setTextSize(textSize);
		paint_unselected.setAntiAlias(true);
		
		paint_selected = new Paint();
		paint_selected.setColor(Color.BLACK);
		paint_selected.setTextSize(textSize);
		paint_selected.setAntiAlias(true);
		
		paint_tran = new Paint();
		paint_tran.setColor(Color.TRANSPARENT);
		paint_tran.setTextSize(textSize);
		paint_tran.setAntiAlias(true);
	}
	private void initPaint(Context context){
		// Throws ClassCastException unless the Context is a VideoIndex; default paints are made
		// only when none exist yet.
		this.context = (VideoIndex) context;
		if(paint_unselected == null)
			initPaint(2, 18);
	}
	/**
	 * 设置Adapter
	 * @param adapter 生成view与text的适配器
	 */
	public void setAdapter(ListAdapter adapter) {
		menued = false;
		this.mAdapter = adapter;
		// With no adapter only a redraw happens, and mDraw returns at once because mAdapter is
		// null.
		if(adapter == null){
			refresh();
			return;
		}
		
		// Every item view is created up front; setBmps snapshots them into bitmaps when a page is
		// loaded.
		mItems = new ArrayList<View>();
		if(resetTexts){
			mAllTexts = new ArrayList<String>();
		}
		int len = mAdapter.getCount();
		for(int i=0; i<len; i++){
			View item = mAdapter.getView(i, null, null);
			mItems.add(item);
			if(resetTexts){
				mAllTexts.add(getItemString(i));
			}
		}
		resetTexts = true;
		// init loads the first page and puts the selector on slot 0.
		init();
	}
	// 跳转到指定位置
	public void setSelection(int toPosition) {
		if(mAdapter == null) return;
		// A negative target only hides the selector and keeps position; isSelectNone passes -100
		// for this.
		if(toPosition < 0){
			setDrawBack(false);
			return;
		}
		drawBack = true;
		this.toPosition = toPosition;
		// Before layout no cell sizes exist, so message 6 calls setSelection(toPosition) again
		// after 10 ms.
		if(width == 0 || height == 0){
			handler.sendEmptyMessageDelayed(6, 10);
			return;
		}
		if(toPosition < 0 || toPosition >= mAdapter.getCount()){
			return;
		}
		
		// Both branches give the 1-based row of toPosition, toPosition/mColumns+1.
		int rowPosAt;
		if((toPosition+1)%mColumns == 0){
			rowPosAt = (toPosition+1)/mColumns;
		}else{
			rowPosAt = toPosition/mColumns+1;
		}
		int rowLeave;
		// Rows after the target's row, rounded up. Example: 10 items, 4 columns, toPosition 5:
		// rowPosAt 2, 10-8=2 items left, rowLeave 1.
		if((mAdapter.getCount() - mColumns*rowPosAt)%mColumns == 0){
			rowLeave = (mAdapter.getCount() - mColumns*rowPosAt)/mColumns;
		}else{
			rowLeave = (mAdapter.getCount() - mColumns*rowPosAt)/mColumns+1;
		}
		int rowPosShowAt;
		// The target row goes to the top of the page when enough rows follow; otherwise it moves
		// down so the page ends at the last row. With mRows 4 and rowLeave 1 it shows on row 3.
		if(rowLeave >= mRows){
			rowPosShowAt = 1;
		}else{
			rowPosShowAt = mRows - rowLeave;
		}
		
		// colPosAt is the 1-based column and countNext the number of slots below the target's page
		// row.
		int countPre = mColumns*(rowPosAt-1);
		int colPosAt = toPosition - (countPre-1);
		int countNext = (mRows-rowPosShowAt)*mColumns;
		
		// Continuing the example: colPosAt 2, countNext 4, start 5-9=-4 clamped to 0, end 5+6=11
		// clamped to 9, so items 0–9 fill the page.
		int start = toPosition-((rowPosShowAt-1)*mColumns+colPosAt-1);
		int end = toPosition+(mColumns-colPosAt+countNext);
		
		if(start < 0) start = 0;
		if(start >= mAdapter.getCount()){
			start = 0;
			end = mRows+start-1;
		}
		if(end >= mAdapter.getCount()) end = mAdapter.getCount()-1;
		
		// The page lists are rebuilt from start so that slot 0 holds item start.
		mBmps = new ArrayList<Bitmap>();
		mTexts = new ArrayList<String>();
		for(int i=start; i<=end; i++){
			setBmps(i, false);
		}
		
		// The slot is the target's offset from the page start; 5 in the example.
		pos_old = toPosition-start;
		pos_new = pos_old;
		position = toPosition;
		
		drawBack = true;
		requestFocus();
		setXy(pos_old, pos_new);
	}
	/**
	 * 点击事件监听器调用者
	 * @param onItemClickListener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	public ListAdapter getAdapter() {
		return mAdapter;
	}
	/**
	 * Returns null when position is outside the adapter range; an adapter must be set.
	 */
	public Object getSelectedItem() {
		Object o = null;
		int size = mAdapter.getCount();
		if(position >= 0 && position < size)
			o = mAdapter.getItem(position);
		Utils.p("selectedItem", o);
		return o;
	}
	public int getSelection(){
		return position;
	}
	private void init(){
		getInitBmps(0);
		reset();
	}
	/**
	 * Any exception, including an adapter that is not the VideoPlayer Adapter, is printed and
	 * yields an empty title.
	 */
	private String getItemString(int position){
		String result = "";
		try {
			result = ((Adapter)mAdapter).getItemTitle(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	// 选择项移动计算逻辑
	private void move(float x_start, float x_end, float y_start, float y_end){
		x = x_start;
		y = y_start;
		// No movement: queued animation messages 0–5 are dropped and the marquee starts at once.
		if(x_start == x_end && y_start == y_end){
			removeExceptMsg(6);
			setMarqueeTrue();	// 文字移动
			refresh();
			return;
		}
		// Diagonal moves are not animated; -1 matches no code, so all messages 0–5 are dropped and
		// the selector jumps.
		if(x_start != x_end && y_start != y_end){
			removeExceptMsg(-1);
			x = x_end;
			y = y_end;
			setMarqueeTrue();
			refresh();
			return;
		}
		if(y_start == y_end){
			removeExceptMsg(2);
			removeExceptMsg(3);
		}else	if(x_start == x_end){
			removeExceptMsg(0);
			removeExceptMsg(1);
		}
		// Codes are 0 down (y grows), 1 up, 2 left, 3 right; "data" carries the target coordinate.
		Message msg = new Message();
		if(y_start < y_end){
			msg.what = 0;
			msg.getData().putFloat("data", y_end);
		}else if(y_start > y_end){
			msg.what = 1;
			msg.getData().putFloat("data", y_end);
		}else if(x_start > x_end){
			msg.what = 2;
			msg.getData().putFloat("data", x_end);
		}else if(x_start < x_end){
			msg.what = 3;
			msg.getData().putFloat("data", x_end);
		}
		// Leaves only this code queued, which also cancels page-scroll messages 4 and 5.
		removeExceptMsg(msg.what);
		handler.sendMessage(msg);
	}
	/**
	 * Redraws, then re-posts the step after delay ms; each handler step moves the selector by
	 * x_spec or y_spec.
	 */
	private void sendMsg(int what, float data){
		refresh();
		Message message = new Message();
		message.what = what;
		message.getData().putFloat("data", data);
		handler.sendMessageDelayed(message, delay);
	}
	/**
	 * Removes codes 0–5 only; codes 6–9 are never removed here.
	 */
	private void removeExceptMsg(int exceptMsg) {
		for (int i = 0; i < 6; i++) {
			if(i == exceptMsg) continue;
			handler.removeMessages(i);
		}
	}
	/**
	 * Redraws the full-view rect once its size is known.
	 */
	private void refresh(){
		if(rect != null){
			invalidate(rect);
		}else{
			invalidate();
		}
	}
	/**
	 * Column index times item width plus one gap per column including the left margin. Example:
	 * width 1000, 4 columns, gap 20: item width 225, slot 6 is column 2, x = 450+60 = 510.
	 */
	private float getX(int pos){
		int num = pos%mColumns;
		return num*getItemWidth()+mVerticalSpace*(num+1);
	}
	/**
	 * Same scheme per row, shifted down by padding_top.
	 */
	private float getY(int pos){
		int num = pos/mColumns;
		return num*getItemHeight()+mHorizontalSpace*(num+1)+padding_top;
	}
	/**
	 * Centres the slot's bitmap within its cell.
	 */
	private float getGridViewX(int pos){
		float start = getX(pos);
		return start+(getItemWidth()-mBmps.get(pos).getWidth())/2;
	}
	private float getDrawItemX(int pos){
		return (mColumns > 1)?getGridViewX(pos):getX(pos);
	}
	
	/**
	 * View width minus mColumns+1 gaps, split evenly; (1000-100)/4 = 225 in the getX example.
	 */
	private float getItemWidth(){
		return (width-(mColumns+1)*mVerticalSpace)/mColumns;
	}
	/**
	 * View height minus mRows+1 gaps and the top and bottom padding, split evenly.
	 */
	private float getItemHeight(){
		return (height-(mRows+1)*mHorizontalSpace-(padding_top+padding_bottom))/mRows;
	}
	
	private void mDraw(Canvas canvas){
		// Nothing is drawn until an adapter is set and a page is loaded.
		if(mAdapter == null || mBmps == null || mBmps.size() == 0) return;
		
		if(drawBack){
			if(autoSizeBackground == null){
				if(background != null){
					// The selector is scaled to about 83% of the item width (3/3.6) and to item
					// height plus one row gap; 225 wide cells give (int)187.5 = 187.
					Bitmap bitmap = Utils.getScaleBmp(background, 
							(int)(getItemWidth()*3/3.6f),
							(int)(getItemHeight()+mHorizontalSpace));
					autoSizeBackground = bitmap;
					
					// The selector is centred horizontally in the view and placed at the animated
					// y; the view background switches to the focus drawable.
					if(animFinished){
						canvas.drawBitmap(autoSizeBackground, (width - bitmap.getWidth())/2, y, null);
						setBackgroundDrawable(context.animviewFocusDrawable);
					}
				}
			}else if(animFinished){
				canvas.drawBitmap(autoSizeBackground, (width - autoSizeBackground.getWidth())/2, y, null);
				setBackgroundDrawable(context.animviewFocusDrawable);
			}
		}
		// Once a non-null bitmap is drawn this stays true, so later slots get text even with a
		// null bitmap; single-column grids always draw text.
		boolean drawText = false;
		switch (dir) {
		case 0:	{ // 不翻页
			int len = mBmps.size();
			for (int i=0; i<len; i++) {
				if(mBmps.get(i) != null){
					canvas.drawBitmap( mBmps.get(i), getDrawItemX(i), getY(i), null);
					drawText = true;
				}
				if(mColumns == 1 || drawText) mDrawText(canvas, i, getY(i), false);
			}
			break;
		}
		// Scrolling down: y_item is negative, the page shifts up and the new row follows the last
		// page row at index mColumns*mRows+i.
		case 1:	// 下
			for (int i=0, len=mBmps.size(); i<len; i++) {
				if(mBmps.get(i) != null){
					canvas.drawBitmap( mBmps.get(i), getDrawItemX(i), getY(i)+y_item, null);
					drawText = true;
				}
				mDrawText(canvas, i, getY(i)+y_item, false);
			}
			for (int i=0, len=hideBmps.size(); i<len; i++) {
				float item_y = getY(mColumns*mRows+i)+y_item;
				// While scrolling down, incoming items are placed below the page. Any whose y is
				// past height minus padding_bottom are skipped.
				if(item_y > height - padding_bottom) continue;
				
				if(hideBmps.get(i) != null){
					canvas.drawBitmap( hideBmps.get(i), getDrawItemX(i), item_y, null);
					drawText = true;
				}
				if(mColumns == 1 || drawText) mDrawText(canvas, i, item_y, true);
			}
			break;
		// Scrolling up: y_item is positive and the new row starts one row above the first, skipped
		// while above padding_top.
		case 2:	// 上
			for (int i=0, len=mBmps.size(); i<len; i++) {
				if(mBmps.get(i) != null){
					canvas.drawBitmap( mBmps.get(i), getDrawItemX(i), getY(i)+y_item, null);
					drawText = true;
				}
				if(mColumns == 1 || drawText) mDrawText(canvas, i, getY(i)+y_item, false);
			}
			for (int i=0, len=hideBmps.size(); i<len; i++) {
				float item_y = getY(i)-(getItemHeight()+mHorizontalSpace)+y_item;
				if(item_y < padding_top) continue;
				
				if(hideBmps.get(i) != null){
					canvas.drawBitmap( hideBmps.get(i), getDrawItemX(i), item_y , null);
					drawText = true;
				}
				if(mColumns == 1 || drawText) mDrawText(canvas, i, item_y, true);
			}
			break;
		default:
			break;
		}
	}
	private void mDrawText(Canvas canvas, int i, float y, boolean isHide){
		try {
			String text;
			if(isHide){
				text = hideTexts.get(i);
			}else{
				text = mTexts.get(i);
			}
			float itemWidth = getItemWidth();
			float x = getX(i);
			// Baseline: below the cell by imgTextSpace in multi-column grids, at two-thirds of the
			// cell height with one column.
			float f = (mColumns > 1)?(y + (getItemHeight() + imgTextSpace)):(float)(y + getItemHeight()/1.5);
			// Only the selected slot, while not scrolling, with marquee on and focus, keeps its
			// full title; the first such draw records its start near the selector's left edge
			// (plus 10 px) and splits it into characters.
			if(i==pos_new && dir==0 && marquee && hasFocus){
				if(!inited){
					x_text = getX(i)+((getItemWidth()-autoSizeBackground.getWidth())/2f+10);
					x_orig = x_text;
					len_text = Utils.getStrLength(text, paint_unselected);
					if(texts == null) texts = new ArrayList<String>();
					else	texts.clear();
					for (int j=0,tl=text.length(); j<tl; j++) {
						texts.add(text.substring(j, j+1));
					}
					inited = true;
				}
			}else{
				// Every other title is shortened to fit with "...".
				text = filterStr(text);
			}
			float len = Utils.getStrLength(text, paint_unselected);
			Paint paint = paint_unselected;
			// Black text only for the selected slot while the selector is drawn and the animation
			// is finished.
			if(drawBack && i==pos_new && animFinished){
				paint = paint_selected;
			}
			// Titles that fit are centred in the cell.
			if(len <= itemWidth){
				x += (itemWidth-len)/2;
				canvas.drawText(text, x, f, paint);	
			}else{
				// Long titles are drawn one character at a time from x_text, each offset by the
				// width of the text before it; characters left of x_orig or whose right edge
				// passes x_orig plus selector width minus 20 use the transparent paint, so only
				// that window shows.
				for (int j = 0; j < texts.size(); j++) {
					float xt = x_text;
					if(j > 0){
						xt += Utils.getStrLength(text.substring(0, j), paint);
					}
					if(xt < x_orig || xt > x_orig+autoSizeBackground.getWidth()-20 - Utils.getStrLength(text.substring(j, j + 1), paint)){
						canvas.drawText(texts.get(j), xt, f, paint_tran);
					}else{
						canvas.drawText(texts.get(j), xt, f, paint);
					}
				}
				// Starts the scroll thread unless one is already running.
				if(marquee && hasFocus) startThread();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * This is the marquee thread. It moves the text one pixel left every 30 ms. After len_text
	 * minus two fifths of an item width it restarts a fifth of an item width to the right. The
	 * loop ends once marquee is false or stopThread interrupts it.
	 */
	public void run() {
		while(marquee){
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
			// Example: len_text 300 and item width 225 wrap once sum exceeds 210, after 211 steps
			// of 30 ms, restarting 45 px right of x_orig.
			x_text -= 1;
			sum++;
			float itemWidth = getItemWidth();
			if(sum > len_text - (2*itemWidth/5)){
				sum = 0;
				x_text = x_orig + itemWidth*1/5;
			}
			// Runs off the UI thread, so postInvalidate is used to request the redraw.
			postInvalidate();
		}
	}
	private void startThread(){
		// Only one thread at a time; stopThread nulls the field so the next marquee draw can start
		// a new one.
		if(thread == null){
			sum = 0;
			thread = new Thread(this);
			try {
				thread.start();
			} catch (Exception e) {}
		}
	}
	public void stopThread(){
		if(thread != null){
			try {
				// The interrupt wakes the 30 ms sleep and run() returns.
				thread.interrupt();
				thread = null;
			} catch (Exception e) {}
		}
	}
	private void setMarqueeTrue(){
		marquee = true;
	}
	private void setMarqueeFalse(){
		marquee = false;
		// Clearing inited makes the next marquee draw rebuild the text state for the new
		// selection.
		inited = false;
		this.stopThread();
	}
	private String filterStr(String text){
		// Null or blank titles become "".
		if(text == null || "".equals(text.trim())) return "";

		String add = "...";
		int len_old = Utils.getStrLength(text, paint_unselected);
		int len_new = len_old;
		
		float maxLen = getItemWidth();
		// The cast applies to the item width only, so the limit is the selector width minus 20;
		// 225 gives 187.5-20 = 167.5.
		maxLen = (int)maxLen*3/3.6f-20;
		
		// Drops the last character until the title fits; "..." is added only if something was
		// dropped.
		while(len_new > maxLen){
			text = text.substring(0, text.length() - 1);
			len_new = Utils.getStrLength(text, paint_unselected);
		}
		if (len_old > len_new)
			text = text + add;
		len_new = Utils.getStrLength(text, paint_unselected);
		// With "..." added the text may overflow again, so the character before the ellipsis is
		// dropped until it fits.
		while (len_new > maxLen) {
			String pre = text.substring(0, text.length() - 3);
			pre = pre.substring(0, pre.length() - 1);
			text = pre + add;

			len_new = Utils.getStrLength(text, paint_unselected);
		}
		return text;
	}
	/**
	 * Shortens the list in place and returns the same list; null stays null.
	 */
	private List<String> filterStr(List<String> list){
		if(list == null) return null;
		
		for (int i=0, len=list.size(); i<len; i++) {
			list.set(i, filterStr(list.get(i)));
		}
		return list;
	}
	
	// 重置状态, 初始化重绘使用
	private void reset() {
		// Returns to item 0 on slot 0 without paging; setXy(0, 0) places the selector and starts
		// the marquee.
		position = 0;
		toPosition = 0;
		pos_old = 0;
		pos_new = 0;
		
		dir = 0;
		
		setXy(0, 0);
	}
	/**
	 * 覆写画图
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mDraw(canvas);
	}
	/**
	 * 覆写尺寸变化 
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// refresh invalidates this rect; single-column grids put no gap between image and text.
		rect = new Rect(0, 0, w, h);
		if(mColumns == 1) imgTextSpace = 0;
	}
	/**
	 * 覆写焦点变化 
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// The selector hides at once; 300 ms later message 7 restores it and re-selects 0, or
		// message 8 stops the marquee and hides it.
		setDrawBack(false);
		if(gainFocus){
			handler.sendEmptyMessageDelayed(7, 300);
		}else{
			handler.sendEmptyMessageDelayed(8, 300);
		}
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
	/**
	 * Leaving the window ends the marquee thread. A later draw with focus starts a new one.
	 */
	@Override
	protected void onDetachedFromWindow() {
		stopThread();
		super.onDetachedFromWindow();
	}
	/**
	 * 覆写按键事件 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Utils.p("animview onKeyDown", keyCode);
		this.clickedNone = false;
		switch (keyCode) {
		// Up and down show the selector again after 300 ms through message 9; left and right hide
		// it and clear the activity's animView.
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
			handler.sendEmptyMessageDelayed(9, 300);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			setDrawBack(false);
			context.animView = null;
			break;
		default:
			break;
		}
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			// The slot before this move, used by the edge tests below.
			pos_old = pos_new;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
				this.menued = false;
				// Bottom page row: slots from mColumns*(mRows-1); 12 to 15 in a 4x4 grid.
				if (pos_old >= mColumns * (mRows - 1)) { // 底部行
					// An item directly below exists, so the page scrolls by one row and the slot
					// stays the same.
					if ((position + (mColumns)) < mItems.size()) { // 剩余页 (可能为1页)
						// isSelectNone stops on an empty current item; isSelectNull undoes the
						// step and hides the selector when the target item is empty.
						if(this.isSelectNone()) return true;
						position += mColumns;
						try {
							if(this.isSelectNull()){
								position -= mColumns;
								this.setSelection(-1);
								return true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						move(1);	// 下翻页
						return true;
					} else {
						int rowAt;
						if((position+1)%mColumns == 0){
							rowAt = (position+1)/mColumns;
						}else{
							rowAt = position/mColumns+1;
						}
						if(rowAt*mColumns >= mItems.size()) return true;	// 已到最后一行
						int rowPosAt;
						if((pos_old+1)%mColumns == 0){
							rowPosAt = (pos_old+1)/mColumns;
						}else{
							rowPosAt = pos_old/mColumns+1;
						}
						// Jumps to the last item on the next row. Example: 4x4 grid, 18 items,
						// position 14 on slot 14: position becomes 17, cut 4-2=2, pos_new
						// 16-1-2=13, the slot of item 17 once the page scrolls.
						int tmp = position;
						if(this.isSelectNone()){
							return true;
						}
						
						position = mItems.size() - 1;
						try {
							if(this.isSelectNull()){
								position = tmp;
								this.setSelection(-1);
								return true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						int cut = mColumns - (mItems.size() % mColumns);	// 随一页中剩余项数变化
						pos_new = mColumns * rowPosAt - 1 - cut;
						pos_old = pos_new;
						setXy(pos_old, pos_new);
						move(1);
						return true;
					}
				} else { // 其它行
					// Not the bottom row: with an item below, the selector slides down one row.
					if(position + (mColumns) < mItems.size()){
						if(this.isSelectNone()) return true;
						position += mColumns;
						try {
							if(this.isSelectNull()){
								position -= mColumns;
								this.setSelection(-1);
								return true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						pos_new += mColumns;
						move(0);
						return true;
					}else{
						// Otherwise moves to the last item on the next row. Example: 4 columns, 10
						// items, position 5 on slot 5: position 9, cut 2, pos_new 8-1-2+4 = 9.
						int rowPosAt;
						if((position+1)%mColumns == 0){
							rowPosAt = (position+1)/mColumns;
						}else{
							rowPosAt = position/mColumns+1;
						}
						if(rowPosAt*mColumns >= mItems.size()) break;
						int posRowAt;
						if((pos_old+1)%mColumns == 0){
							posRowAt = (pos_old+1)/mColumns;
						}else{
							posRowAt = pos_old/mColumns+1;
						}
						int temp = position;
						if(this.isSelectNone()){
							return true;
						}
						position = mItems.size() -1;
						try {
							if(this.isSelectNull()){
								position = temp;
								this.setSelection(-1);
								return true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						int cut = mColumns - (mItems.size() % mColumns);
						pos_new = mColumns*posRowAt-1-cut+mColumns;
						move(0);
						return true;
					}
				}
			case KeyEvent.KEYCODE_DPAD_UP:
				this.menued = false;
				// Below the first page row the selector slides up; on the first row the page
				// scrolls up when an item exists above, and the key goes to super otherwise.
				if (pos_old >= mColumns) { //非第一行
					if(this.isSelectNone()) return true;
					position -= mColumns;
					try {
						if(this.isSelectNull()){
							position += mColumns;
							this.setSelection(-1);
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					pos_new -= mColumns;
					move(0);
					return true;
				} else {	//第一行
					if (position - mColumns < 0) {
						break;
					} else {
						if(this.isSelectNone()) return true;
						position -= mColumns;
						try {
							if(this.isSelectNull()){
								position += mColumns;
								this.setSelection(-1);
								return true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						move(2);	//上翻页
						return true;
					}
				}
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(context.backMng != null)
					context.backMng.setDrawBack(true);
				// Single-column grids pass horizontal keys to super.
				if(mColumns == 1) return super.onKeyDown(keyCode, event);
				// 判断子项是否已到边且 是 列 最后项
				this.menued = false;
				
				// Moves right only off the last column and when a next item exists; false is
				// returned either way.
				if ( (pos_old+1)%mColumns!=0	&&	position + 1 < mItems.size()) {
					position++;
					pos_new++;
					move(0);
				}
				return false;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if(context.backMng != null)
					context.backMng.setDrawBack(true);
				if(mColumns == 1) return super.onKeyDown(keyCode, event);
				// 判断子项是否已到边且 是 列 首项
				this.menued = false;
				
				// Moves left unless already on the first column.
				if (pos_old % mColumns != 0) {
					position--;
					pos_new--;
					move(0);
					return false;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				this.menued = false;
				// Reports the click with the parent null and id equal to the position, or -1 when
				// position is out of range.
				if(onItemClickListener == null) break;
				if(mAdapter != null && position >= 0 && position < mAdapter.getCount()){
					onItemClickListener.onItemClick(null, this, position, position);
				}else{
					onItemClickListener.onItemClick(null, this, -1, -1);
				}
				return true;
			case KeyEvent.KEYCODE_MENU:
				this.menued = false;
				break;
			default:
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Reads the selected item as an ArrayList of strings; null, empty or a blank first entry hides
	 * the selector and returns true. Any exception, such as a non-list item, counts as not empty.
	 */
	private boolean isSelectNone(){
		ArrayList<String> selected = null;
		try {
			selected = (ArrayList<String>) this.getSelectedItem();
			if(selected == null || selected.size() == 0 || "".equals(selected.get(0))){
				this.setSelection(-100);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Same emptiness test as isSelectNone without touching the selector.
	 */
	private boolean isSelectNull(){
		ArrayList<String> selected = null;
		try {
			selected = (ArrayList<String>) this.getSelectedItem();
			if(selected == null || selected.size() == 0 || "".equals(selected.get(0))){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Turns the two slots into start and end coordinates for move.
	 */
	private void setXy(int pos_old, int pos_new){
		float x_old = getX(pos_old);
		float y_old = getY(pos_old);
		float x_new, y_new;
				
		if(pos_old == pos_new){
			x_new = x_old;
			y_new = y_old;
		}else{
			x_new = getX(pos_new);
			y_new = getY(pos_new);
		}
		move(x_old, x_new, y_old, y_new);
	}
	private void getInitBmps(int dir){
		int start = 0;
		switch (dir) {
		case 0:
			start = 0;
			break;
		case 1:
			// After a scroll down the page starts one row above position's row minus mRows-2 more
			// rows; 4x4 with position 16 gives 16-4-8-0 = 4, so item 16 lands on the bottom row.
			start = position-mColumns - (mColumns*(mRows-2) + position%mColumns);
			break;
		case 2:
			// After a scroll up the page starts at the first item of position's row; position 6
			// with 4 columns gives 4.
			start = position+mColumns - (mColumns+position%mColumns);
			break;
		default:
			break;
		}
		mBmps = new ArrayList<Bitmap>();
		mTexts = new ArrayList<String>();
		int len = mRows * mColumns + start;
		for(int i=start; i<len; i++){
			// Indexes past the item count are skipped, so the last page may be short.
			if(i < mAdapter.getCount()){
				setBmps(i, false);
			}
		}
	}
	/**
	 * Snapshots the item view into a bitmap and appends it with its title to the visible or hidden
	 * lists; on an exception the slot is skipped.
	 */
	private void setBmps(int i, boolean isHide){
		try {
			View view = mItems.get(i);
			SoftReference<Bitmap> wr = new SoftReference<Bitmap>(Utils.getBmpByView(view));
			String title = mAllTexts.get(i);
			if(isHide){
				hideBmps.add(wr.get());
				hideTexts.add(title);
			}else{
				mBmps.add(wr.get());
				mTexts.add(title);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Vertical offset of the page during a scroll; 0 at rest.
	 */
	private float	y_item;
	/**
	 * 移动选中项或翻页
	 * @param moveItemDirection
	 */
	private void move(int moveItemDirection){
		// The selected listener is notified before any movement, with -1 when position is out of
		// range.
		if(onItemSelectedListener != null){
			if(mAdapter != null && position >= 0 && position < mAdapter.getCount()){
				onItemSelectedListener.onItemSelected(null, this, position, position);
			}else{
				onItemSelectedListener.onItemSelected(null, this, -1, -1);
			}
		}
		dir = moveItemDirection;
		setMarqueeFalse();
		switch (moveItemDirection) {
		case 0:	// 前后项移动 (不需翻页)
			setXy(pos_old, pos_new);
			break;
		case 1:	// 下翻页
			hideBmps = new ArrayList<Bitmap>();
			hideTexts = new ArrayList<String>();
			
			// Start of position's row: position 16 with 4 columns gives 12, row 4, start 16, the
			// row loaded for scrolling in.
			int tmpPos_down = position - mColumns;	// 当前列最上项的上一项
			int rowAt_down;
			if((tmpPos_down+1)%mColumns == 0){
				rowAt_down = (tmpPos_down+1)/mColumns;
			}else{
				rowAt_down = tmpPos_down/mColumns+1;
			}
			int start_down = rowAt_down*mColumns;
			
			// One row, mColumns items from start_down, is loaded into the hidden lists, and then
			// their titles are shortened.
			int len = start_down+mColumns;
			for (int i=start_down; i<len; i++) {
				if(i < mAdapter.getCount()){
					setBmps(i, true);
				}
			}
			hideTexts = filterStr(hideTexts);
			handler.sendEmptyMessage(4);
			break;
		case 2:	// 上翻页
			hideBmps = new ArrayList<Bitmap>();
			hideTexts = new ArrayList<String>();
			
			int tmpPos_up = position + mColumns;	// 当前列最下项的下一项
			int rowAt_up;
			if((tmpPos_up+1)%mColumns == 0){
				rowAt_up = (tmpPos_up+1)/mColumns;
			}else{
				rowAt_up = tmpPos_up/mColumns+1;
			}
			// Also the start of position's row: position 4 gives 8, row 3, 12-8 = 4; negative
			// indexes are skipped.
			int start_up = mColumns*rowAt_up-mColumns*2;
			
			len = start_up+mColumns;
			for (int i=start_up; i<len; i++) {
				if(i >= 0){
					setBmps(i, true);
				}
			}
			hideTexts = filterStr(hideTexts);
			handler.sendEmptyMessage(5);
			break;
		default:
			break;
		}
	}
	// 移动item 重绘
	private Handler	handler	= new Handler() {
		public void handleMessage(Message msg) {
			// Steps 0–3 move the selector by one speed step, clamp at the target, re-post through
			// sendMsg and start the marquee on arrival.
			float data = msg.getData().getFloat("data");
			switch (msg.what) {
			case 0:	// 下移动
				if(y < data){
					y += y_spec;
					if(y > data){ y = data; handler.removeMessages(0); setMarqueeTrue();}
					sendMsg(msg.what, data);
				}else{
					setMarqueeTrue();
					refresh();
				}
				break;
			case 1:	// 上移动
				if(y > data){
					y -= y_spec;
					if(y < data){ y = data; handler.removeMessages(1); setMarqueeTrue();}
					sendMsg(msg.what, data);
				}else{
					setMarqueeTrue();
					refresh();
				}
				break;
			case 2:	// 左移动
				if(x > data){
					x -= x_spec;
					if(x < data){ x = data; handler.removeMessages(2); setMarqueeTrue();}
					sendMsg(msg.what, data);
				}else{
					setMarqueeTrue();
					refresh();
				}
				break;
			case 3:	// 右移动
				if(x < data){
					x += x_spec;
					if(x > data){ x = data; handler.removeMessages(3); setMarqueeTrue();}
					sendMsg(msg.what, data);
				}else{
					setMarqueeTrue();
					refresh();
				}
				break;
			case 4:	// 下翻页
				// Each step moves a full row plus one pixel, so starting from 0 the first message
				// passes the limit and the page reloads at once.
				y_item -= (getItemHeight()+mHorizontalSpace+1);
				if(Math.abs(y_item) > (getItemHeight()+mHorizontalSpace)){
					getInitBmps(1);

					y_item = 0;
					dir = 0;
					removeExceptMsg(0);
					setMarqueeTrue();
					refresh();
				}else{
					refresh();
					handler.sendEmptyMessage(4);
				}
				break;
			case 5:	// 上翻页
				y_item += (getItemHeight()+mHorizontalSpace+1);
				if(Math.abs(y_item) > (getItemHeight()+mHorizontalSpace)){
					getInitBmps(2);

					y_item = 0;
					dir = 0;
					removeExceptMsg(1); 
					setMarqueeTrue();
					refresh();
				}else{
					refresh();
					handler.sendEmptyMessage(5);
				}
				break;
			// Retry of a setSelection made before layout.
			case 6:
				setSelection(toPosition);
				setMarqueeTrue();
				refresh();
				break;
			case 7:
				hasFocus = true;
				drawBack = true;
				if(animFinished){
					setSelection(0);
					refresh();
				}
				break;
			case 8:
				hasFocus = false;
				stopThread();
				if(!menued){
					drawBack = false;
					refresh();
				}
				break;
			case 9:
				setDrawBack(true);
				break;
			}
		}
	};

	/**
	 * Hit-tests by y only across the full width, so the first slot whose bitmap span contains y
	 * wins, the leftmost one of its row. position comes from the first item with the same title; a
	 * blank title gives -1 and resets the selection to 0.
	 */
	public int getClickPos(float x, float y) {
		int result = -1;
		float x_start = 0;
		float x_end = width;
		if(x >= x_start && x <= x_end && mAdapter != null && mAdapter.getCount() > 0){
			for (int i=0; i<mBmps.size(); i++) {
				float y_start = getY(i)+1;
				float y_end = (mBmps.get(i).getHeight()+y_start)-1;
				if(y >= y_start && y <= y_end){
					String path = mTexts.get(i).trim();
					if(!"".equals(path)) result = mAllTexts.indexOf(path);
					position = result;
					pos_old = i;
					pos_new = i;
					
					requestFocus();
					context.clearBack();
					if(!"".equals(path)){
						clickedNone = false;
						drawBack = true;
						setXy(pos_old, pos_new);
					}else{
						clickedNone = true;
						setSelection(0);
					}
					
					context.requestFocus = true;
					
					if(onItemClickListener != null){
						if(mAdapter != null && position >= 0 && position < mAdapter.getCount()){
							onItemClickListener.onItemClick(null, this, position, position);
						}else{
							onItemClickListener.onItemClick(null, this, -1, -1);
						}
					}
					if(onItemSelectedListener != null){
						if(mAdapter != null && position >= 0 && position < mAdapter.getCount()){
							onItemSelectedListener.onItemSelected(null, this, position, position);
						}else{
							onItemSelectedListener.onItemSelected(null, this, -1, -1);
						}
					}
					break;
				}
			}
		}
		return result;
	}
	public boolean getClickedNone(){
		return clickedNone;
	}
	/**
	 * 覆写触屏事件 
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Returning false on ACTION_DOWN means Android delivers no later events of that gesture
		// here.
		this.getClickPos(x, y);

        return false;
	}
}
