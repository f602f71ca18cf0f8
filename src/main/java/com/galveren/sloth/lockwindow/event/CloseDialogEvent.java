/*
 * Empty event that CloseDialogWindowLayout.notifyClosed posts on the app event bus.
 */
package com.galveren.sloth.lockwindow.event;

public class CloseDialogEvent {
}
