/*
 * Identifies a beacon by a UUID with optional major and minor values, using -1 to mark a value as
 * unset. It can be built from plain values or from JSON, matched against a Beacon with compare,
 * and written back to JSON. equals and hashCode cover all three fields, so identifiers with the
 * same values are interchangeable in hash-based collections.
 */
package com.dalrovex.core.data.beacon;

import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

/**
 * A BeaconIdentifier contains the unique identifier of a remote beacon node. It
 * consists of either UUID, UUID + MAJOR, or the UUID + MAJOR + MINOR of the node.
 * A missing major or minor value is stored as -1.
 */
public class BeaconIdentifier {

  private UUID uuid;
  private int major;
  private int minor;

  /**
   * A constructor for making a BeaconIdentifier containing only a UUID.
   *
   * @param uuid
   *          The UUID to use for this BeaconIdentifier
   */
  public BeaconIdentifier(UUID uuid) {
    this(uuid, -1);
  }

  /**
   * A constructor for making a BeaconIdentifier containing a UUID and an
   * optional major value.
   *
   * @param uuid
   *          The UUID to use for this BeaconIdentifier
   * @param major
   *          The major value to use for this BeaconIdentifier
   */
  public BeaconIdentifier(UUID uuid, int major) {
    this(uuid, major, -1);
  }

  /**
   * A constructor for making a BeaconIdentifier containing a UUID and optional
   * major and minor values.
   *
   * @param uuid
   *          The UUID to use for this BeaconIdentifier
   * @param major
   *          The major value to use for this BeaconIdentifier
   * @param minor
   *          The minor value to use for this BeaconIdentifier
   */
  public BeaconIdentifier(UUID uuid, int major, int minor) {
    this.uuid = uuid;
    this.major = major;
    this.minor = minor;
  }

  public BeaconIdentifier(JSONObject jBeaconID) throws JSONException {
    // All three keys are required here, so a record missing major or minor fails instead of
    // falling back to -1. An invalid uuid string makes UUID.fromString throw
    // IllegalArgumentException.
    this.uuid = UUID.fromString(jBeaconID.getString("uuid"));
    this.major = jBeaconID.getInt("major");
    this.minor = jBeaconID.getInt("minor");
  }

  /**
   * Compares a beacon to this identifier. Returns true if the UUID matches and
   * so do the major and minor values that are set; an unset value matches any.
   */
  public boolean compare(final Beacon beacon) {
    // Example: identifier (U, 3, 9) matches a beacon with U, 3 and 9, and so does (U, 3). A beacon
    // with U, 3 and 8 fails at the minor check, and one with another UUID fails here.
    if (!beacon.getUUID().equals(uuid)) {
      return false;
    }

    if (major == -1 || beacon.getMajor() == major) {
      if (minor == -1 || beacon.getMinor() == minor) {
        return true;
      }
      return false;
    }

    return false;
  }

  public JSONObject toJSONObject() {
    JSONObject beaconID = new JSONObject();
    // The UUID is lowercased with a fixed locale so the text does not depend on the device's
    // locale. Unset major or minor values are written as -1.
    beaconID.put("uuid", uuid.toString().toLowerCase(Locale.ENGLISH));
    beaconID.put("major", major);
    beaconID.put("minor", minor);

    return beaconID;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + major;
    result = prime * result + minor;
    result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    BeaconIdentifier other = (BeaconIdentifier) obj;
    if (major != other.major) {
      return false;
    }
    if (minor != other.minor) {
      return false;
    }
    if (uuid == null) {
      if (other.uuid != null) {
        return false;
      }
    } else if (!uuid.equals(other.uuid)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // Unset parts are left out; for example, UUID U with major 3 and minor -1 prints "U-3".
    String retVal = uuid.toString();
    if (major != -1) {
      retVal += "-" + major;
    }
    if (minor != -1) {
      retVal += "-" + minor;
    }
    return retVal;
  }
}
