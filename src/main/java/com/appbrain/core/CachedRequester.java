package com.appbrain.core;

import com.appbrain.codec.InvalidProtocolException;
import com.appbrain.proto.ProtoException;
import com.appbrain.proto.ProtoRequestSource;
import com.appbrain.proto.ProtoWrapper;
import model.AdRequestMessage;
import model.AdTargeting;
import model.OfferResponse;
import network.BaseRequestClient;
import wire.AdProtoMessage;

/**
 * Fetches advertisements from the server.
 */
public final class CachedRequester extends BaseRequestClient {

  private static CachedRequester instance;
  private final AbstractEventAdapter handler = new AbstractEventAdapter() {
    @Override
    public void fillRequest(ProtoWrapper.Builder request, AdTargeting targeting) {
        ((AdRequestMessage.Builder) request).setTargeting(targeting);
    }
  };

  CachedRequester() {
    super(ApiSettings.pServer);
  }

  /**
   * Lazily creates one shared requester. The method is synchronized so concurrent first callers
   * get the same instance.
   */
  public static synchronized CachedRequester getInstance() {
    if (instance == null) {
      instance = new CachedRequester();
    }
    return instance;
  }

  /**
   * Building is delegated to handler, whose fillRequest sets the targeting on the request builder.
   */
  @Override
  protected AdProtoMessage.Builder createRequestBuilder(ProtoRequestSource requestSource,
      String adIds) {
    return handler.buildRequest(requestSource, adIds);
  }

  /**
   * Posts the request to the server and parses the response.
   *
   * @param request Base request
   * @return The new advertisements, or null if there was no response.
   */
  OfferResponse fetchUpdate(AdRequestMessage request) throws ProtoException,
      InvalidProtocolException {
    // Null bytes mean there was no response, so this returns null instead of attempting a parse.
    byte[] responseBytes = postRequest(request, "up");
    return responseBytes == null ? null : OfferResponse.parseFrom(responseBytes);
  }
}
