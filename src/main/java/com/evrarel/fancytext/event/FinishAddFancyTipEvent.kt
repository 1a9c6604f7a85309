/*
 * Declares no fields or members, so only its type carries meaning.
 */
package com.evrarel.fancytext.event

class FinishAddFancyTipEvent {
}
