/*
 * Pairs a nullable uuid with an integer refreshFunPicNewType, compared by value.
 */
package com.evrarel.fancytext.event

data class RefreshFunPicNewEvent(val uuid: String?, val refreshFunPicNewType: Int)
