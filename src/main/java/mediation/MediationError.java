package mediation;

import proto.ErrorCode;

/** Indicates the reason why an interstitial failed to load. */
public enum MediationError {
  /** The adapter for the network wasn't found. */
  ADAPTER_NOT_FOUND(ErrorCode.ADAPTER_NOT_FOUND),
  /** The network didn't return an ad. */
  NO_FILL(ErrorCode.NO_FILL),
  /** The network returned an error. */
  ERROR(ErrorCode.ERROR),
  /** The network took too long to respond. */
  TIMEOUT(ErrorCode.TIMEOUT);

  /**
   * Each value carries the ErrorCode of the same name.
   */
  private final ErrorCode code;

  private MediationError(ErrorCode code) {
    this.code = code;
  }

  final ErrorCode getCode() {
    return code;
  }
}
