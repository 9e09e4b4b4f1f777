/*
 * Draws one bitmap at (x, y) and animates it along a single axis, using a Handler that reposts
 * messages to itself. move picks one of three cases: no travel redraws in place, travel on both
 * axes jumps straight to the target, and travel on one axis sends message 0 to 3 carrying the
 * target coordinate. Each handled message steps x or y by the speed and reposts after delay until
 * the target is reached, reporting progress through setAnimFinished. background is static, so
 * every instance draws the same bitmap.
 */
package Newpo.ch.animlist;

import Newpo.ch.utils.BmpUtils;
import Newpo.ch.utils.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class DrawBackView extends View {
	private Handler handler;
	private boolean animFinished;
	private OnAnimFinishListener onAnimFinishListener;
	/**
	 * delay is the milliseconds between steps; x_spec and y_spec are pixels per step.
	 */
	private int delay = 0;
	private float x_spec = 7,y_spec = 7;
	private boolean drawBack = true;
	
	public void setDrawBack(boolean drawBack){
		this.drawBack = drawBack;
		Utils.p("set drawBack",drawBack);
		this.invalidate();
	}
	public void setAnimFinished(boolean animFinished){
		this.animFinished = animFinished;
		if(onAnimFinishListener!=null){
			onAnimFinishListener.onAnimFinish(this.animFinished);
		}
	}
	
	/**
	 * Non-positive speeds and a negative delay are ignored, and the previous values stay.
	 */
	public void setSpeed(float x_spec,float y_spec,int delay){
		if(x_spec>0){
			this.x_spec = x_spec;
		}
		if(y_spec>0){
			this.y_spec = y_spec;
		}
		if(delay>=0){
			this.delay = delay;
		}
		
	}
	
	public DrawBackView(Context context) {
		super(context);
	}
	public DrawBackView(Context context,AttributeSet attrs){
		super(context, attrs);
	}
	
	public DrawBackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
	}
	/**
	 * Only the first call decodes and scales the bitmap; later calls with another resource or size
	 * change nothing. It must run before move, which uses handler.
	 */
	public void init(final int backBmpResId,int w,int h){
		if(handler==null){	
			background = BitmapFactory.decodeResource(getResources(), backBmpResId);
			background = BmpUtils.getScaleBmp(background, w, h);
			
			// steps the background towards the target coordinate: 0 down, 1 up, 2 left, 3 right
			handler = new Handler(){


				@Override
				public void handleMessage(Message msg) {
					// A new Message is built because the delivered one is recycled once
					// handleMessage returns.
					Message message = new Message();
					message.what = msg.what;
					float data = msg.getData().getFloat("data");
					switch (msg.what) {
					case 0:
						if(y<data){
							setAnimFinished(false);
							// Example: y = 100, target 120, y_spec 7 gives 107, 114, then 121,
							// which is clamped to 120 and reported finished; the reposted message
							// then hits the else branch and stops.
							y+=y_spec;
							if(y>data){
								y=data;
								setAnimFinished(true);
							}
							sendMsg(message,data);
						}else{
							setAnimFinished(true);
						}
						break;
					case 1:
						if(y>data){
							setAnimFinished(false);
							y-=y_spec;
							if(y<data){
								y=data;
								setAnimFinished(true);
							}
							sendMsg(message,data);
						}else{
							setAnimFinished(true);
						}
						break;
					case 2:
						if(x>data){
							setAnimFinished(false);
							x-=x_spec;
							if(x<data){
								x=data;
								setAnimFinished(true);
							}
							sendMsg(message,data);
						}else{
							setAnimFinished(true);
						}
						break;
					case 3:
						if(x<data){
							setAnimFinished(false);
							x+=x_spec;
							if(x>data){
								x=data;
								setAnimFinished(true);
							}
							sendMsg(message,data);
						}else{
							setAnimFinished(true);
						}
						break;
					default:
						break;
					}
				}
			};
		}
	}
	
	private static Bitmap background;
	private float x,y;
	@Override
	protected void onDraw(Canvas canvas) {


		if(background !=null&&drawBack){
			// Skips drawing whenever either coordinate is exactly 0.
			if(x==0||y==0){
				return;
			}
			canvas.drawBitmap(background, x, y,null);
		}
		super.onDraw(canvas);
	}
	
	public void move(float x_start,float x_end,float y_start,float y_end){
		this.x = x_start;
		this.y = y_start;
		// No travel: cancel any pending steps and redraw at the start.
		if(x_start==x_end&&y_start==y_end){
			removeExceptMsg(-1);
			invalidate();
			return;
		}
		// Both axes change: no animation, so place the bitmap at the end at once.
		if(x_start!=x_end&&y_start!=y_end){
			removeExceptMsg(-1);
			x = x_end;
			y = y_end;
			invalidate();
			return;
		}
		if(y_start==y_end){
			removeExceptMsg(2);
			removeExceptMsg(3);
		}else if(x_start==x_end){
			removeExceptMsg(0);
			removeExceptMsg(1);
		}
		
		
		// Vertical travel is checked first; horizontal cases are reached only when y is unchanged.
		Message msg = new Message();
		if(y_start<y_end){
			msg.what = 0;
			msg.getData().putFloat("data", y_end);
		}else if(y_start>y_end){
			msg.what = 1;
			msg.getData().putFloat("data", y_end);
		}else if(x_start>x_end){
			msg.what = 2;
			msg.getData().putFloat("data", x_end);
		}else if(x_start<x_end){
			msg.what = 3;
			msg.getData().putFloat("data", x_end);
		}
		// Cancels pending steps of the other three directions so only one kind of step keeps
		// running.
		removeExceptMsg(msg.what);
		handler.sendMessage(msg);
	}
	
	/**
	 * Redraws the current position, then schedules the next step with the target attached again.
	 */
	private void sendMsg(Message message,float data){
		
		invalidate();
		message.getData().putFloat("data", data);
		handler.sendMessageDelayed(message, delay);
	}
	
	
	
	/**
	 * Message codes run from 0 to 3, so passing -1 clears all of them.
	 */
	private void removeExceptMsg(int exceptMsg){
		for(int i=0;i<4;i++){
			if(i!=exceptMsg){
				handler.removeMessages(i);
			}
		}
	}
}
