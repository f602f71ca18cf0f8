/*
 * Event posted when a hint bubble's icon is tapped, carrying which hint type was shown.
 */
package com.galveren.sloth.lockwindow.event;

import com.galveren.sloth.lockwindow.layout.HintBubbleWindowLayout;

public class HintEvent {
    public HintEvent(HintBubbleWindowLayout.HintType hintType) {
        this.hintType = hintType;
    }

    public HintBubbleWindowLayout.HintType hintType;
}
