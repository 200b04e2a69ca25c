/*
 * Resolves Android data-binding requests for the single act_chat_layout layout. Layout ids map to
 * a local case index, view tags map back to layout ids, and binding-variable ids map to names. Any
 * other mapper this one depends on comes from the base adapters mapper returned by
 * collectDependencies.
 */
package com.chat.uikit;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.view.binding.ChatPanelBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import res.LayoutIds;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Maps the resource layout id to a local case index starting at 1. SparseIntArray.get returns 0
   * for unknown ids, and the getDataBinder methods treat 0 as not handled.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(1);

  static {
    layoutIds.put(LayoutIds.act_chat_layout, 1);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    // Only a positive index is handled here; every other layout id falls through to the final
    // return of null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // The root tag must equal this exact string. A different tag on a known layout throws
          // instead of returning null.
          if ("layout/act_chat_layout_0".equals(tag)) {
            return new ChatPanelBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for act_chat_layout is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Null tags and tags absent from LayoutIdMap both give 0.
    Integer tmpVal = LayoutIdMap.tagToLayoutId.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = BrIdNames.idToName.get(localId);
    return tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Multi-view roots never produce a binding here: even a known layout with a tagged first view
    // ends at null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  private abstract static class LayoutIdMap {
    static final HashMap<String, Integer> tagToLayoutId = new HashMap<String, Integer>(1);

    static {
      tagToLayoutId.put("layout/act_chat_layout_0", LayoutIds.act_chat_layout);
    }
  }

  private abstract static class BrIdNames {
    /**
     * Only id 0 has a name, so convertBrIdToString returns null for any other id.
     */
    static final SparseArray<String> idToName = new SparseArray<String>(1);

    static {
          idToName.put(0, "_all");
    }
  }
}
