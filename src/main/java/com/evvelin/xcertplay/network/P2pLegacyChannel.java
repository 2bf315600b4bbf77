/*
 * Picks Wi-Fi channels to try for a legacy P2P group: candidates puts the current frequency's
 * channel first when frequencyOf converts it back exactly, then appends the fixed preference list,
 * cut to 2.4 GHz when asked.
 */
package com.evvelin.xcertplay.network;

import androidx.core.util.ObjectsCompat;

import java.util.ArrayList;
import java.util.List;

import java.util.Objects;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public abstract class P2pLegacyChannel {

    // 偏好的信道顺序。
    public static final List PREFERRED = ArraysKt.asList(new Integer[]{149, 36, 6, 1, 11});

    /**
     * 候选信道：先放当前频率对应的信道（仅当能换算回同一频率），再按偏好顺序排列并去重。
     * fiveGhzAllowed 为 FALSE 时只保留 2.4 GHz 信道。
     */
    public static List<Integer> candidates(Integer frequencyMHz, Boolean fiveGhzAllowed) {
        Integer currentChannel = null;
        if (frequencyMHz != null) {
            int frequency = frequencyMHz.intValue();
            Integer channel = ObjectsCompat.wifiFrequencyMhzToChannel(frequency);
            if (channel != null) {
                // Round trip drops a channel that frequencyOf cannot map or maps elsewhere; e.g.
                // if 5745 converts to 149, 149 * 5 + 5000 = 5745, so 149 is kept.
                Integer channelFrequency = frequencyOf(channel.intValue());
                if (channelFrequency != null && channelFrequency.intValue() == frequency) {
                    currentChannel = channel;
                }
            }
        }
        Iterable preferred = PREFERRED;
        // Only an explicit FALSE filters; null or TRUE keep all five, and the channels below 36
        // are 6, 1 and 11.
        if (Objects.equals(fiveGhzAllowed, Boolean.FALSE)) {
            List list = new ArrayList();
            for (Object obj : PREFERRED) {
                if (((Number) obj).intValue() < 36) {
                    list.add(obj);
                }
            }
            preferred = list;
        }
        // distinct keeps first occurrences, so a current channel already preferred isn't repeated:
        // current 149 gives [149, 36, 6, 1, 11].
        return CollectionsKt.distinct(CollectionsKt.plus(CollectionsKt.listOfNotNull(currentChannel), preferred));
    }

    public static Integer frequencyOf(int channel) {
        // Channels 1 to 13 map to 2407 + 5n (6 gives 2437) and 36 to 165 map to 5000 + 5n; channel
        // 14 and any other value give null.
        if (1 <= channel && channel < 14) {
            return Integer.valueOf((channel * 5) + 2407);
        }
        if (36 <= channel && channel < 166) {
            return Integer.valueOf((channel * 5) + 5000);
        }
        return null;
    }

    public enum Outcome {
        OK,
        FAILED,
        NO_REPLY,
        UNAVAILABLE;

        private static final EnumEntries<P2pLegacyChannel.Outcome> entries = EnumEntriesKt.enumEntries(values());
    }
}
