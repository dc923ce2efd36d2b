/*
 * Forwards each analytics operation to one h3_2 object given at construction. It adds no logic of
 * its own beyond fixed arguments on a few calls. Instances come from the constructor or from
 * create, which calls the static C on h3_2 and returns the result of z.
 */
package measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.h3_2;
import com.google.android.gms.measurement.internal.k6;

import java.util.List;
import java.util.Map;

public class AppMeasurementWrapper {

    /**
     * Extends k6 so a listener can be passed directly to b in registerEventListener.
     */
    public interface EventListener extends k6 {}

    /**
     * Final and set once with no null check, so a null here fails on the first forwarded call.
     */
    private final h3_2 measurement;

    public AppMeasurementWrapper(h3_2 measurement) {
        this.measurement = measurement;
    }

    public static AppMeasurementWrapper create(Context context, String analyticsId, String firebaseInstanceId, String userId, Bundle composedPropAttrs) {
        return h3_2.C(context, analyticsId, firebaseInstanceId, userId, composedPropAttrs).z();
    }

    public void setUserId(String userId) {
        measurement.Q(userId);
    }

    public void logEvent(String event, String package_name, Bundle bundle) {
        measurement.R(event, package_name, bundle);
    }

    public void clearUserProperty(String prop_name) {
        measurement.S(prop_name);
    }

    public long getTimestamp() {
        return measurement.x();
    }

    public String getAppInstanceId() {
        return measurement.F();
    }

    public String getCurrentScreenName() {
        return measurement.H();
    }

    public List<Bundle> getConditionalUserProperties(String origin, String propertyNamePrefix) {
        return measurement.L(origin, propertyNamePrefix);
    }

    public String getGmpAppId() {
        return measurement.I();
    }

    public String getCurrentScreenClass() {
        return measurement.J();
    }

    public String getAppId() {
        return measurement.K();
    }

    public int getMaxUserProperties(String package_name) {
        return measurement.w(package_name);
    }

    public Map<String, Object> getUserProperties(String origin, String propertyNamePrefix, boolean clearConditionals) {
        return measurement.M(origin, propertyNamePrefix, clearConditionals);
    }

    public void setConditionalUserProperty(String origin, String propertyNamePrefix, Bundle bundle) {
        measurement.U(origin, propertyNamePrefix, bundle);
    }

    /**
     * Shares y with getDefaultEventParameters; the only difference is false here and true there,
     * and this method discards the result.
     */
    public void setDefaultEventParameters(Bundle bundle) {
        measurement.y(bundle, false);
    }

    public Bundle getDefaultEventParameters(Bundle bundle) {
        return measurement.y(bundle, true);
    }

    public void registerEventListener(EventListener eventListener) {
        measurement.b(eventListener);
    }

    public void setEventParameters(Bundle parameters) {
        measurement.d(parameters);
    }

    public void setConsent(Bundle consentParams) {
        measurement.e(consentParams);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        measurement.g(activity, screenName, screenClass);
    }

    public void setUserProperty(String analyticsOrigin, String propertyName, Object value) {
        // The fourth argument is always true, and callers can't change it.
        measurement.n(analyticsOrigin, propertyName, value, true);
    }

    /**
     * Final, unlike the other forwarders, so subclasses can't override it.
     */
    public final void setMeasurementEnabled(boolean enabled) {
        measurement.h(enabled);
    }

}
