// Stand-in for Facebook Audience Network's CacheFlag: what to cache while loading (ignored here).
package com.facebook.ads;

public enum CacheFlag {
    ALL
}
