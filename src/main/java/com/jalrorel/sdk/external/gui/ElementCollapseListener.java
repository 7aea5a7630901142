/*
 * Forwards the result of a collapse animation, an element index as an Integer, to the owning list
 * so that it hides that element's full text.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.OnResultListener;

class ElementCollapseListener implements OnResultListener {
  final ArticleListPanel owner;

  ElementCollapseListener(ArticleListPanel owner) {
    this.owner = owner;
  }

  @Override
  public void onResult(Object result) {
    owner.hideFullText(((Integer)result).intValue());
  }}
