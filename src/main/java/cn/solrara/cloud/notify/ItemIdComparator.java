package cn.solrara.cloud.notify;

import java.util.Comparator;

/**
 * Orders FriendRequestItem by id, ascending. A null id throws unless both ids are null.
 */
public final class ItemIdComparator implements Comparator {
  @Override
  public final int compare(Object t1, Object t2) {
    Long id1 = ((FriendRequestItem) t1).getId();
    Long id2 = ((FriendRequestItem) t2).getId();
    return id1 == id2 ? 0 : ((Comparable) id1).compareTo((Object) id2);
  }
}
