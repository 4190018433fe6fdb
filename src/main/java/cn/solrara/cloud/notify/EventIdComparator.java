package cn.solrara.cloud.notify;

import java.util.Comparator;

/**
 * Orders InboxMessage by id, ascending. A null id throws unless both ids are null.
 */
public final class EventIdComparator implements Comparator {
  @Override
  public final int compare(Object t1, Object t2) {
    Long id1 = ((InboxMessage) t1).getId();
    Long id2 = ((InboxMessage) t2).getId();
    return id1 == id2 ? 0 : ((Comparable) id1).compareTo((Object) id2);
  }
}
