/*
 * Carries a nullable uuid and an addFav flag, with value-based equality.
 */
package com.evrarel.fancytext.event

data class AddFavFunEvent(val uuid: String?, val addFav: Boolean)
