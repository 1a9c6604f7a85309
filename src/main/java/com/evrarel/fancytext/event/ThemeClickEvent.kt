/*
 * Declares an empty class that holds no click details or theme name.
 */
package com.evrarel.fancytext.event

class ThemeClickEvent {
}
