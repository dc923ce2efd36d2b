/*
 * Turns one position of a parallel-list ad response into an immutable record. Title, description,
 * icon, image, call-to-action and target url are read without a bounds check, so the index must be
 * valid for those lists. Shorter optional lists fall back to 0, null or the default extra-data
 * value. Featured and category come from the whole response, so every item built from one response
 * shares them.
 */
package com.appbrain.core;

import proto.AdExtraData;
import proto.AdResponseProto;

/**
 * An ad item is represented using this data-structure
 */
public final class AdItem {
    public final String title;
    public final String description;
    public final String imageUrl;
    public final String iconUrl;
    public final String targetUrl;
    public final String callToAction;
    public final int priority;
    public final boolean featured;
    public final String category;
    public final String extraData;
    public final String campaignId;
    public final Float price;
    public final String currency;
    public final String sortKey;

    /**
     * Creates an ad item from the given ad response proto and an index
     * indicating the item.
     */
    public AdItem(AdResponseProto adResponse, int index) {
        title = adResponse.getTitle(index);
        description = adResponse.getDescription(index);
        iconUrl = adResponse.getIconUrl(index);
        imageUrl = adResponse.getImageUrl(index);
        callToAction = adResponse.getCallToAction(index);
        targetUrl = adResponse.getTargetUrl(index);
        // Example: a response with two priorities and index 2 gives priority 0.
        priority = adResponse.getPriorityCount() > index ? adResponse.getPriority(index) : 0;
        featured = adResponse.isFeatured();
        category = adResponse.getCategory();
        // Items without an extra-data entry use the default instance's value.
        extraData = (adResponse.getExtraDataCount() > index ? adResponse.getExtraData(index) : AdExtraData.getDefaultInstance()).getValue();
        // These four fields become null when their list has no entry at the index, so readers must
        // handle null.
        campaignId = adResponse.getCampaignIdCount() > index ? adResponse.getCampaignId(index) : null;
        price = adResponse.getPriceCount() > index ? adResponse.getPrice(index) : null;
        currency = adResponse.getCurrencyCount() > index ? adResponse.getCurrency(index) : null;
        sortKey = adResponse.getSortKeyCount() > index ? adResponse.getSortKey(index) : null;
    }
}
