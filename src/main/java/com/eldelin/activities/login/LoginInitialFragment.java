/*
 * Runs a first-run pager with two pages, a language page and a login-screen page. Selecting the
 * last page calls the activity's onLoginScreenSliced, which stores the language and swaps this
 * fragment for the login choices. One second after the view is created, a one-second animation
 * moves the language page's title block by animating its top padding while another block fades in.
 * The title move runs through PaddingWrapper, because the animator drives a property by calling
 * its setter.
 */
package com.eldelin.activities.login;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import com.eldelin.BaseFragment;
import com.eldelin.app.R;

public class LoginInitialFragment extends BaseFragment {

	private ViewPager viewPager;
	/**
	 * Set only by create and used when the last page is selected.
	 */
	private LoginActivity loginActivity;

	public static LoginInitialFragment create(LoginActivity loginActivity) {
		LoginInitialFragment result = new LoginInitialFragment();
		result.loginActivity = loginActivity;
		return result;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login_initial, container, false);

		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		viewPager.setAdapter(new LoginInitialPagerAdapter());

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// With getCount at 2 this fires when position 1 is selected, whether by swipe or
				// by the next arrow.
				if(position + 1 == viewPager.getAdapter().getCount()) {
					loginActivity.onLoginScreenSliced();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// With two pages this keeps both pages built, so the language page can still be found by
		// its tag.
		viewPager.setOffscreenPageLimit(5);

		// Runs one second later so the pager has built its pages; findViewWithTag depends on the
		// tag set in generateLanguageScreen.
		viewPager.postDelayed(new Runnable() {
			@Override
			public void run() {

				LinearLayout titleBlock;
				LinearLayout inFader;
				ObjectAnimator titleObjAnim;
				ObjectAnimator alphaObjAnim;
				int duration = 1000;

				View loginLang = viewPager.findViewWithTag("login-lang-view");
				titleBlock = (LinearLayout) loginLang.findViewById(R.id.titleBlock);
				inFader = (LinearLayout) loginLang.findViewById(R.id.inFader);

				// Animates from the block's current top padding to the dimension's pixel size,
				// calling PaddingWrapper.setPaddingTop for each frame.
				titleObjAnim = ObjectAnimator.ofInt(new PaddingWrapper(titleBlock), "paddingTop", new int[]{
						titleBlock.getPaddingTop(), viewPager.getResources().getDimensionPixelSize(R.dimen.login_language_title_anim_end)});

				alphaObjAnim = ObjectAnimator.ofFloat(inFader, "alpha", new float[]{0f, 1f});
				// With the set's 1000 ms duration applied to both animators, the fade runs from
				// 500 ms to 1500 ms after the start, while the title moves from 0 to 1000 ms.
				alphaObjAnim.setStartDelay(500);

				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.setDuration(duration);
				animatorSet.play(titleObjAnim).with(alphaObjAnim);
				animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
				animatorSet.start();
			}
		}, 1000);


		return view;
	}

	View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Moves one page forward with a smooth scroll, which triggers onPageSelected for the
			// new page.
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
		}
	};

	private class LoginInitialPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the View itself, as returned by instantiateItem.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View result = null;

			// Only positions 0 and 1 are requested, because getCount returns 2.
			switch(position) {
				case 0:
					result = generateLanguageScreen();
					break;
				case 1:
					result = generateLoginScreen();
					break;
				default:
					break;
			}


			// The page must be added to the container here; destroyItem removes the same View.
			container.addView(result);
			return result;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		private View generateLanguageScreen() {
			View view = getActivity().getLayoutInflater().inflate(R.layout.login_language, null);
			// This tag is how the delayed animation finds the language page.
			view.setTag("login-lang-view");
			view.findViewById(R.id.swipeToContinueTxt).setOnClickListener(nextClickListener);
			view.findViewById(R.id.nextArrow).setOnClickListener(nextClickListener);

			return view;
		}

		private View generateLoginScreen() {
			// Inflated without click handlers; selecting this page hands control to the activity.
			View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_login, null);

			return view;
		}
	}

	/**
	 * Gives ObjectAnimator a single-int setter for the "paddingTop" property, which it finds by
	 * name.
	 */
	private class PaddingWrapper {

		private LinearLayout layout;

		public PaddingWrapper(LinearLayout layout) {
			this.layout = layout;
		}

		public void setPaddingTop(int padding){
			// Only the top padding changes; the other three sides keep their current values.
			layout.setPadding(layout.getPaddingLeft(), padding, layout.getPaddingRight(), layout.getPaddingBottom());
		}
	}
}
