/*
 * Sends config and stat requests to the mediation server through one lazily created shared
 * instance, and parses the replies. Both fetch methods go through the inherited sendRequest with a
 * short type tag and parse the returned bytes as a ConfigResponse. The base class gets message
 * builders from createResponseHandler, which hands the work to an event adapter that adds
 * targeting as client info on config and stat builders.
 */
package com.appbrain.core;

import com.appbrain.errors.InvalidProtocolException;
import com.appbrain.proto.ProtoException;
import com.appbrain.proto.ProtoRequestSource;
import com.appbrain.proto.ProtoWrapper;
import config.ClientInfo;
import config.ConfigRequest;
import config.ConfigResponse;
import config.StatRequest;
import model.AdTargeting;
import protocol.AdProtoMessage;
import rpc.BaseRequestClient;

public final class AdConfigClient extends BaseRequestClient {

	private static AdConfigClient instance;
	/**
	 * Other builder types pass through unchanged; only config and stat request builders get a
	 * ClientInfo that carries the targeting.
	 */
	private final AbstractEventAdapter callbacks = new AbstractEventAdapter() {
		@Override
		public final void addTargeting(ProtoWrapper.EventMessageBuilder message, AdTargeting targeting) {
			if (message instanceof ConfigRequest.ConfigRequestBuilder) {
				((ConfigRequest.ConfigRequestBuilder) message).setClientInfo(ClientInfo.newBuilder().setTargeting(targeting));
			} else if (message instanceof StatRequest.StatRequestBuilder) {
				((StatRequest.StatRequestBuilder) message).setClientInfo(ClientInfo.newBuilder().setTargeting(targeting));
			}
		}
	};

	private AdConfigClient() {
		super(ApiSettings.MEDIATION_SERVER);
	}

	/**
	 * Synchronized so that concurrent first calls create just one instance.
	 */
	public static synchronized AdConfigClient getInstance() {
		if (instance == null) {
			instance = new AdConfigClient();
		}
		return instance;
	}

	@Override
	protected final AdProtoMessage.AdProtoMessageBuilder createResponseHandler(ProtoRequestSource source,
			String type) {
		return this.callbacks.createMessageBuilder(source, type);
	}

    public final ConfigResponse fetchConfig(ConfigRequest request) throws ProtoException, InvalidProtocolException {
        byte[] response = sendRequest(request, "conf");
        // A null body from sendRequest gives null rather than an empty response, so callers must
        // check for it.
        if (response == null) {
            return null;
        }
        return ConfigResponse.parseFrom(response);
    }

    public final ConfigResponse fetchStats(StatRequest request) throws ProtoException, InvalidProtocolException {
        byte[] response = sendRequest(request, "stat");
        if (response == null) {
            return null;
        }
        return ConfigResponse.parseFrom(response);
	}
}
