package com.evdenor.manager;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Monitors activity state changes and tracks app open events using specific activity states.
 */
enum ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

	/**
	 * Enum singleton, one per process.
	 */
	INSTANCE;

	/**
	 * Keyed by component name, so several instances of one activity share a single entry and the
	 * latest callback wins. Entries are never removed.
	 */
	private ConcurrentHashMap<ComponentName, ActivityState> activityStates;
	private boolean registered;
	// SDK activities to be ignored
	private List<Class> ignoredActivities;

	/**
	 * Initializes the tracker and prepares ignored SDK activity list.
	 */
	ActivityLifecycleTracker() {
		Logger.verbose("PIOALM init ");
		if (activityStates == null) {
			activityStates = new ConcurrentHashMap<>();
		}
		registered = false;
		// SDK activities are excluded so they neither count toward getAppState nor trigger
		// app-open events.
		ignoredActivities = new ArrayList<>();
		// ignored activity classes
		ignoredActivities.add(EvdeNorActivityLauncher.class);
		ignoredActivities.add(PIOPermissionsActivity.class);
	}

	/**
	 * Detects app open type (push/deeplink/explicit) and triggers the corresponding event.
	 *
	 * @param activity Activity being resumed
	 */
	private void trackAppOpen(Activity activity) {
		Logger.verbose("PIOALM cIAMD activity: " + activity.getComponentName());
		Intent intent = activity.getIntent();

		if (intent != null) {
			String action = intent.getAction();
			Set<String> categories = intent.getCategories();
			Logger.verbose("PIOALM cIAMD action: " + action);
			// Only VIEW, an action containing ".NOTIFICATIONPRESSED", or MAIN with the LAUNCHER
			// category counts as an app open.
			if (!TextUtils.isEmpty(action) &&
					(action.equalsIgnoreCase(Intent.ACTION_VIEW) ||
							action.contains(".NOTIFICATIONPRESSED") ||
							(action.equalsIgnoreCase(Intent.ACTION_MAIN) && categories != null && !categories.isEmpty() && categories.contains(Intent.CATEGORY_LAUNCHER)))
			) {
				// the app is launched from a notification, a deep link or the launcher
				Bundle extras = intent.getExtras();
				if (extras != null) {
					Logger.verbose("PIOALM cIAMD extras not null");
					// "pushNotification" and "deeplink" send their own events. Any other non-empty
					// source returns without an event, and an empty or missing source falls
					// through to $ExplicitAppOpen.
					if (extras.containsKey("evdeNorLaunchSource")) {
						String source = extras.getString("evdeNorLaunchSource");
						Logger.verbose("PIOALM cIAMD source: " + source);
						if (!TextUtils.isEmpty(source)) {
							Logger.verbose("PIOALM cIAMD source: " + source + ", const: pushNotification");
							if (source.equals("pushNotification")) {
								EvdeNorManager.getInstance(activity.getApplicationContext()).trackEvent("$PushAppOpen");
							} else if (source.equals("deeplink")) {
								EvdeNorManager.getInstance(activity.getApplicationContext()).trackEvent("$DeepLinkAppOpen");
							}
							return;
						}
					}
				}
				EvdeNorManager.getInstance(activity.getApplicationContext()).trackEvent("$ExplicitAppOpen");
			}
		}
	}

	/**
	 * Checks if app is currently open based on activity lifecycle states.
	 *
	 * @return AppState.OPEN or AppState.CLOSED
	 */
	AppState getAppState() {
		// PAUSED, STOPPED and DESTROYED entries count as closed, so the app is CLOSED when every
		// tracked activity is in one of those states.
		if (activityStates != null
				&& (activityStates.containsValue(ActivityState.CREATED) ||
				activityStates.containsValue(ActivityState.STARTED) ||
				activityStates.containsValue(ActivityState.RESUMED))) {
			return AppState.OPEN;
		}
		return AppState.CLOSED;
	}

	/**
	 * Registers activity lifecycle callbacks to the application.
	 * Ensures registration occurs only once per process.
	 *
	 * @param application Application instance to register the tracker
	 */
	synchronized void register(Application application) {
		// The flag stops a second registration, which would deliver every lifecycle callback
		// twice.
		if (!registered) {
			registered = true;
			application.registerActivityLifecycleCallbacks(this);
		}
	}

	/**
	 * Called when an activity is created. Updates state except for SDK activities.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Logger.verbose("PIOALM oAC " + activity.getComponentName());
		if (ignoredActivities != null && ignoredActivities.contains(activity.getClass())) {
			// Don't register SDK activity state
			Logger.verbose("PIOALM oAC Not counting PIO Activity " + activity.getComponentName());
			return;
		}
		activityStates.put(activity.getComponentName(), ActivityState.CREATED);
	}

	/**
	 * Called when an activity is destroyed. Updates state except for SDK activities.
	 */
	@Override
	public void onActivityDestroyed(Activity activity) {
		Logger.verbose("PIOALM oAD " + activity.getComponentName());
		if (ignoredActivities != null && ignoredActivities.contains(activity.getClass())) {
			// Don't register SDK activity state
			Logger.verbose("PIOALM oAD Not counting PIO Activity " + activity.getComponentName());
			return;
		}
		activityStates.put(activity.getComponentName(), ActivityState.DESTROYED);
	}

	/**
	 * Called when an activity is paused. Updates state except for SDK activities.
	 */
	@Override
	public void onActivityPaused(Activity activity) {
		Logger.verbose("PIOALM oAP " + activity.getComponentName());
		if (ignoredActivities != null && ignoredActivities.contains(activity.getClass())) {
			// Don't register SDK activity state
			Logger.verbose("PIOALM oAP Not counting PIO Activity " + activity.getComponentName());
			return;
		}
		activityStates.put(activity.getComponentName(), ActivityState.PAUSED);
	}

	/**
	 * Called when an activity is resumed. Updates state and tracks app open event.
	 */
	@Override
	public void onActivityResumed(Activity activity) {
		Logger.verbose("PIOALM oAR " + activity.getComponentName());
		if (ignoredActivities != null && ignoredActivities.contains(activity.getClass())) {
			// Don't register SDK activity state
			Logger.verbose("PIOALM oAR Not counting PIO Activity " + activity.getComponentName());
			return;
		}
		activityStates.put(activity.getComponentName(), ActivityState.RESUMED);

		// Runs on every resume, so coming back to an activity whose intent qualifies tracks the
		// open again.
		trackAppOpen(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		Logger.verbose("PIOALM oASIS " + activity.getComponentName());
	}

	/**
	 * Called when an activity is started. Updates state except for SDK activities.
	 */
	@Override
	public void onActivityStarted(Activity activity) {
		Logger.verbose("PIOALM oAStr " + activity.getComponentName());
		if (ignoredActivities != null && ignoredActivities.contains(activity.getClass())) {
			// Don't register SDK activity state
			Logger.verbose("PIOALM oAStr Not counting PIO Activity " + activity.getComponentName());
			return;
		}
		activityStates.put(activity.getComponentName(), ActivityState.STARTED);
	}

	/**
	 * Called when an activity is stopped. Updates state except for SDK activities.
	 */
	@Override
	public void onActivityStopped(Activity activity) {
		Logger.verbose("PIOALM oAStp " + activity.getComponentName());
		if (ignoredActivities != null && ignoredActivities.contains(activity.getClass())) {
			// Don't register SDK activity state
			Logger.verbose("PIOALM oAStp Not counting PIO Activity " + activity.getComponentName());
			return;
		}
		activityStates.put(activity.getComponentName(), ActivityState.STOPPED);
	}

	enum AppState {
		OPEN,
		CLOSED
	}

	private enum ActivityState {
		CREATED,
		STARTED,
		RESUMED,
		STOPPED,
		PAUSED,
		DESTROYED
	}
}
