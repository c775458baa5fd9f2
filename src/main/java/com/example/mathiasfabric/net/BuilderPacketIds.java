/*
 * Defines the fixed class_2960 identifiers for the builder packets, each built from the
 * "mathiasfabric" namespace and its own path; the names ending in _S2C and _C2S form two separate
 * groups.
 */
package com.example.mathiasfabric.net;

import net.minecraft.class_2960;

public final class BuilderPacketIds {
  public static final class_2960 HELLO_S2C = id("builder_hello");
  public static final class_2960 STATUS_S2C = id("builder_status");
  public static final class_2960 SYNC_ALL_S2C = id("builder_sync_all");
  public static final class_2960 UPSERT_S2C = id("builder_upsert");
  public static final class_2960 REMOVE_S2C = id("builder_remove");
  public static final class_2960 ADMIN_SYNC_S2C = id("builder_admin_sync");

  public static final class_2960 REQUEST_SYNC_C2S = id("builder_request_sync");
  public static final class_2960 PLACE_C2S = id("builder_place");
  public static final class_2960 UPDATE_C2S = id("builder_update");
  public static final class_2960 DELETE_C2S = id("builder_delete");
  public static final class_2960 PERMISSION_C2S = id("builder_permission");
  public static final class_2960 REQUEST_ADMIN_SYNC_C2S = id("builder_request_admin_sync");
  public static final class_2960 TELEPORT_C2S = id("builder_teleport");

  private BuilderPacketIds() {}

  /**
   * Every constant goes through here, so only the path argument tells two packets apart, and
   * changing the namespace string changes every id at once.
   */
  private static class_2960 id(String path) {
    return new class_2960("mathiasfabric", path);
  }
}
