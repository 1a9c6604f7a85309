/*
 * Has no state, so instances differ only by identity, not content.
 */
package com.evrarel.fancytext.event

class RefreshDiyListEvent {
}
