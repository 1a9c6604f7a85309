/*
 * An empty class whose type alone is the signal it conveys.
 */
package com.evrarel.fancytext.event

class KeyboardContainerChangedEvent {
}
