/*
 * A one-method contract: given an item's position, give the date used to merge lists.
 */
package com.quavaren.wallaby.feature;

import java.util.Date;

/**
 * An Adapter whose items have dates, so that a container can merge several of them by date.
 */
public interface DateAdapterInterface {
    Date getDateForItem(int position);
}
