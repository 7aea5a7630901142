/*
 * Runnable started by a row click. It shows a text prompt with the input's label, text, size limit
 * and hidden flag, turning a null label or text into an empty string, then passes the result with
 * its row to the owner's onInputSubmitted.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.gui.TextInput;

class InputBoxTask implements Runnable {
    final InputBoxScreen owner;
    final TextInput input;
    final InputBoxScreen.InputBoxEntry entry;
    InputBoxTask(InputBoxScreen owner, TextInput input, InputBoxScreen.InputBoxEntry entry) {
        this.owner = owner;
        this.input = input;
        this.entry = entry;
    }

    @Override
    public void run() {

        String caption = input.label != null ? input.label : "";
        String initialValue = input.text != null ? input.text : "";
        String result = (new TextPromptHelper()).promptText(initialValue, caption, input.maxSize, (input.hidden));

        owner.onInputSubmitted(result, entry);
    }
}
