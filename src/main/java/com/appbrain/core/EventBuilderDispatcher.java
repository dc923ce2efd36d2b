package com.appbrain.core;

import com.appbrain.message.EventMessage;

import java.util.List;

/**
 * An AbstractEventAdapter that takes any type of event builder and fills it
 * with targeting information.
 */
public final class EventBuilderDispatcher
  extends AbstractEventAdapter {

  public EventBuilderDispatcher(List list) {
    super(list);
  }

  @Override
  public final void fillRequest(EventMessage.EventMessageBuilder b,
                                proto.AdTargeting t) {
    // Only these three builder types accept targeting. Any other builder, including null, throws
    // IllegalArgumentException.
    if (b instanceof proto.SessionRecord.ConversionEventBuilder) {
      ((proto.SessionRecord.ConversionEventBuilder) b).setTargeting(t);
    } else if (b instanceof proto.TrackingEvent.TrackingEventBuilder) {
      ((proto.TrackingEvent.TrackingEventBuilder) b).setTargeting(t);
    } else if (b instanceof proto.AdRequestProto.AdEventBuilder) {
      ((proto.AdRequestProto.AdEventBuilder) b).setTargeting(t);
    } else {
      throw new IllegalArgumentException("Unknown builder type.");
    }
  }

  public EventBuilderDispatcher() {
  }
}
