/*
 * Drives the same sliding background as BackManager, but from explicit calls rather than from list
 * selection. init(Context, DrawBackViewScroll) must come first, because it attaches the
 * DrawBackViewScroll that every other call uses. Each later init(AnimView, int) makes that view
 * the current target and moves the bitmap there from the previous target. If the horizontal
 * distance is over half of VideoIndex.sw, the bitmap jumps instead of sliding.
 */
package Newpo.ch.animlist;

import Newpo.VideoPlayer.VideoIndex;
import Newpo.ch.animview.AnimView;
import Newpo.ch.utils.Printer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class BackManagerScroll {
	private View view_old;
	private View view_new;
	private DrawBackViewScroll drawBackView;
	private int topHeight;
	private int w=0,h=0;

	
	
	/**
	 * Has no effect before init(Context, ...), since the listener would otherwise be dropped.
	 */
	public void setOnAnimFinishListener(OnAnimFinishListener onAnimFinishListener){
		if(drawBackView!=null){
			drawBackView.setOnAnimFinishListener(onAnimFinishListener);
		}
	}
	// offset for the status bar when the window is not fullscreen
	private void initTopHeight(Activity activity){
		final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		if((attrs.flags&WindowManager.LayoutParams.FLAG_FULLSCREEN)==WindowManager.LayoutParams.FLAG_FULLSCREEN){
			System.out.println("not full----");
			topHeight= 0;
		}else{
			topHeight= 38;
		}
	}
	
	/**
	 * Requires init(Context, ...) to have run, because setViewBg uses drawBackView.
	 */
	public void init(AnimView animView,int backBmpResId){
		setViews(animView);
		setViewBg(animView,backBmpResId);
	}
	public void init(Context context,DrawBackViewScroll backView){
		Activity activity = (Activity)context;
		initTopHeight(activity);
		if(backView==null){
			drawBackView = new DrawBackViewScroll(context);
			activity.addContentView(drawBackView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		}else{
			drawBackView = backView;
		}
	}
	
	/**
	 * Needs init(Context, ...) to have run first.
	 */
	public void setDrawBack(boolean drawBack){
		drawBackView.setDrawBack(drawBack);
	}
	
	private void setViews(View view){
		if(view_old==null){
			this.view_old = view;
		}else{
			this.view_old = view_new;
		}
		this.view_new = view;
	}
	private void setViewBg(View view,int backBmpResId){
		// The bitmap size is taken from the first view with a nonzero size and then kept.
		if(w==0||h==0){
			try{
				w = view.getWidth();
				h = view.getHeight();
			}catch(Exception e){
				e.printStackTrace();
			}
			Printer.p("w:"+w);
			Printer.p("h:"+h);
		}
		if(w!=0&&h!=0){
			
			drawBackView.init(backBmpResId,w,h);
			
			int []location_old = new int[2];        
	        view_old.getLocationOnScreen(location_old);
	        int x_old = location_old[0];
	        int y_old = location_old[1]-topHeight;
	        
	        int x_new = 0;
	        int y_new = 0;
	        if(view_old.equals(view_new)){
	        	x_new = x_old;
	        	y_new = y_old;
	        }else{
	        	int []location_new = new int[2];        
	        	view_new.getLocationOnScreen(location_new);
	        	x_new = location_new[0];
	        	y_new = location_new[1]-topHeight;
	        	
	        }
	        // With VideoIndex.sw at 1280, an old x of 100 and a new x of 900 differ by 800, which
	        // is more than 640, so the start becomes the target and nothing slides.
	        if(Math.abs(x_old-x_new)>VideoIndex.sw/2){
	        	x_old = x_new;
	        	y_old = y_new;
	        }
	        // Unlike BackManager, x is not pinned, so a change on both axes makes move jump
	        // straight to the target.
	        drawBackView.move(x_old, x_new, y_old, y_new);
		}
	}
	
	public void setSpeed(float x_spec,float y_spec,int delay){
		if(drawBackView!=null){
			drawBackView.setSpeed(x_spec,y_spec,delay);
		}
	}
}
