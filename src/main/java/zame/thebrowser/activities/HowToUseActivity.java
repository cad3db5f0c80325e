/*
 * Runs a "how to use" slideshow built from the children of a ViewFlipper in the how_to_use layout.
 * Slides change through the previous and next buttons or a horizontal fling, and both paths go
 * through showPrevSlide and showNextSlide. Those methods move the shared currentSlide index, pick
 * the matching animations and then call updateButtons. updateButtons hides the arrow that would go
 * past either end and rewrites the counter text.
 */
package zame.thebrowser.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import zame.thebrowser.Common;
import zame.thebrowser.R;

public class HowToUseActivity extends Activity {

	protected ViewFlipper viewFlipper;
	protected ImageButton prevSlide;
	protected ImageButton nextSlide;
	protected TextView infoView;
	/**
	 * Zero-based index of the displayed slide; it stays in step with the flipper only because
	 * every change goes through showPrevSlide or showNextSlide.
	 */
	protected int currentSlide = 0;
	protected int totalSlides;

	protected Animation flipPrevInAnimation;
	protected Animation flipPrevOutAnimation;
	protected Animation flipNextInAnimation;
	protected Animation flipNextOutAnimation;

	protected GestureDetector gestureDetector;
	/**
	 * Spans handed to Common.appendSpannable so the current slide number in the counter gets the
	 * how_to_title color.
	 */
	protected Object[] highlightStyles;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.how_to_use);

		viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);
		prevSlide = (ImageButton)findViewById(R.id.prev);
		nextSlide = (ImageButton)findViewById(R.id.next);
		infoView = (TextView)findViewById(R.id.info);

		flipPrevInAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_prev_in);
		flipPrevOutAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_prev_out);
		flipNextInAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_next_in);
		flipNextOutAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_next_out);

		highlightStyles = new Object[]{ new ForegroundColorSpan(getResources().getColor(R.color.how_to_title)) };

		// The slide count is read once here, so children added to the flipper later are not
		// counted.
		totalSlides = viewFlipper.getChildCount();

		prevSlide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPrevSlide();
			}
		});

		nextSlide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showNextSlide();
			}
		});

		final ImageButton closeButton = (ImageButton)findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			private static final int SWIPE_MIN_DISTANCE = 50;
			private static final int SWIPE_MAX_OFF_PATH = 250;
			private static final int SWIPE_THRESHOLD_VELOCITY = 100;
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling counts only if its vertical drift is under 250 px and its horizontal
				// speed is over 100 px/s. For example, a fling from x=300 to x=200 moves left by
				// 100 px, which is more than 50, so it goes to the next slide.
				if (Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
						showNextSlide();
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
						showPrevSlide();
					}
				}
				// The return value is ignored by dispatchTouchEvent, so the event still reaches
				// the views.
				return false;
			}
		});

		updateButtons();

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		boolean result = false;

		// The gesture detector sees every touch before the views do, so flings on the slides' own
		// views still turn slides.
		try {
			gestureDetector.onTouchEvent(event);
			result = super.dispatchTouchEvent(event);
		} catch (Exception ex) {
			Log.e("TheBrowser", "Exception", ex);
			// A failing event is logged and reported as consumed rather than passed on.
			result = true;
		}

		return result;

	}

	protected void showPrevSlide() {
		if (currentSlide > 0) {
			currentSlide--;
			viewFlipper.setInAnimation(flipPrevInAnimation);
			viewFlipper.setOutAnimation(flipPrevOutAnimation);
			viewFlipper.setDisplayedChild(currentSlide);
			updateButtons();
		}
	}

	protected void showNextSlide() {
		if (currentSlide < totalSlides - 1) {
			currentSlide++;
			viewFlipper.setInAnimation(flipNextInAnimation);
			viewFlipper.setOutAnimation(flipNextOutAnimation);
			viewFlipper.setDisplayedChild(currentSlide);
			updateButtons();
		}
	}

	protected void updateButtons() {
		prevSlide.setVisibility((currentSlide == 0) ? View.INVISIBLE : View.VISIBLE);
		// On a one-slide show both arrows are hidden.
		nextSlide.setVisibility((currentSlide == totalSlides - 1) ? View.INVISIBLE : View.VISIBLE);

		SpannableStringBuilder s = new SpannableStringBuilder();
		// The counter is one-based: index 2 of 5 slides shows "3 of 5", with the 3 highlighted.
		Common.appendSpannable(s, String.valueOf(currentSlide + 1), highlightStyles);
		s.append(" of ");
		s.append(String.valueOf(totalSlides));
		infoView.setText(s);
	}


}
