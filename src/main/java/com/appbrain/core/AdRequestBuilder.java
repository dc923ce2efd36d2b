/*
 * Turns an ad request into an AdProtoMessage: a subclass writes its fields into an event builder
 * taken from the request source, together with an AdTargeting, and the base class serializes that
 * event as the payload and sets the message type. Banner requests build targeting with the
 * provider's blocking call and interstitial requests with its non-blocking call. The extras list
 * given to the constructor is handed to the targeting provider for both.
 */
package com.appbrain.core;

import com.appbrain.message.ProtoRequestSource;
import com.appbrain.message.ProtoUtil;
import com.appbrain.message.ProtoWrapper;
import event.AdProtoMessage;
import proto.AdTargeting;

import java.util.Collections;
import java.util.List;

public abstract class AdRequestBuilder {

    /**
     * Created once per builder in the constructor and reused for every request it builds.
     */
    private final TargetingProvider targetingProvider;

    private final List extras;

    /**
     * Called once per request, before serialization, so anything not written here is absent from
     * the payload.
     */
    public abstract void fillRequest(ProtoWrapper.EventMessageBuilder eventMessageBuilder, AdTargeting adTargeting);

    public AdRequestBuilder(List list) {
        this.extras = list;
        this.targetingProvider = TargetingProvider.create();
    }

    public AdRequestBuilder() {
        this(null);
    }

    private AdProtoMessage.AdProtoMessageBuilder buildRequest(ProtoRequestSource protoRequestSource, String type, AdTargeting adTargeting) {
        ProtoWrapper.EventMessageBuilder eventBuilder = protoRequestSource.toBuilder();
        fillRequest(eventBuilder, adTargeting);
        AdProtoMessage.AdProtoMessageBuilder messageBuilder = AdProtoMessage.newBuilder();
        // The event is built and copied into bytes at this point, so later changes to eventBuilder
        // do not reach the message.
        messageBuilder.setPayload(ProtoUtil.copyFrom(eventBuilder.build().toByteArray()));
        messageBuilder.setType(type);
        return messageBuilder;
    }

    public final List getExtras() {
        List list = this.extras;
        // A null extras list is reported as an empty list, although the raw value, null included,
        // is what reaches the targeting provider.
        return list == null ? Collections.EMPTY_LIST : list;
    }

    public final AdProtoMessage.AdProtoMessageBuilder buildBannerRequest(ProtoRequestSource protoRequestSource, String type) {
        return buildRequest(protoRequestSource, type, this.targetingProvider.buildBlocking(this.extras));
    }

    public final AdProtoMessage.AdProtoMessageBuilder buildInterstitialRequest(ProtoRequestSource protoRequestSource, String type) {
        return buildRequest(protoRequestSource, type, this.targetingProvider.buildNonBlocking(this.extras));
    }
}
