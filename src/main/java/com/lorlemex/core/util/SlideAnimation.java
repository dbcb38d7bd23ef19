/*
 * Builds horizontal slide animations that move a view by one full parent width, either entering
 * from the left or right or leaving toward either side. Each factory returns a new
 * TranslateAnimation with a linear interpolator and no vertical movement. The no-argument forms
 * use DURATION, and the int forms take a duration in milliseconds.
 */
package com.lorlemex.core.util;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class SlideAnimation {
    /**
     * Default length in milliseconds for the no-argument factories.
     */
    static final int DURATION = 500;
    
    public static Animation inFromRightAnimation() {
    		// X offsets are fractions of the parent's width, so +1.0 starts the view one parent
    		// width to the right: with a 400 px parent it begins 400 px right and ends at its
    		// laid-out position.
    		Animation inFromRight = new TranslateAnimation(
    		        Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
    		        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
    		);
    		inFromRight.setDuration(DURATION);
    		// A linear interpolator keeps the speed constant, so the view covers equal distance in
    		// each part of the 500 ms default.
    		inFromRight.setInterpolator(new LinearInterpolator());
    		
    		return inFromRight;
    	}
    
    public static Animation inFromRightAnimation(int duration) {
		// Same motion as the no-argument form, but the duration is passed straight to setDuration
		// in milliseconds.
		Animation inFromRight = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromRight.setDuration(duration);
		inFromRight.setInterpolator(new LinearInterpolator());
		
		return inFromRight;
	}
    
    public static Animation inFromLeftAnimation() {
		// -1.0 starts the view one parent width to the left of its final place.
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromLeft.setDuration(DURATION);
		inFromLeft.setInterpolator(new LinearInterpolator());
		return inFromLeft;
	}
    
    public static Animation inFromLeftAnimation(int duration) {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromLeft.setDuration(duration);
		inFromLeft.setInterpolator(new LinearInterpolator());
		return inFromLeft;
	}
    
    
    public static Animation outToRightAnimation() {
		// Starts at the view's own position and ends one parent width to the right, taking it
		// fully outside the parent's bounds.
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outtoRight.setDuration(DURATION);
		outtoRight.setInterpolator(new LinearInterpolator());
		return outtoRight;
	}
    
    public static Animation outToRightAnimation(int duration) {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outtoRight.setDuration(duration);
		outtoRight.setInterpolator(new LinearInterpolator());
		return outtoRight;
	}
    
    public static Animation outToLeftAnimation() {
		// Mirror of outToRight: the view ends one parent width to the left.
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outtoLeft.setDuration(DURATION);
		outtoLeft.setInterpolator(new LinearInterpolator());
		return outtoLeft;
	}
    
    public static Animation outToLeftAnimation(int duration) {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outtoLeft.setDuration(duration);
		outtoLeft.setInterpolator(new LinearInterpolator());
		return outtoLeft;
	}
}
