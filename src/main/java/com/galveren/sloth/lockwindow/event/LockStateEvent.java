/*
 * Empty event; receiving it makes PokemonGoMaskWindowLayout unregister and remove its window.
 */
package com.galveren.sloth.lockwindow.event;

public class LockStateEvent {
}
