/*
 * Callback reporting whether a background slide has reached its target.
 */
package Newpo.ch.animlist;

public interface OnAnimFinishListener {
	public void onAnimFinish(boolean animFinished);
}
