package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers notifications by name. Each observer names one of its public methods that takes an
 * NSNotification; that method is looked up and called when a notification of the observed name
 * (and, when one was given, of the observed object) is delivered.
 */
public class NSNotificationCenter {

	private static final String TAG = "NSNotificationCenter";

	/**
	 * Created lazily by defaultCenter, so defaultCenter never returns null. destroy only drops the
	 * center until the next call.
	 */
	private static NSNotificationCenter z_defaultCenter = null;

	private static class Observer {
		final Object observer;
		final String methodName;
		final String name;
		final Object object;
		/**
		 * Set on removal, so a delivery that already copied this registration skips it.
		 */
		boolean removed;

		Observer(Object observer, String methodName, String name, Object object) {
			this.observer = observer;
			this.methodName = methodName;
			this.name = name;
			this.object = object;
		}
	}

	private final List<Observer> mObservers = new ArrayList<Observer>();
	/**
	 * Only postNotification uses this handler. dispatchNotification delivers on the caller's
	 * thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Creates the default center; an existing one (and its observers) is kept.
	 */
	public static synchronized void initialize() {
		if (z_defaultCenter == null) {
			z_defaultCenter = new NSNotificationCenter();
		}
	}

	public static synchronized NSNotificationCenter defaultCenter() {
		initialize();
		return z_defaultCenter;
	}

	/**
	 * Drops the default center with all its observers; notifications it still has pending reach
	 * nobody.
	 */
	public static synchronized void destroy() {
		if (z_defaultCenter != null) {
			z_defaultCenter.removeAll();
			z_defaultCenter = null;
		}
	}

	/**
	 * Delivers the notification at once, on the calling thread, through the default center.
	 */
	public static void dispatchNotification(NSNotification notification) {
		defaultCenter().deliver(notification);
	}

	public void addObserver(Object observer, String methodName, String name, Object object) {
		synchronized (mObservers) {
			// Duplicates are kept. Registering the same observer and method twice calls it twice
			// for each notification.
			mObservers.add(new Observer(observer, methodName, name, object));
		}
	}

	/**
	 * Removes every registration of the observer.
	 */
	public void removeObserver(Object observer) {
		removeObserver(observer, null, null);
	}

	/**
	 * Removes the observer's registrations for the name (any name when null) and object (any
	 * object when null).
	 */
	public void removeObserver(Object observer, String name, Object object) {
		synchronized (mObservers) {
			// Walks backwards, so removing index i does not shift the entries still to be checked.
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				Observer o = mObservers.get(i);
				// The observer and object match by identity, the name by equals.
				if (o.observer == observer && (name == null || name.equals(o.name))
						&& (object == null || object == o.object)) {
					o.removed = true;
					mObservers.remove(i);
				}
			}
		}
	}

	/**
	 * Delivers the notification on the main thread once the delay (in milliseconds) has passed.
	 */
	public void postNotification(final NSNotification notification, long delay) {
		mMainHandler.postDelayed(new Runnable() {
			public void run() {
				deliver(notification);
			}
		}, delay);
	}

	private void removeAll() {
		synchronized (mObservers) {
			for (Observer o : mObservers) {
				o.removed = true;
			}
			mObservers.clear();
		}
	}

	/**
	 * Calls the observers registered when delivery starts; those removed meanwhile are skipped,
	 * those added meanwhile wait for the next notification.
	 */
	private void deliver(NSNotification notification) {
		// Targets are copied under the lock and called outside it. A handler can then add or
		// remove observers, or post again, without deadlock or ConcurrentModificationException.
		List<Observer> targets = new ArrayList<Observer>();
		synchronized (mObservers) {
			for (Observer o : mObservers) {
				// A null name or object in a registration matches any.
				if ((o.name == null || o.name.equals(notification.getName()))
						&& (o.object == null || o.object == notification.getObject())) {
					targets.add(o);
				}
			}
		}
		for (Observer o : targets) {
			if (o.removed) {
				continue;
			}
			try {
				// Looked up on every delivery. getMethod finds only public methods, so a private
				// or misspelled handler is logged and skipped.
				Method method = o.observer.getClass().getMethod(o.methodName, NSNotification.class);
				method.invoke(o.observer, notification);
			} catch (InvocationTargetException e) {
				Log.e(TAG, "Observer " + o.methodName + " failed on " + notification.getName(), e.getCause());
			} catch (Exception e) {
				Log.e(TAG, "Observer method " + o.methodName + "(NSNotification) not callable: " + e);
			}
		}
	}
}
