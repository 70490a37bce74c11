/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads an animation
 * resource when it is built from a layout. The constructor fills `duration` and `fadeAnimation`.
 * `hideListener` sets the panel GONE when an animation it is attached to ends. `SavedState` stores
 * one int visibility in a Parcel after the base View state.
 */
package com.mivorio.dev230101.app279723;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	/**
	 * Default of 300, also passed as the fallback in the constructor, so a layout without the
	 * attribute keeps 300.
	 */
	private int duration = 300;

	private boolean hidden = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(
				attrs, R.styleable.SlidingPanel, 0, 0);
		// The array must be recycled once it has been read.
		this.duration = array.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		array.recycle();
		this.fadeAnimation = AnimationUtils
				.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Sets the panel GONE only after the animation ends, so the animation stays visible and
	 * the panel then frees its layout space.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {

		@Override
		public final void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {

		}

		@Override
		public final void onAnimationStart(Animation animation) {

		}
	};

	/**
	 * Holds the view's visibility across state saving; the Parcel constructor must read fields in
	 * the same order that writeToParcel writes them, base state first, then the int.
	 */
	static class SavedState extends View.BaseSavedState {
		int visibility;

		/**
		 * Required by the Parcelable contract so the framework can rebuild instances, and arrays
		 * of them, from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SlidingPanel.SavedState createFromParcel(Parcel parcel) {
				return new SlidingPanel.SavedState(parcel);
			}

			@Override
			public SlidingPanel.SavedState[] newArray(int size) {
				return new SlidingPanel.SavedState[size];
			}
		};

		private SavedState(Parcel parcel) {
			super(parcel);
			this.visibility = parcel.readInt();
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			super.writeToParcel(parcel, flags);
			parcel.writeInt(this.visibility);
		}
	}
}
