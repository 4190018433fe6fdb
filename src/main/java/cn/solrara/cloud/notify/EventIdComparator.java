/*
 * Orders InboxMessage values by ascending id; the same Long reference on both sides, including two
 * nulls, compares equal.
 */
package cn.solrara.cloud.notify;

import java.util.Comparator;

public final class EventIdComparator implements Comparator<InboxMessage> {
  @Override
  public final int compare(InboxMessage t1, InboxMessage t2) {
    Long id1 = t1.getId();
    Long id2 = t2.getId();
    return id1 == id2 ? 0 : id1.compareTo(id2);
  }
}
