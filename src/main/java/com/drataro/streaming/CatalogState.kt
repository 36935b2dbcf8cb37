/*
 * The catalog screen's state: the visible titles, the home sections, the ordered collections,
 * whether a first load is running and the error text of the last failed refresh.
 */
package com.drataro.streaming

data class CatalogState(
    val titles: List<Title> = emptyList(),
    val home: HomeResponse = HomeResponse(),
    val collections: List<Collection> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
)
