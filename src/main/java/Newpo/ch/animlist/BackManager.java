/*
 * Slides a highlight bitmap behind whichever item of a list or grid is selected. init empties the
 * list's own selector and attaches a DrawBackView, creating one over the whole activity content
 * when none is passed. It then shows that view only while the list has focus. On each selection
 * the previous and current item views are remembered, and the back view is asked to move from the
 * old item's screen position to the new one. The bitmap is scaled to the first measured item size
 * and kept at that size.
 */
package Newpo.ch.animlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public class BackManager {
	/**
	 * Previously and currently selected item views, updated only by setViews.
	 */
	private View view_old;
	private View view_new;
	private DrawBackView drawBackView;
	private int topHeight;
	/**
	 * Cached item size, 0 until a selected view reports a nonzero width and height.
	 */
	private int w =0,h=0;
	private AbsListView desView;
	
	// offset for the status bar when the window is not fullscreen
	private void initTopHeight(Activity activity){
		final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		if((attrs.flags&WindowManager.LayoutParams.FLAG_FULLSCREEN)==WindowManager.LayoutParams.FLAG_FULLSCREEN){
			System.out.println("not full----");
			topHeight= 0;
		}else{
			// Subtracted from every screen y in setViewBg.
			topHeight= 38;
		}
	}
	
	public void init(Context context,AbsListView desView,BaseAdapter adapter,DrawBackView backView,final int backBmpResId,final AdapterView.OnItemSelectedListener onItemSelectedListener){
		this.desView = desView;
		// context must be an Activity, or this cast throws ClassCastException.
		Activity activity = (Activity)context;
		initTopHeight(activity);
		if(backView==null){
			drawBackView = new DrawBackView(context);
			activity.addContentView(drawBackView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		}else{
			drawBackView = backView;
		}
		
		
		// An empty drawable replaces the default selector so that only the drawn bitmap marks the
		// selection.
		desView.setSelector(new BitmapDrawable());
		
		if(adapter!=null){
			desView.setAdapter(adapter);
		}
		desView.requestFocus();
		
		desView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					drawBackView.setVisibility(View.GONE);
				}else{
					drawBackView.setVisibility(View.VISIBLE);
				}
				
			}
		});
		desView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(onItemSelectedListener!=null){
					
					onItemSelectedListener.onItemSelected(parent, view, position, id);
				}
				// Turns drawing back on in case a caller switched it off.
				drawBackView.setDrawBack(true);
				// setViews must run first because setViewBg reads view_old and view_new.
				setViews(view);
				setViewBg(view,backBmpResId);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if(onItemSelectedListener!=null){
					onItemSelectedListener.onNothingSelected(parent);
				}
				
			}
		});
	}
	
	/**
	 * On the first selection both fields point at the same view, so the first move has no travel.
	 */
	private void setViews(View view){
		if(view_old==null){
			this.view_old = view;
		}else{
			this.view_old = view_new;
		}
		this.view_new = view;
	}
	private void setViewBg(View view,int backBmpResId){
		// Size is read only until both values are nonzero; later items are assumed to have the
		// same size.
		if(w==0||h==0){
			try{
				w = view.getWidth();
				h = view.getHeight();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(w!=0&&h!=0){
			
			drawBackView.init(backBmpResId,w,h);
			
			int []location_old = new int[2];        
	        view_old.getLocationOnScreen(location_old);
	        int x_old = location_old[0];
	        int y_old = location_old[1]-topHeight;
	        
	        int x_new = 0;
	        int y_new = 0;
	        // Same view means no travel, so move just redraws in place.
	        if(view_old.equals(view_new)){
	        	x_new = x_old;
	        	y_new = y_old;
	        }else{
	        	int []location_new = new int[2];        
	        	view_new.getLocationOnScreen(location_new);
	        	x_new = location_new[0];
	        	y_new = location_new[1]-topHeight;
	        	// A jump of 1.5 rows or more starts at the destination instead of sliding. For
	        	// example, with a row height of 100, old y 100 and new y 300, the gap is 200,
	        	// which is at least 150, so y_old becomes 300.
	        	if(Math.abs(y_new-y_old)>=view.getHeight()*1.5){
	        		y_old = y_new;
	        	}
	        }
	        x_old = x_new;//固定x坐标
	        // Because x is pinned, this call either does nothing or animates vertically only.
	        drawBackView.move(x_old, x_new, y_old, y_new);
		}
	}
	
	/**
	 * Does nothing until init has created or received the back view.
	 */
	public void setSpeed(float x_spec,float y_spec,int delay){
		if(drawBackView!=null){
			drawBackView.setSpeed(x_spec,y_spec,delay);
		}
	}
}
