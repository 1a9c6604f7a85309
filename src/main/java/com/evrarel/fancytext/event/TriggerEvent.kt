/*
 * Defines an empty type with no properties, so no payload comes with it.
 */
package com.evrarel.fancytext.event

class TriggerEvent {
}
