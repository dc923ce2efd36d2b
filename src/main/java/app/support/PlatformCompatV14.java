/*
 * Adds no behaviour; every method comes from PlatformCompatV13.
 */
package app.support;

import android.annotation.TargetApi;

@TargetApi(14)
public class PlatformCompatV14 extends PlatformCompatV13 {
}
