/*
 * Forwards the result of an expand animation, an element index as an Integer, to the owning list's
 * onElementExpanded.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.OnResultListener;

class ElementExpandListener implements OnResultListener {
  final ArticleListPanel owner;

  ElementExpandListener(ArticleListPanel owner) {
    this.owner = owner;
  }

  @Override
  public void onResult(Object result) {
    owner.onElementExpanded(((Integer)result).intValue());
  }}
