/*
 * Shows the about screen: a version label, a support link, an icon that opens BreakoutActivity
 * when tapped, and a banner ad unless MainActivity.isPremium is true. onCreate sets up every view
 * in one pass. A delayed handler shakes the icon and flashes its label 3.5 s after creation. The
 * back key and the toolbar's up arrow both start MainActivity with FLAG_ACTIVITY_CLEAR_TOP and a
 * fade transition. Each analytics call sits in its own try block, so a failed FirebaseAnalytics
 * lookup only drops events.
 */
package com.ralsaro.roottoolcase;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity {

		@Override
		public void onBackPressed() {
				super.onBackPressed();
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		}

		TextView versionText;
		private AdView adView;
		private FirebaseAnalytics analytics;


		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_about);
				android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
				setSupportActionBar(toolbar);
				// The up arrow shown here reports its clicks to onOptionsItemSelected as
				// android.R.id.home.
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);

				//Firebase Analytics
				try {
						// If getInstance throws, analytics stays null. The click handler's
						// logEvent then throws inside its own try block and the event is lost.
						analytics = FirebaseAnalytics.getInstance(this);
				} catch (Exception ex) {
				}


				//Konzept für Easter Eggs
				final ImageView icon = (ImageView) findViewById(R.id.imgAbout);

				icon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								// The game is started before the event is logged, so a failing
								// analytics call cannot stop the tap from opening it.
								Intent intent = new Intent(getApplicationContext(), BreakoutActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);

								try {
										Bundle imgBundle = new Bundle();
										imgBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ICON_CLICK");
										imgBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ABOUT");
										analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, imgBundle);
								} catch (Exception ex) {
								}
						}
				});

				icon.setClickable(true);
				// The shake animation is loaded once here and reused when the delayed runnable
				// fires.
				final Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);

				final TextView iconText = (TextView) findViewById(R.id.txt_icon);
				Handler handler = new Handler();
				// A Handler created without a Looper posts to the thread that built it, so this
				// runnable runs on the main thread 3500 ms after onCreate. It uses the captured
				// final views.
				handler.postDelayed(new Runnable() {
						@Override
						public void run() {
								icon.startAnimation(shake);
								iconText.setVisibility(View.VISIBLE);
								Animation flash = new AlphaAnimation(0.0f, 1.0f); // Change alpha from
								// invisible to
								// visible
								flash.setDuration(250); // duration - a quarter second
								flash.setStartOffset(120); // start time - 100 ms into the shake, plus 20 milliseconds
								// With REVERSE and a repeat count of 1, the text fades in over 250
								// ms and back out over 250 ms, after the 120 ms offset.
								flash.setRepeatMode(Animation.REVERSE); // alternate
								// animations
								flash.setRepeatCount(1); // Repeat animation once
								iconText.startAnimation(flash);
								// The label is hidden again 600 ms later, once the flash is over;
								// the main thread keeps drawing meanwhile.
								iconText.postDelayed(new Runnable() {
										@Override
										public void run() {
												iconText.setVisibility(View.INVISIBLE);
										}
								}, 600L);
						}
				}, 3500L);


				//Set Version  and App Name

				versionText = (TextView) findViewById(R.id.txt_version);
				try {
						// versionName is read from the installed package's info. If the lookup
						// throws, the label keeps the text the layout gave it.
						String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						versionText.setText(getString(R.string.app_name) + " V" + versionName);
				} catch (Exception e2) {
				}

				// Set Support Link
				final TextView supportLink = (TextView) findViewById(R.id.support);
				String language = Locale.getDefault().getLanguage();
				if (language.equals("de"))
						supportLink.setText(Html.fromHtml("<a href=" +
								"https://forum.xda-developers.com/android/apps-games/app-root-toolcase-t3601723" +
								">XDA-Developers"));
				else
						supportLink.setText(Html.fromHtml("<a href=" +
								"https://forum.xda-developers.com/android/apps-games/app-root-toolcase-t3601723" +
								">XDA-Developers"));

				// Without LinkMovementMethod the anchor built by Html.fromHtml would show as text
				// but would not respond to taps.
				supportLink.setMovementMethod(LinkMovementMethod.getInstance());


				// Premium users get no ad request. Instead, the content's bottom margin is set to
				// activity_vertical_margin and the ads-disabled label is removed from the layout.
				if (MainActivity.isPremium == false) {
						// AddView
						AdRequest adRequest = new AdRequest.Builder()
								.addTestDevice("6CB6EFBABBB66E29E745BFB7BDECF030")
								.addTestDevice("3AAB4D0E80E7F8E45620E37B3E7B5312")
								.addTestDevice("B535909A96FCB4C5FB16E8C1EC795C0B")
								.addTestDevice("4E513A9B9E89FCD257EE2EB24E3BED80")
								.build();

						adView = (AdView) findViewById(R.id.adView);
						adView.setAdListener(new AdListener() {
								@Override
								public void onAdFailedToLoad(int errorCode) {
										super.onAdFailedToLoad(errorCode);
										TextView txtAdsDisabled = (TextView) findViewById(R.id.txtAdDisabled);
										txtAdsDisabled.setVisibility(View.VISIBLE);
										txtAdsDisabled.setOnTouchListener(new View.OnTouchListener() {
												@Override
												public boolean onTouch(View v, MotionEvent event) {
														switch (event.getAction()) {
																// Returning true for ACTION_DOWN claims the gesture,
																// which is what lets the matching ACTION_UP reach
																// this listener. Other actions return false and are
																// left to the view.
																case MotionEvent.ACTION_DOWN:
																		return true;
																case MotionEvent.ACTION_UP:
																		Intent intent = new Intent(getApplicationContext(),
																				MainActivity.class);
																		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																		intent.putExtra("shouldShowPurchaseDialog", true);
																		startActivity(intent);
																		finish();
																		return true;
																default:
																		return false;
														}
												}
										});
								}
						});
						adView.loadAd(adRequest);
				} else {
						// Hide AddView
						ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.content_about).getLayoutParams();
						// getDimension returns pixels as a float, and the cast truncates, so 16.5
						// px becomes 16.
						contentParams.bottomMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
						TextView txtAdsDisabled = (TextView) findViewById(R.id.txtAdDisabled);
						txtAdsDisabled.setVisibility(View.GONE);
				}
		}


		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
				int id = item.getItemId();

				// This gives the same navigation as onBackPressed, except that no super call
				// finishes this screen first. Any other item id falls through to the default
				// handling.
				if (id == android.R.id.home) {
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(R.anim.fadein, R.anim.fadeout);
						return true;
				}
				return super.onOptionsItemSelected(item);
		}

}
