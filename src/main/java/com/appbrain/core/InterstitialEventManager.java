package com.appbrain.core;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.appbrain.protobuf.ProtoException;

import app.ads.ActivationMode;
import app.ads.AdConfig;
import app.support.AppContext;
import app.support.DebugLog;

import proto.AdFormat;
import proto.InterstitialEvent;
import proto.InterstitialEventList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages interstitial events.
 */
public class InterstitialEventManager {

	/**
	 * Lets callers narrow down which events of the requested type may be shown.
	 */
	public interface EventFilter {
		boolean accept(InterstitialEvent event);
	}

	/**
	 * Long.MIN_VALUE makes the 2-second check in showIfEligible pass on the first call, even shortly
	 * after boot.
	 */
	private long lastShownTime = Long.MIN_VALUE;
	private boolean enabled = true;

	private InterstitialEventManager() {
	}

	// Thread safe, lazy evaluation:
	private static final class InstanceHolder {
		/**
		 * Created on the first getInstance() call. Class initialization guarantees a single
		 * instance.
		 */
		private static final InterstitialEventManager INSTANCE = new InterstitialEventManager();
	}

	public static InterstitialEventManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Rebuilt on every call, so flag and pref changes apply to the next check. Invalid Base64
	 * (IllegalArgumentException) or an unparsable proto simply adds no events from the flag.
	 */
	private static List<InterstitialEvent> loadEvents() {
		List<InterstitialEvent> res = new ArrayList<InterstitialEvent>();

		// 1/2 Status quo:
		// Load from feature flag.
		String b64 = FeatureFlags.getString("actintevts", null);
		if (b64 != null) {
			try {
				InterstitialEventList proto = InterstitialEventList.parseFrom(Base64.decode(b64, Base64.URL_SAFE));
				res.addAll(proto.getEventsList());
			} catch (ProtoException e) {
				// Nothing to do.
			} catch (IllegalArgumentException e) {
				// Nothing to do.
			}
		}

		// 2/2 Hacky from dashboard:
		// Add "user comeback" event if dashboard signals that one should be added.
		// (As an experiment.)
		{
			// The pref stores an ActivationMode ordinal. Reordering the enum changes the meaning
			// of stored values, and an int outside the enum's range throws
			// ArrayIndexOutOfBoundsException. FROM_DASHBOARD leaves the flag's list unchanged.
			ActivationMode activationMode =
					ActivationMode.values()[AppContext.get().getExperimentPrefs().getInt(
							"usrcmbtr_conf",
							ActivationMode.FROM_DASHBOARD.ordinal())];

			if (activationMode != ActivationMode.FROM_DASHBOARD) {
				// OFF removes every USER_COMEBACK entry, including duplicates.
				if (activationMode == ActivationMode.OFF) {
					// Removes the item if present:
					for (Iterator<InterstitialEvent> iter = res.iterator(); iter.hasNext();) {
						InterstitialEvent event = iter.next();
						if (event.getType() == InterstitialEvent.EventType.USER_COMEBACK) {
							iter.remove();
						}
					}
				} else if (activationMode == ActivationMode.ON) {
					// Verifies it is in the list, adds it if not present:
					boolean userComebackFound = false;
					for (InterstitialEvent event : res) {
						if (event.getType() == InterstitialEvent.EventType.USER_COMEBACK) {
							userComebackFound = true;
						}
					}
					// ON adds a default entry with empty details only when none exists, so a
					// USER_COMEBACK entry from the flag takes precedence.
					if (!userComebackFound) {
						// Add the entry at hand that corresponds to "user comeback":
						InterstitialEvent.Builder builder = InterstitialEvent.newBuilder();
						builder.setDetails(InterstitialEvent.Details.newBuilder().build());
						builder.setType(InterstitialEvent.EventType.USER_COMEBACK);
						builder.setName("event_user_comeback");
						builder.validate();
						res.add(builder.build());
					}
				} else {
					DebugLog.warn("Unhandled config: " + activationMode);
				}
			}
		}

		return res;
	}

	/**
	 * Shows the first eligible event of the given type, if any.
	 */
	final synchronized void showIfEligible(Context context, InterstitialEvent.EventType eventType, EventFilter filter) {
		// Synchronized, so concurrent calls cannot both pass the cooldown check and show twice.
		if (!enabled) {
			return;
		}
		// Enforces at least 2000ms between successful shows. elapsedRealtime is unaffected by
		// changes to the wall clock.
		if (lastShownTime > SystemClock.elapsedRealtime() - 2000) {
			return;
		}
		// Events are tried in list order. The first one that shows ends the loop, and a failed
		// show moves on to the next matching event.
		List<InterstitialEvent> events = loadEvents();
		for (InterstitialEvent event : events) {
			if (event.getType() == eventType && filter.accept(event)) {
				AdConfig adConfig = new AdConfig();
				adConfig.setMediator(event.getMediator());
				if (event.hasDisplayType()) {
					// 1 means fullscreen and 2 means dialog. Any other value keeps AdConfig's
					// default display type.
					if (event.getDisplayType() == 1) {
						adConfig.setDisplayType(AdConfig.DisplayType.FULLSCREEN);
					} else if (event.getDisplayType() == 2) {
						adConfig.setDisplayType(AdConfig.DisplayType.DIALOG);
					}
				}
				InterstitialEvent.AdTarget interstitialTargeting;
				if (event.hasInterstitialTargeting()) {
					interstitialTargeting = event.getInterstitialTargeting();
				} else {
					interstitialTargeting = InterstitialPolicy.interstitialTargeting();
				}

				// Assign offerwallTargeting, price to use for default interstitial request and offerwall:
				InterstitialEvent.AdTarget offerwallTargeting;
				if (event.hasOfferwallTargeting()) {
					offerwallTargeting = event.getOfferwallTargeting();
				} else {
					offerwallTargeting = InterstitialPolicy.offerwallTargeting();
				}
				double priceSetting;
				if (event.hasPrice()) {
					priceSetting = event.getPrice();
				} else {
					priceSetting = AdUrlUtil.defaultPrice();
				}

				// Pick the ad format for this event type:
				AdFormat interstitialEventAdFormat = null;
				// For unlisted types the format stays null and is passed to show() as null.
				switch (event.getType()) {
				case USER_COMEBACK:
					interstitialEventAdFormat = AdFormat.USER_COMEBACK_INTERSTITIAL_EVENT;
					break;
				case ACTIVITY_STARTED:
					interstitialEventAdFormat = AdFormat.ACTIVITY_STARTED_INTERSTITIAL_EVENT;
					break;
				default:
					// Unknown type: log it and go on without a format
					DebugLog.error("Missing OfferWallSource for InterstitialEventType "
							+ event.getType());
					break;
				}

				InterstitialLoader loader =
						new InterstitialLoader(new InterstitialOptions(adConfig),
								interstitialTargeting, null, null, false);
				loader.preloadFor(context);
				boolean isShown = loader.show(context, offerwallTargeting, priceSetting, interstitialEventAdFormat);
				if (isShown) {
					lastShownTime = SystemClock.elapsedRealtime();
				}
				if (isShown) {
					break;
				}
			}
		}
	}
}
