/*
 * Equality is delegated to AndroidUtils.androidDemoModule; with no module set, equals always
 * returns false.
 */
package com.jalrorel.sdk;

import javax.microedition.lcdui.AndroidUtils;

class DCall {
    @Override
    public boolean equals(Object obj) {
        return AndroidUtils.androidDemoModule != null ? AndroidUtils.androidDemoModule.equals(obj) : false;
    }
}
