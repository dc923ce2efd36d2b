package mediation;

import com.appbrain.core.k1_2;

import app.ads.AdId;

import java.util.HashSet;
import java.util.Set;

/** Allows checking if a given AdId is a mediation ad id. */
public final class MediationAdIds {
  private long configVersion;
  private final Set<AdId> adIds = new HashSet<AdId>();
  private static final MediationAdIds instance = new MediationAdIds();

  /** Gets the singleton instance of this class. */
  public static MediationAdIds getInstance() {
    return instance;
  }

  /** Returns true if the given ad id is known to be associated with mediation. */
  public final synchronized boolean containsAdId(AdId adId) {
    if (adId == null) {
      return false;
    }
    k1_2 flags = k1_2.d();
    long featureFlagVersion = flags.i();
    if (configVersion != featureFlagVersion) {
      configVersion = featureFlagVersion;
      adIds.clear();
      String adIdList = k1_2.d().e("medadids", null);
      if (adIdList != null) {
        for (String token : adIdList.split(" ")) {
          AdId id = AdId.fromString(token);
          if (id != null) {
            adIds.add(id);
          }
        }
      }
    }
    return adIds.contains(adId);
  }
}
