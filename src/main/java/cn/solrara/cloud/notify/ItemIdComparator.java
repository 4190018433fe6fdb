/*
 * Orders FriendRequestItem values by ascending id, the same rule EventIdComparator applies to
 * inbox messages.
 */
package cn.solrara.cloud.notify;

import java.util.Comparator;

public final class ItemIdComparator implements Comparator<FriendRequestItem> {
  @Override
  public final int compare(FriendRequestItem t1, FriendRequestItem t2) {
    Long id1 = t1.getId();
    Long id2 = t2.getId();
    return id1 == id2 ? 0 : id1.compareTo(id2);
  }
}
