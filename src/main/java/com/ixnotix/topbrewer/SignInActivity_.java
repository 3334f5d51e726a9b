/*
 * Extends SignInActivity with the wiring it needs at run time. init_ obtains the LoyaltyService_
 * bean, and onCreate then sets the social sign-in layout. The activity registers no view listener
 * of its own and has no onViewChanged. It also acts as a BeanHolder, keeping beans in a map keyed
 * by class. Its IntentBuilder_ has only a Context form.
 */
package com.ixnotix.topbrewer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.ixnotix.topbrewer.services.LoyaltyService_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SignInActivity_ extends SignInActivity
    implements BeanHolder, HasViews
{
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	/**
	 * Holds one bean per class: putBean replaces an earlier bean of the same class, and getBean
	 * for a class never stored returns null.
	 */
	private final Map<Class<?> , Object> beans_ = new HashMap<>();

	@Override
	public final <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		// Runs before super.onCreate so _loyaltyService is set before getFirebaseAuth is first
		// called (from onStart).
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Set after the notifier is restored; the notify that follows reaches only listeners on
		// onViewChangedNotifier_, and this activity registered none.
		setContentView(R.layout.activity_social_sign_in);
	}

	private void init_(Bundle savedInstanceState) {
		_loyaltyService = LoyaltyService_.getInstance_(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static SignInActivity_.IntentBuilder_ intent(Context context) {
		return new SignInActivity_.IntentBuilder_(context);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getBean(Class<T> beanClass) {
		// The unchecked cast holds for beans stored through putBean, whose signature ties the
		// value's type to the key.
		return ((T) beans_.get(beanClass));
	}

	@Override
	public <T> void putBean(Class<T> beanClass, T bean) {
		beans_.put(beanClass, bean);
	}

	public static class IntentBuilder_
		extends ActivityIntentBuilder<SignInActivity_.IntentBuilder_>
	{

		public IntentBuilder_(Context context) {
			// Only a Context form exists, so results have no fragment path.
			super(context, SignInActivity_.class);
		}

		/**
		 * A non-Activity context cannot receive a result, so it gets a plain start and the request
		 * code is dropped.
		 */
		@Override
		public PostActivityStarter startForResult(int requestCode) {
			if (context instanceof Activity) {
				ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
			} else {
				context.startActivity(intent);
			}
			return new PostActivityStarter(context);
		}

	}

}
