/*
 * Five named creation modes; the constants carry no fields or behaviour.
 */
package com.evvelin.xcertplay.network;

public enum P2pCreationMode {
   ALIGNED_5_GHZ,
   ALIGNED_2_GHZ,
   FIXED_5_GHZ,
   FIXED_2_GHZ,
   SYSTEM_DEFAULT;
}
