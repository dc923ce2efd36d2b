/*
 * Attaches ad targeting to an event builder by checking which of three concrete builder types it
 * is and calling that type's setter. The constructor's list goes to the superclass.
 */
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
  public final void fillRequest(EventMessage.EventMessageBuilder builder,
                                proto.AdTargeting targeting) {
    // Each branch casts only after its instanceof check, so a cast cannot fail.
    if (builder instanceof proto.SessionRecord.ConversionEventBuilder) {
      ((proto.SessionRecord.ConversionEventBuilder) builder).setTargeting(targeting);
    } else if (builder instanceof proto.TrackingEvent.TrackingEventBuilder) {
      ((proto.TrackingEvent.TrackingEventBuilder) builder).setTargeting(targeting);
    } else if (builder instanceof proto.AdRequestProto.AdEventBuilder) {
      ((proto.AdRequestProto.AdEventBuilder) builder).setTargeting(targeting);
    } else {
      // Any other builder type is rejected, so a new event builder type needs its own branch here.
      throw new IllegalArgumentException("Unknown builder type.");
    }
  }

  /**
   * Implicitly calls the superclass's no-argument constructor.
   */
  public EventBuilderDispatcher() {
  }
}
