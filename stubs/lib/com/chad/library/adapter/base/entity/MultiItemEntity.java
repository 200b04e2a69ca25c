// Stand-in for BaseRecyclerViewAdapterHelper 3.x (com.chad.library, not served by a registry here):
// a row whose layout is picked by its item type.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
